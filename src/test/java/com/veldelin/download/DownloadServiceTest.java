/*
 * Drives the downloader from end to end under Robolectric. Host.queue opens the verification
 * downloader for a course and a list of item ids. Each test then idles until a service start is
 * pending, starts that service, and checks the Dao rows, the files under sdPath, the toasts and
 * the broadcasts. The tests cover a full run, a second start command delivered to a running
 * service, a folder that cannot be written, and courses or items that are refused before any
 * service starts.
 */
package com.veldelin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.veldelin.Host;
import com.veldelin.activity.VerificationDownloaderActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void queuedItemsAreAllDownloadedAndEncrypted() throws Exception {
		String sdPath = app.getExternalFilesDir(null) + "/";
		Host.queue("learner", "learn123", "100", sdPath, "1001", "1007");
		// idleUntil is used as a bounded wait that returns whether the condition became true
		// within the given milliseconds.
		assertTrue(Host.idleUntil(20000, () -> shadowOf(app).peekNextStartedService() != null));
		assertEquals("已经缓存到下载列表", ShadowToast.getTextOfLatestToast());
		// Queueing has already written a non-empty info file under external storage before any
		// service runs.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Campus/info/ASinfo.txt").length() > 0);
		// The assertions that follow do not wait, so they rely on startNextService returning only
		// after both queued downloads are done.
		Host.startNextService();

		Dao dao = new Dao(app);
		assertTrue(Host.downloaded(sdPath, "1001"));
		assertTrue(Host.downloaded(sdPath, "1007"));
		// Both items moved to the finished list, and none are left unfinished.
		assertEquals(2, dao.searchdownloadfinish("learner").size());
		assertEquals(0, dao.getAllInfos("learner").size());
		assertEquals("下载完成！", ShadowToast.getTextOfLatestToast());
		// The first broadcast is the update action, and its MyData carries the first queued item,
		// 1001.
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(DownloadService.ACTION_UPDATE_DATA, broadcast.getAction());
		assertEquals("1001", ((MyData) broadcast.getSerializableExtra(DownloadService.DATA)).courseid);
	}

	@Test
	public void aSecondStartKeepsTheStatusesOfItsOwnItems() throws Exception {
		String sdPath = app.getExternalFilesDir(null) + "/", user = "learner+1@mail.example";
		Host.queue(user, "learn456", "100", sdPath, "1007");
		assertTrue(Host.idleUntil(20000, () -> shadowOf(app).peekNextStartedService() != null));
		ServiceController<?> service = Host.startNextService();
		Host.queue(user, "learn456", "100", sdPath, "1004"); // still converting: queued as paused
		assertTrue(Host.idleUntil(20000, () -> shadowOf(app).peekNextStartedService() != null));
		// The second intent goes to the same running service as start id 2, not to a new instance.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

		Dao dao = new Dao(app);
		// Once both rows exist, 1004 must still carry status 2 from its own start, even while the
		// earlier item downloads.
		assertTrue(Host.idleUntil(20000, () -> dao.getAllInfos(user).size() == 2));
		assertEquals(2, dao.getAllInfos(user).stream().filter(u -> u.getCourseid().equals("1004")).findFirst().get().getDownstatus());
		assertTrue(Host.downloaded(sdPath, "1007"));
	}

	@Test
	public void anUnwritableFolderKeepsNoRow() throws Exception {
		// A plain file takes the place of the folder, so nothing can be created beneath it.
		File blocked = new File(app.getExternalFilesDir(null), "blocked");
		assertTrue(blocked.createNewFile());
		Host.queue("learner", "learn123", "100", blocked + "/", "1001");
		assertTrue(Host.idleUntil(20000, () -> shadowOf(app).peekNextStartedService() != null));
		Host.startNextService();
		// No row may appear for the learner within 3000 ms.
		assertFalse(Host.idleUntil(3000, () -> new Dao(app).getAllInfos("learner").size() > 0));
	}

	@Test
	public void refusedCoursesAndItemsAreNotQueued() {
		String sdPath = app.getExternalFilesDir(null) + "/";
		// Course 200 must end in the purchase toast rather than a service start.
		Host.queue("learner", "learn123", "200", sdPath, "2001");
		assertTrue(Host.idleUntil(20000, () -> "需要购买课程".equals(ShadowToast.getTextOfLatestToast())));
		VerificationDownloaderActivity unknown = Host.queue("learner", "learn123", "9999", sdPath, "1001");
		assertTrue(Host.idleUntil(20000, unknown::isFinishing));
		// For the unknown course 9999, the activity finishes itself with this result code.
		assertEquals(3005, shadowOf(unknown).getResultCode());
		VerificationDownloaderActivity swfOnly = Host.queue("learner", "learn123", "100", sdPath, "1003");
		assertTrue(Host.idleUntil(20000, () -> swfOnly.courseInfo != null));
		// The condition is never true, so this just lets pending work run for 1000 ms before
		// checking that no service start is queued.
		Host.idleUntil(1000, () -> false);
		assertNull(shadowOf(app).peekNextStartedService());
	}
}
