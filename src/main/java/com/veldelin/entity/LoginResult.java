package com.veldelin.entity;

/**
 * 登录返回的结果
 * 
 */
public class LoginResult {
	private String message;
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

	public int getsS() {
		return status;
	}

	public void setsS(int status) {
		this.status = status;
	}

	public boolean isiI() {
		return identified;
	}

	public void setiI(boolean identified) {
		this.identified = identified;
	}

	public boolean isiP() {
		return pending;
	}

	public void setiP(boolean pending) {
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
