/*
 * Starts the play screen through Host.play with different accounts, courses and items, and checks
 * where each ends: the player on a media address, a PDF viewer, a refusal result code or a toast.
 * Host.play idles until the screen finishes, starts an activity or toasts, so each check reads a
 * settled result.
 */
package com.veldelin.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.veldelin.Host;
import com.veldelin.util.PageReader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest {

	/**
	 * Always uses the learner account and an empty snapshot id.
	 */
	private ShadowActivity play(String password, String courseId, String itemId) {
		return Host.play("learner", password, courseId, "", itemId);
	}

	@Test
	public void freeVideoOpensThePlayerOnTheMediaUrl() {
		Intent started = play("learn123", "100", "1001").getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
		// The URL is the playlist entry at the selected index, the one PlayerActivity plays.
		String url = started.getStringArrayListExtra("playlist").get(started.getIntExtra("selected", -1));
		assertEquals("http://www.veldelin.com/media/1001.flv", url);

		// Builds the player from that intent and checks its VideoView got the same address.
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
		ViewGroup content = player.findViewById(android.R.id.content);
		VideoView video = (VideoView) content.getChildAt(0);
		assertEquals(url, shadowOf(video).getVideoURIString());
	}

	@Test
	public void pdfIsDownloadedAndHandedToAViewer() throws Exception {
		// The PDF is expected under external storage as temp.pdf, byte-identical to the served
		// media, and opened by a view intent typed application/pdf.
		Intent started = play("learn123", "100", "1002").getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("application/pdf", started.getType());
		File pdf = new File(Environment.getExternalStorageDirectory(), "Hust/temp/temp.pdf");
		assertEquals(pdf.getAbsolutePath(), started.getData().getPath());
		assertArrayEquals(Host.media("1002"), Files.readAllBytes(pdf.toPath()));
	}

	@Test
	public void refusalsFinishWithTheirCodes() {
		// A wrong password, an unbought course and refused items each finish the screen with the
		// result code checked here.
		assertEquals(3012, play("learn123", "200", "2001").getResultCode());
		assertEquals("需要购买课程", ShadowToast.getTextOfLatestToast());
		assertEquals(3010, play("wrong", "100", "1001").getResultCode());
		assertEquals(3006, play("learn123", "100", "1004").getResultCode());
		assertEquals(3011, play("learn123", "100", "1006").getResultCode());
		assertEquals(3006, play("learn123", "100", "9999").getResultCode()); // not an item of the course
		// The swf item starts nothing and only toasts.
		assertNull(play("learn123", "100", "1003").getNextStartedActivity());
		assertEquals("暂不支持swf文件的播放!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void snapshotCourseIsPlayedThroughItsSnapshot() {
		// With an unknown course id, the snapshot id s400 alone leads to item 4001.
		Intent started = Host.play("learner", "learn123", "unknown", "s400", "4001").getNextStartedActivity();
		assertEquals("http://www.veldelin.com/media/4001.flv", started.getStringArrayListExtra("playlist").get(0));
	}

	@Test
	public void lapsedCourseIsToldWithoutKeepingAThread() {
		play("learn123", "500", "5001");
		assertEquals("该课程观看期限已过!", ShadowToast.getTextOfLatestToast());
		// After the lapsed-course toast, no thread may still be in sonThreedToast after two
		// seconds.
		assertTrue(Host.idleUntil(2000, () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("sonThreedToast")))));
	}

	@Test
	public void userNameWithAPlusLogsIn() {
		// A raw '+' in a query string reads as a space, so this checks that such a name still logs
		// in.
		Intent started = Host.play("learner+1@mail.example", "learn456", "100", "", "1007").getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void emptyPasswordIsToldAtOnce() {
		ShadowActivity shadow = play("", "100", "1001");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void pageReaderReadsTheFrontPage() throws Exception {
		// Passes when PageReader.main runs with no arguments and throws nothing.
		PageReader.main(new String[0]);
	}
}
