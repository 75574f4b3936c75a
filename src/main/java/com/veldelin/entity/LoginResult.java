/*
 * Mutable holder for the outcome of a login request, filled by JsonUtil.parserLoginResult from the
 * keys message, sS, iI, iP, success and alertMessage; fields default to null, 0 and false until
 * set.
 */
package com.veldelin.entity;

/**
 * 登录返回的结果
 * 
 */
public class LoginResult {
	private String message;
	/**
	 * Set from the "sS" text run through Integer.parseInt, so it stays 0 only when nothing was
	 * assigned.
	 */
	private int status;
	//学生是否身份认证。
	private boolean identified;
	private boolean pending;
	/**
	 * 登录是否成功
	 */
	private boolean success;
	private String alertMessage;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isIdentified() {
		return identified;
	}

	public void setIdentified(boolean identified) {
		this.identified = identified;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getAlertMessage() {
		return alertMessage;
	}

	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}

}
