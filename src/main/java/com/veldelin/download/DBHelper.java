/*
 * Opens download.db and creates its single download_info table, whose rows hold a thread id, start
 * and end positions and completed size next to course metadata such as title, course id, user,
 * counts and content type. Version 2 adds the contenttype column to databases built by version 1.
 */
package com.veldelin.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类
 */
public class DBHelper extends SQLiteOpenHelper {
	// 数据库的名称
	private static final String DB_NAME = "download.db";
	// 数据库的版本
	private static final int VERSION = 2;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// New databases get contenttype here directly, so onUpgrade is not needed for them.
		db.execSQL("create table download_info(_id integer PRIMARY KEY " +
				"AUTOINCREMENT, thread_id integer, start_pos integer, " +
				"end_pos integer, compelete_size integer,url char,status integer,title text," +
				"courseid text,snapid text,type text,username text,shouquan integer,usetimes integer," +
				"downstatus integer,playtime text,isexist text, contenttype text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade whose target version is 2 adds the column; existing rows are kept and
		// get null contenttype.
		if(2 == newVersion){//当新版本数字为2的时候，添加一个字段
			db.execSQL("ALTER TABLE download_info ADD contenttype text");//添加一个新的字段
		}
	}
}
