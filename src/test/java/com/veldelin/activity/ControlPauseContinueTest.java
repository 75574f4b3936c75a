/*
 * Drives ControlPauseContinue against a real Dao and the services it starts under Robolectric,
 * with Host doing Android's part: creating the next requested service, destroying it and reporting
 * running services. Checks read state back through the manager's queries, download_info rows and
 * files under sdPath, waiting by idling the main looper because the work runs on other threads.
 */
package com.veldelin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.veldelin.Host;
import com.veldelin.download.AgainDownloadService;
import com.veldelin.download.Dao;
import com.veldelin.download.DownloadInfo;
import com.veldelin.download.DownloadService;
import com.veldelin.download.DownloaderUnFinished;
import com.veldelin.download.MyData;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControlPauseContinueTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each item's file lands directly in this directory, named by its id.
	 */
	private final String sdPath = app.getExternalFilesDir(null) + "/";

	/**
	 * Checks once, without waiting, whether the item is among the user's finished downloads.
	 */
	private boolean finished(ControlPauseContinue manager, String item) {
		return manager.queryDownloadFinishList("learner").stream().anyMatch(f -> f.getCourseid().equals(item));
	}

	/**
	 * Waits up to ten seconds for the item to be listed unfinished with downstatus 1.
	 */
	private boolean downloading(ControlPauseContinue manager, String item) {
		return Host.idleUntil(10000, () -> manager.queryDownloadList("learner").stream()
				.anyMatch(u -> u.getCourseid().equals(item) && u.getDownstatus() == 1));
	}

	/** Android's part: the running services that ActivityManager reports. */
	private void running(Class<?> service) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, service);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
	}

	@Test
	public void pauseHandsOnThenContinueResumesToACompleteFile() throws Exception {
		ControlPauseContinue manager = new ControlPauseContinue(app, "learner", "learn123", sdPath);
		// Queues three items of course 100; the test expects 1001 to start and the others to wait.
		Host.queue("learner", "learn123", "100", sdPath, "1001", "1007", "1002");
		assertTrue(Host.idleUntil(20000, () -> shadowOf(app).peekNextStartedService() != null));
		ServiceController<?> downloadService = Host.startNextService();
		running(DownloadService.class);
		assertTrue(downloading(manager, "1001"));

		// Pausing the running item is expected to start a service for the next waiting one, 1007,
		// which the test then creates itself.
		manager.pause("1001", "learner");
		downloadService.destroy(); // Android's part: pause stopped it
		assertTrue(Host.idleUntil(10000, () -> shadowOf(app).peekNextStartedService() != null));
		Intent next = Host.startNextService().getIntent();
		assertEquals(AgainDownloadService.class.getName(), next.getComponent().getClassName());
		assertEquals("1007", next.getStringExtra("courseid"));

		assertTrue(downloading(manager, "1007"));
		// Continuing while 1007 downloads is expected to be refused with a toast, leaving 1001
		// paused.
		manager.continuep("1001", "learner");
		assertEquals("当前有课程正在下载...", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.downloaded(sdPath, "1007"));
		assertTrue(Host.downloaded(sdPath, "1002")); // the next waiting item, chained by AgainDownloadService
		List<DownloaderUnFinished> paused = manager.queryDownloadList("learner");
		assertEquals(1, paused.size());
		assertEquals(2, paused.get(0).getDownstatus());
		int done = paused.get(0).getCompeleteSize();
		// Progress strictly between zero and the size shows the pause came mid-file.
		assertTrue(done > 0 && done < paused.get(0).getFileSize());

		manager.continuep("1001", "learner");
		assertTrue(Host.idleUntil(10000, () -> shadowOf(app).peekNextStartedService() != null));
		Host.startNextService();
		assertTrue(Host.downloaded(sdPath, "1001"));
		// The first AgainDownloadService update for 1001 must carry exactly the size saved at the
		// pause, so the resume starts there and not at zero.
		MyData first = (MyData) shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals(AgainDownloadService.ACTION_UPDATE_DATA))
				.map(i -> i.getSerializableExtra(AgainDownloadService.DATA))
				.filter(d -> ((MyData) d).courseid.equals("1001")).findFirst().get();
		assertEquals(done, first.progress);

		// Deleting a finished item removes its file and row but keeps other finished items.
		manager.delFinishOne("1001", "learner");
		assertFalse(new File(sdPath + "1001").exists());
		assertFalse(finished(manager, "1001"));
		assertTrue(finished(manager, "1007"));
	}

	@Test
	public void statusCallsAndDeleteOfAnUnfinishedItem() throws Exception {
		ControlPauseContinue manager = new ControlPauseContinue(app, "learner", "learn123", sdPath);
		Dao dao = new Dao(app);
		for (String item : new String[] { "c1", "c2" }) {
			// Each row spans bytes 0 to 99 with 10 done, status 0 and downstatus 1, so both start
			// unfinished and downloading.
			dao.saveInfos(Arrays.asList(new DownloadInfo(0, 0, 99, 10, "http://h/" + item, 0, item, item, "100", "",
					"learner", -1, 0, 1, null, "0", "video")));
		}
		// Expected: downPause sets only c2 to 2, await sets it to 0, and downPauseALL pauses only
		// rows at 1, leaving waiting c2 at 0.
		manager.downPause("c2");
		assertEquals(Arrays.asList(1, 2), statuses(manager));
		manager.await("c2");
		assertEquals(Arrays.asList(1, 0), statuses(manager));
		manager.downPauseALL("learner");
		assertEquals(Arrays.asList(2, 0), statuses(manager));

		File file = new File(sdPath + "c2");
		assertTrue(file.createNewFile());
		// Deleting an unfinished item removes its file and row; c1 remains, paused.
		manager.delOne("c2", "learner");
		assertFalse(file.exists());
		assertEquals(Arrays.asList(2), statuses(manager));
	}

	@Test
	public void failuresOnTheManagersThreadsAreToldInToasts() {
		// A wrong password is expected to surface as the network-error toast from the manager's
		// own thread.
		new ControlPauseContinue(app, "learner", "wrong", sdPath);
		assertTrue(Host.idleUntil(10000, () -> "网络连接异常".equals(ShadowToast.getTextOfLatestToast())));

		ControlPauseContinue manager = new ControlPauseContinue(app, "learner", "learn123", sdPath);
		Dao dao = new Dao(app);
		for (String item : new String[] { "1001", "9999" }) { // 9999: deleted on the server, waiting here
			dao.saveInfos(Arrays.asList(new DownloadInfo(0, 0, 99, 10, "http://h/" + item, 0, item, item, "100", "",
					"learner", -1, 0, item.equals("1001") ? 1 : 0, null, "0", "video")));
		}
		// With 1001 downloading and 9999 the only waiting row, pausing 1001 is expected to end in
		// the toast for an item the server no longer has.
		manager.pause("1001", "learner");
		assertTrue(Host.idleUntil(10000, () -> "该课程已从服务器上删除".equals(ShadowToast.getTextOfLatestToast())));
	}

	private List<Integer> statuses(ControlPauseContinue manager) {
		return manager.queryDownloadList("learner").stream().map(u -> u.getDownstatus()).collect(Collectors.toList());
	}
}
