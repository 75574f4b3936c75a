/*
 * Answer to a playback-address request; success is a boxed Boolean that may be null, and only path
 * can be read back.
 */
package com.veldelin.domain;

/**
 * 点播地址
 */
public class CourseUrl {
	private String message;
	private Boolean success;
	private String path;

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
