/*
 * Reads and writes download_info, one row per download thread of an item, through a DBHelper each
 * Dao owns. Updates are keyed by courseid; readers either map rows by column index into
 * DownloadInfo, DownloaderUnFinished or DownloadFinished, or return a raw Cursor. Index 0 is
 * skipped and 1 to 17 follow the insert column list, so any schema change must touch every index
 * here. status 0 means unfinished, 1 finished.
 */
package com.veldelin.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * download_info表的读写。查询返回全部列，按DBHelper中的顺序。
 */
public class Dao {
	/**
	 * Closed by closeDb; a later call to getWritableDatabase opens the database again.
	 */
	private DBHelper dbHelper;

	public Dao(Context context) {
		dbHelper = new DBHelper(context);
	}

	/** Each Dao has its own helper; opening one at a time keeps the table from being created twice. */
	private SQLiteDatabase db() {
		synchronized (Dao.class) {
			return dbHelper.getWritableDatabase();
		}
	}

	/**
	 * 没有该用户该课程的记录时返回true（即第一次下载）
	 */
	public boolean isHasInfors(String courseid, String username) {
		Cursor cursor = db().rawQuery("select count(*) from download_info where courseid=? and username=?",
				new String[] { courseid, username });
		// count(*) always yields exactly one row, so moveToFirst needs no check here.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count == 0;
	}

	public void saveInfos(List<DownloadInfo> infos) {
		SQLiteDatabase database = db();
		for (DownloadInfo info : infos) {
			// Inserts one row per entry with no enclosing transaction, so a failure part way keeps
			// the rows already written; an empty list inserts nothing.
			database.execSQL("insert into download_info(thread_id,start_pos,end_pos,compelete_size,url,status,title,"
					+ "courseid,snapid,type,username,shouquan,usetimes,downstatus,playtime,isexist,contenttype) "
					+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { info.threadId, info.startPos, info.endPos, info.compeleteSize, info.url,
							info.status, info.title, info.courseid, info.snapid, info.type, info.username,
							info.shouquan, info.usetimes, info.downstatus, info.playtime, info.isexist,
							info.contentType });
		}
	}

	public List<DownloadInfo> getInfos(String courseid) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor cursor = searchCourseInfo(courseid);
		while (cursor.moveToNext()) {
			// Indices 1 to 17 follow the insert column order, which is also the constructor's
			// parameter order.
			list.add(new DownloadInfo(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4),
					cursor.getString(5), cursor.getInt(6), cursor.getString(7), cursor.getString(8),
					cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getInt(12),
					cursor.getInt(13), cursor.getInt(14), cursor.getString(15), cursor.getString(16),
					cursor.getString(17)));
		}
		cursor.close();
		return list;
	}

	public void updataInfos(int compeleteSize, String courseid) {
		// Matches on courseid alone, so every row of that course, for any user or thread, gets the
		// same value; the next three updates behave alike.
		db().execSQL("update download_info set compelete_size=? where courseid=?", new Object[] { compeleteSize, courseid });
	}

	public void updataURl(String url, String courseid) {
		db().execSQL("update download_info set url=? where courseid=?", new Object[] { url, courseid });
	}

	/** 0 等待, 1 下载中, 2 暂停 */
	public void updatedownloadstatus(int downstatus, String courseid) {
		db().execSQL("update download_info set downstatus=? where courseid=?", new Object[] { downstatus, courseid });
	}

	/** 1 下载完成 */
	public void updatefinish(int status, String courseid) {
		db().execSQL("update download_info set status=? where courseid=?", new Object[] { status, courseid });
	}

	public int searchCompelete(String courseid, String username) {
		Cursor cursor = db().rawQuery("select compelete_size from download_info where courseid=? and username=?",
				new String[] { courseid, username });
		// Reads only the first matching row and falls back to 0 when there is none.
		int compelete = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return compelete;
	}

	public void deleteone(String courseid) {
		db().execSQL("delete from download_info where courseid=?", new Object[] { courseid });
	}

	public void delete(String url) {
		// Deletes by url, so every row with that address goes, whatever its course.
		db().execSQL("delete from download_info where url=?", new Object[] { url });
	}

	public void closeDb() {
		dbHelper.close();
	}

	/**
	 * 已下载全部字节但还未标记完成的记录
	 */
	public Cursor searchhaddownload() {
		// end_pos-start_pos is one less than the size, so this matches rows whose compelete_size
		// has reached the full size; a 0 to 99 row matches from 100. Callers close the returned
		// cursors here and below.
		return db().rawQuery("select * from download_info where status=0 and compelete_size>end_pos-start_pos", null);
	}

	/**
	 * 该用户处于某下载状态且未完成的记录
	 */
	public Cursor searchinfo(int downstatus, String username) {
		return db().rawQuery("select * from download_info where status=0 and downstatus=? and username=?",
				new String[] { String.valueOf(downstatus), username });
	}

	public Cursor searchdownloading(String username) {
		return searchinfo(1, username);
	}

	public Cursor searchCourseInfo(String courseid) {
		return db().rawQuery("select * from download_info where courseid=?", new String[] { courseid });
	}

	public List<DownloaderUnFinished> getAllInfos(String username) {
		List<DownloaderUnFinished> list = new ArrayList<DownloaderUnFinished>();
		Cursor cursor = db().rawQuery("select * from download_info where status=0 and username=?", new String[] { username });
		while (cursor.moveToNext()) {
			// fileSize is end_pos minus start_pos plus one because both ends are inclusive: a 0 to
			// 99 row gives 100. Each row becomes one entry.
			list.add(new DownloaderUnFinished(cursor.getString(8), cursor.getString(7), cursor.getString(17),
					cursor.getInt(4), cursor.getInt(3) - cursor.getInt(2) + 1, cursor.getInt(14)));
		}
		cursor.close();
		return list;
	}

	public List<DownloadFinished> searchdownloadfinish(String username) {
		List<DownloadFinished> list = new ArrayList<DownloadFinished>();
		Cursor cursor = db().rawQuery("select * from download_info where status=1 and username=?", new String[] { username });
		while (cursor.moveToNext()) {
			// Uses the same courseid, title and contenttype indices as getAllInfos.
			list.add(new DownloadFinished(cursor.getString(8), cursor.getString(7), cursor.getString(17)));
		}
		cursor.close();
		return list;
	}
}
