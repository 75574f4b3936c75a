/*
 * Checks the download Dao against the Robolectric application context. One test takes a saved row
 * through the waiting, downloading, complete and finished states, and asserts which queries see it
 * at each step. A second user's row shows that every query filters by username. The other test
 * checks that calls still succeed after closeDb.
 */
package com.veldelin.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	private final Dao dao = new Dao(RuntimeEnvironment.getApplication());

	private void save(String courseid, String username) {
		dao.saveInfos(Arrays.asList(new DownloadInfo(0, 0, 99, 0, "http://h/" + courseid, 0, "title " + courseid,
				courseid, "s1", "", username, -1, 0, 0, null, "0", "video")));
	}

	private int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void rowMovesFromWaitingToDownloadingToFinished() {
		// isHasInfors answers true while no row exists for the course and user, and false once one
		// is saved.
		assertTrue(dao.isHasInfors("c1", "u"));
		save("c1", "u");
		save("c2", "other");
		assertFalse(dao.isHasInfors("c1", "u"));
		DownloaderUnFinished waiting = dao.getAllInfos("u").get(0);
		assertEquals("c1", waiting.getCourseid());
		assertEquals(100, waiting.getFileSize());
		assertEquals(0, waiting.getDownstatus());
		assertEquals(1, count(dao.searchinfo(0, "u")));

		// Status 1 moves the row to the downloading query. With 60 of 100 bytes done,
		// searchhaddownload still counts nothing.
		dao.updatedownloadstatus(1, "c1");
		dao.updataInfos(60, "c1");
		assertEquals(1, count(dao.searchdownloading("u")));
		assertEquals(0, count(dao.searchhaddownload()));
		assertEquals(60, dao.getInfos("c1").get(0).getCompeleteSize());

		// Once the complete size reaches the file size of 100, searchhaddownload lists the row and
		// searchCompelete returns 100.
		dao.updataInfos(100, "c1");
		assertEquals(100, dao.searchCompelete("c1", "u"));
		Cursor complete = dao.searchhaddownload();
		assertTrue(complete.moveToFirst());
		assertEquals("c1", complete.getString(8));
		assertEquals(1, complete.getCount());
		complete.close();

		// After updatefinish the row leaves every unfinished query and shows up only in
		// searchdownloadfinish. The other user's row stays where it was.
		dao.updatefinish(1, "c1");
		assertEquals(0, dao.getAllInfos("u").size());
		assertEquals(0, count(dao.searchdownloading("u")));
		assertEquals(0, count(dao.searchhaddownload()));
		assertEquals("title c1", dao.searchdownloadfinish("u").get(0).getTitle());
		assertEquals(1, dao.getAllInfos("other").size());
	}

	@Test
	public void callsAfterCloseDbStillWork() {
		save("c1", "u");
		// updataURl and deleteone still work after closeDb. After the delete, isHasInfors is true
		// again, meaning no row is left.
		dao.closeDb();
		dao.updataURl("http://h/new", "c1");
		assertEquals("http://h/new", dao.getInfos("c1").get(0).getUrl());
		dao.closeDb();
		dao.deleteone("c1");
		assertTrue(dao.isHasInfors("c1", "u"));
	}
}
