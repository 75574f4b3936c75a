/*
 * Read-only record of a finished item, built by Dao.searchdownloadfinish from a row's courseid,
 * title and contenttype; DownloaderUnFinished adds progress.
 */
package com.veldelin.download;

/**
 * 已下载完成的课程
 */
public class DownloadFinished {
	private String courseid;
	private String title;
	private String contentType;

	public DownloadFinished(String courseid, String title, String contentType) {
		this.courseid = courseid;
		this.title = title;
		this.contentType = contentType;
	}

	public String getCourseid() {
		return courseid;
	}

	public String getTitle() {
		return title;
	}

	public String getContentType() {
		return contentType;
	}
}
