/*
 * Runs one manual pass through the library with values taken from system properties. It first
 * plays a single item and prints that activity's result. It then queues the listed items and, only
 * if a service start shows up within 20 s, runs that service and waits up to 60 s for the finished
 * list to hold every item. It always ends by printing toasts, broadcast count, the files under
 * sdPath, and the unfinished and finished rows read back through ControlPauseContinue.
 */
package com.veldelin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.veldelin.Host;
import com.veldelin.activity.ControlPauseContinue;
import com.veldelin.download.DownloadFinished;
import com.veldelin.download.DownloaderUnFinished;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * A short host app, not a test: plays one item, queues a few for download, lets the services run
 * and prints what came back. Extras from -Dusername -Dpassword -Dcourse_id -Dsnapshot_id
 * -Dcourse_item_id -Ddownloadlist (comma separated). See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() {
		String user = System.getProperty("username", "learner");
		String password = System.getProperty("password", "learn123");
		String course = System.getProperty("course_id", "100");
		String snapshot = System.getProperty("snapshot_id", "");
		// The comma-split list also sets the target count of finished rows in the wait below.
		String[] items = System.getProperty("downloadlist", "1001,1002,1007").split(",");
		String sdPath = app.getExternalFilesDir(null) + "/";

		ShadowActivity shadow = Host.play(user, password, course, snapshot, System.getProperty("course_item_id", "1001"));
		System.out.println("== VerificationActivity: result " + shadow.getResultCode() + ", started "
				+ describe(shadow.getNextStartedActivity()));
		toasts();

		// The manager uses the same user, password and folder, so its queries read the rows the
		// service writes for this user.
		ControlPauseContinue manager = new ControlPauseContinue(app, user, password, sdPath);
		Host.queue(user, password, course, sdPath, items);
		boolean queued = Host.idleUntil(20000, () -> shadowOf(app).peekNextStartedService() != null);
		toasts();
		// When no service start appears, for example because the course is refused, nothing is run
		// and the printout shows whatever state queueing left.
		if (queued) {
			System.out.println("== VerificationDownloaderActivity started " + describe(Host.startNextService().getIntent()));
			// The wait's result is ignored, so a timeout still falls through and prints a partial
			// state.
			Host.idleUntil(60000, () -> manager.queryDownloadFinishList(user).size() == items.length);
		} else {
			System.out.println("== VerificationDownloaderActivity started no service");
		}
		toasts();
		System.out.println("== broadcasts: " + shadowOf(app).getBroadcastIntents().size());
		// Prints each entry directly under sdPath with its size in bytes.
		for (File file : new File(sdPath).listFiles()) {
			System.out.println("== file " + file + ": " + file.length() + " bytes");
		}
		for (DownloaderUnFinished u : manager.queryDownloadList(user)) {
			System.out.println("== unfinished " + u.getCourseid() + " " + u.getTitle() + " " + u.getContentType() + " "
					+ u.getCompeleteSize() + "/" + u.getFileSize() + " status " + u.getDownstatus());
		}
		for (DownloadFinished f : manager.queryDownloadFinishList(user)) {
			System.out.println("== finished " + f.getCourseid() + " " + f.getTitle() + " " + f.getContentType());
		}
	}

	/**
	 * Prints "nothing" for a null intent, which is what the play step gives when it started no
	 * activity.
	 */
	private static String describe(Intent intent) {
		return intent == null ? "nothing" : intent + " " + intent.getExtras();
	}

	/**
	 * Shows how many toasts have appeared so far, along with the latest text.
	 */
	private void toasts() {
		System.out.println("== toasts shown: " + shadowOf(app).getShownToasts().size() + ", the latest: "
				+ ShadowToast.getTextOfLatestToast());
	}
}
