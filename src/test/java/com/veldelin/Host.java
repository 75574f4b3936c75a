package com.veldelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.veldelin.activity.VerificationActivity;
import com.veldelin.activity.VerificationDownloaderActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host app's and Android's part under Robolectric, for the tests and the example: idles
 * the main looper while the library's threads work, creates the services Android would start, and
 * reads the platform stand-in's media.
 */
public class Host {

	/** Idles the main looper until done holds or the time runs out; says whether it holds. */
	public static boolean idleUntil(long millis, BooleanSupplier done) {
		// Each idle runs what is posted to the main looper on this test thread, and only then is
		// the condition checked. Polls every 50 ms.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and reports false.
				return false;
			}
		}
		return false;
	}

	/** Starts the play screen as a host app does; idles until it finishes, starts something or toasts. */
	public static ShadowActivity play(String user, String password, String courseId, String snapshotId, String itemId) {
		Intent intent = new Intent().putExtra("username", user).putExtra("password", password)
				.putExtra("course_id", courseId).putExtra("snapshot_id", snapshotId).putExtra("course_item_id", itemId);
		// Toasts are counted first, so only a toast from this start ends the wait.
		int toasts = ShadowToast.shownToastCount();
		VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		// Any of the three outcomes ends the wait. Callers inspect the shadow to see which one
		// happened.
		idleUntil(20000, () -> activity.isFinishing() || shadow.peekNextStartedActivity() != null
				|| ShadowToast.shownToastCount() > toasts);
		return shadow;
	}

	/** Starts the downloader screen as a host app does, with Android's copy of the service intent. */
	public static VerificationDownloaderActivity queue(String user, String password, String courseId, String sdPath,
			String... items) {
		Intent intent = new Intent().putExtra("username", user).putExtra("password", password)
				.putExtra("course_id", courseId).putExtra("snapshot_id", "").putExtra("sd_path", sdPath)
				.putStringArrayListExtra("downloadlist", new ArrayList<String>(Arrays.asList(items)));
		// The marshalling subclass is used so the service receives a copy of the intent, as on a
		// device.
		return Robolectric.buildActivity(MarshallingDownloaderActivity.class, intent).setup().get();
	}

	/** Android marshals a service intent when it is started; Robolectric keeps the caller's object. */
	public static class MarshallingDownloaderActivity extends VerificationDownloaderActivity {
		@Override
		public ComponentName startService(Intent service) {
			Parcel parcel = Parcel.obtain();
			service.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			// The copy shares no objects with the caller's intent. The parcel is recycled once it
			// has been read.
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			return super.startService(copy);
		}
	}

	/** Creates the service that the library asked Android to start last, and gives it the intent. */
	public static ServiceController<? extends Service> startNextService() {
		// getNextStartedService removes the intent it returns, so each call takes the next one.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Flags 0 and start id 1, as for a first start.
		return Robolectric.buildService(serviceClass(intent.getComponent().getClassName()), intent).create()
				.startCommand(0, 1);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stand-in's bytes for an item. */
	public static byte[] media(String itemId) throws Exception {
		try (InputStream in = new URL("http://www.veldelin.com/media/" + itemId).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/** Idles until the file holds the stand-in's bytes with the first 1000 XORed with 'a'. */
	public static boolean downloaded(String sdPath, String itemId) throws Exception {
		byte[] expected = media(itemId);
		for (int i = 0; i < 1000; i++) {
			// The media must be at least 1000 bytes long. For example, a zero byte becomes 0x61.
			expected[i] ^= 'a';
		}
		return idleUntil(30000, () -> {
			try {
				// A missing or half-written file reads as false and is retried until the time is
				// up.
				return Arrays.equals(expected, Files.readAllBytes(Paths.get(sdPath + itemId)));
			} catch (Exception e) {
				return false;
			}
		});
	}
}
