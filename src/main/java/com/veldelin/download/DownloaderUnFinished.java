/*
 * Adds progress to a finished-item record for items still going: compeleteSize and fileSize are
 * byte counts from Dao.getAllInfos, so a 0 to 99 row with 10 done reads as 10 of 100.
 */
package com.veldelin.download;

/**
 * 未下载完成的课程及其进度
 */
public class DownloaderUnFinished extends DownloadFinished {
	private int compeleteSize;
	private int fileSize;
	private int downstatus;

	public DownloaderUnFinished(String courseid, String title, String contentType, int compeleteSize,
			int fileSize, int downstatus) {
		super(courseid, title, contentType);
		this.compeleteSize = compeleteSize;
		this.fileSize = fileSize;
		this.downstatus = downstatus;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public int getFileSize() {
		return fileSize;
	}

	/** 0 等待, 1 下载中, 2 暂停 */
	public int getDownstatus() {
		return downstatus;
	}
}
