/*
 * Integer codes that tell result messages apart, grouped as generic load and refresh outcomes (0
 * to 4), login and chat results (5 to 7), course detail and update check results (98 to 109) and a
 * user info result (200); every value is distinct, so a receiver can switch on them.
 */
package com.veldelin.util;

public class HandlerTypeUtils {
	public static final int HZ_HANDLER_TYPE_LOAD_DATA = 0;
	public static final int HZ_HANDLER_TYPE_LOAD_DATA_FAIL = 1;
	public static final int HZ_HANDLER_TYPE_REFRESH = 2;
	public static final int HZ_HANDLER_FAIL_HTTP_EXCEPTION = 3;
	public static final int HZ_HANDLER_TYPE_LOAD_DATA_EMPTY = 4;

	//登录成功
	public static final int LOGIN_SUCCESS = 5;
	
	/**
	 * The chat codes follow the login code directly, so a new code must avoid every value already
	 * used here.
	 */
	public static final int CHAT_ACCEPT_FRIEND_MESSAGE_SUCCESS = 6;
	public static final int CHAT_SEND_FRIEND_MESSAGE_SUCCESS = 7;
	
	//课程详情页
	public static final int ASC_LOAD_COURSE_INFO_SUCESS = 98;
	public static final int ASC_LOAD_COURSE_INFO_FAIL = 99;
	public static final int ASC_LOAD_COURSE_COMMENT_SUCESS = 100;
	public static final int ASC_LOAD_COURSE_COMMENT_FAIL = 101;
	public static final int ASC_ADD_COURSE_FAVORITE_SUCESS = 102;
	public static final int ASC_ADD_COURSE_FAVORITE_FAIL = 103;
	public static final int ASC_GET_COURSE_URL_SUCESS = 104;
	public static final int ASC_GET_COURSE_URL_FAIL = 105;
	public static final int ASC_LOAD_COURSE_INFO_PIC_ICON_SUCESS = 106;
	public static final int ASC_LOAD_COURSE_INFO_PIC_ICON_FAIL = 107;
	//更新检查
	public static final int ASC_CHECK_UPDATE_SUCCESS = 108;
	public static final int ASC_CHECK_UPDATE_FAIL = 109;
	
	//GetuserInfo
	public static final int GETUSERINFO_SUCCESS=200;
}
