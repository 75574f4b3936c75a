/*
 * Holds the server addresses and query URLs the app calls, several of them ending in the fixed
 * organization id, and builds query strings from a parameter map.
 */
package com.veldelin.util;

import android.net.Uri;

import java.io.Serializable;
import java.util.Map;

/**
 * URL相关-HTTP
 */
public class URLs implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Appended to the three query URLs built below, so changing it retargets them together.
	 */
	public final static String organizationId = "1276";
	public final static String BASE_URL = "http://mobile.edu-portal.example/";
	public final static String BASE_URL01 = "http://s.edu-portal.example";
	public final static String BASE_URL03 = "http://www.edu-portal.example/";
	  public final static String REF = "http://www.edu-portal.example/login.do";
	  public final static String BASEURL = "http://s.edu-portal.example";
	public final static String MObileURL = "http://mobile.edu-portal.example/";// 主要的URL
	public final static String LoginURL = "http://passport.edu-portal.example/";//登录的URL
	public final static String UpDate = "http://stat.edu-portal.example/client/android/campusUpdate.xml";
		public final static String LOGIN = "http://www.edu-portal.example/login.do"; // 登录信息接口
	public final static String FEEDBACK = "http://www.edu-portal.example/seekFeedback.do?action=postFeedback&pageUrl=android&content=";
	public final static String RECOMMENDCOURSE = "recommendCourse.do?action=list";
	public final static String FIND_COURSE_ATG = BASE_URL
			+ "organization.do?action=getOrganizationAllCategoryInfo&start=1&limit=1000&orgId="+organizationId;
	public final static String mobileIndexList = "http://www.edu-portal.example/mobileIndexBanner.do?action=mobileIndexList&organizationId="+organizationId;
	public final static String indexCourse =BASE_URL
			+ "organization.do?action=showCourseListForOrganizationCourse&orgId="+organizationId;
	public final static String searchOrganization = BASE_URL01
			+ "/mobile.do?action=searchOrganization";
	// 注册URL
	public final static String REGISTER = "http://www.edu-portal.example/";
	public final static String REGISTERREF = "";

	/**
	 * 生成Query字符串
	 */
	public static String _MakeURL(String p_url, Map<String, Object> params) {
		// Appends '?' when missing, then "&name=value" for each entry with the value
		// percent-encoded by Uri.encode, and finally turns "?&" into "?". Example: "list.do" with
		// {page: 2} becomes "list.do?", then "list.do?&page=2", then "list.do?page=2"; a URL that
		// already holds "?action=list" just gains "&page=2". Names are appended unencoded, a null
		// value becomes the text "null", and entries follow the map's iteration order.
		StringBuilder url = new StringBuilder(p_url);
		if (url.indexOf("?") < 0)
			url.append('?');

		for (String name : params.keySet()) {
			url.append('&');
			url.append(name);
			url.append('=');
			url.append(Uri.encode(String.valueOf(params.get(name))));
		}
		// 去掉 ? 后多余的 &
		return url.toString().replace("?&", "?");
	}
}
