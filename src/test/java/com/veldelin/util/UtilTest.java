/*
 * Checks three helpers of the util package under Robolectric. It confirms that DialogHelper keeps
 * a single wait dialog per activity and hides it. It confirms that URLs._MakeURL joins and encodes
 * query parameters. It confirms that ASEncrypt.FileEncrypt rewrites a file's bytes in place.
 */
package com.veldelin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void waitDialogShowsOnceAndHides() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogHelper.showWaitToast(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// A second call reuses the dialog that is already showing instead of opening another.
		DialogHelper.showWaitToast(activity);
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		DialogHelper.dismissSearchToast();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void makeUrlAppendsParamsAfterOneQuestionMark() {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("start", 1);
		params.put("orgId", URLs.organizationId);
		// The first parameter joins with '?' when the base has no query and with '&' when it
		// already has one. LinkedHashMap keeps start before orgId.
		assertEquals("http://h/a.do?start=1&orgId=1276", URLs._MakeURL("http://h/a.do", params));
		assertEquals("http://h/a.do?action=list&start=1&orgId=1276", URLs._MakeURL("http://h/a.do?action=list", params));
		// Values are percent-encoded as UTF-8. The space becomes %20 rather than '+', '&' and '='
		// are escaped, and the character 中 becomes three escaped bytes.
		assertEquals("http://h/s.do?q=a%20b%26c%3D%E4%B8%AD",
				URLs._MakeURL("http://h/s.do", Collections.<String, Object>singletonMap("q", "a b&c=中")));
	}

	@Test
	public void encryptingAShortFileChangesOnlyItsBytes() throws Exception {
		File file = File.createTempFile("short", null);
		Files.write(file.toPath(), "0123456789".getBytes());
		// Each byte is XORed with the key in place, so '0' (0x30) ^ 'a' (0x61) gives 0x51, and the
		// file keeps its 10-byte length.
		ASEncrypt.FileEncrypt(file.getPath(), 'a');
		byte[] expected = "0123456789".getBytes();
		for (int i = 0; i < expected.length; i++) {
			expected[i] ^= 'a';
		}
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
	}
}
