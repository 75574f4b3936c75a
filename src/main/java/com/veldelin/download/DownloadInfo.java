/*
 * Carries one download_info row between callers and Dao: the constructor takes all seventeen
 * columns in insert order, and saveInfos reads the fields directly, which works because they are
 * package-private and Dao shares the package. Only range, progress, url and courseid have getters.
 */
package com.veldelin.download;

/**
 * download_info表的一行：一个线程下载的范围和进度
 */
public class DownloadInfo {
	int threadId;
	/**
	 * startPos and endPos bound this thread's bytes inclusively; Dao takes the size as
	 * endPos-startPos+1.
	 */
	int startPos;
	int endPos;
	int compeleteSize;
	String url;
	int status;
	String title;
	String courseid;
	String snapid;
	String type;
	String username;
	int shouquan;
	int usetimes;
	int downstatus;
	String playtime;
	String isexist;
	String contentType;

	public DownloadInfo(int threadId, int startPos, int endPos, int compeleteSize, String url, int status,
			String title, String courseid, String snapid, String type, String username, int shouquan,
			int usetimes, int downstatus, String playtime, String isexist, String contentType) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
		this.status = status;
		this.title = title;
		this.courseid = courseid;
		this.snapid = snapid;
		this.type = type;
		this.username = username;
		this.shouquan = shouquan;
		this.usetimes = usetimes;
		this.downstatus = downstatus;
		this.playtime = playtime;
		this.isexist = isexist;
		this.contentType = contentType;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public String getUrl() {
		return url;
	}

	public String getCourseid() {
		return courseid;
	}
}
