/*
 * Sends HTTP GET requests to the server: each public method fetches a URL through http_get, then
 * returns the body as text or hands it to JsonUtil to build a domain object. One static client
 * serves every call, so whatever state it keeps carries from one request to the next.
 */
package com.veldelin.app;

import android.content.Context;

import com.veldelin.domain.CourseInfo;
import com.veldelin.domain.StudyCenterInfo;
import com.veldelin.util.JsonUtil;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * 网络接口：所有请求共用一个HttpClient，登录时得到的会话cookie随后续请求发送
 */
public class ApiClient {

	/**
	 * A multi-threaded connection manager lets calls from several threads share this one client.
	 */
	private static final HttpClient httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());

	public static String login(Context appContext, String url) throws IOException {
		return http_get(url);
	}

	public static String getcourseurl(Context appContext, String url) throws IOException {
		return http_get(url);
	}

	public static CourseInfo getCourseInfo(Context appContext, String url) throws Exception {
		return JsonUtil.CourseInfoJson(http_get(url));
	}

	public static StudyCenterInfo getUserInfo(Context appContext, String url) throws Exception {
		return JsonUtil.GetStudyInfo(http_get(url));
	}

	private static String http_get(String url) throws IOException {
		GetMethod httpGet = new GetMethod(url);
		httpGet.setRequestHeader("User-Agent", "ableskyapp");
		try {
			int statusCode = httpClient.executeMethod(httpGet);
			// Any status other than 200 becomes an IOException naming the code and URL, so callers
			// never parse an error page.
			if (statusCode != HttpStatus.SC_OK) {
				throw new IOException("HTTP " + statusCode + " " + url);
			}
			return httpGet.getResponseBodyAsString();
		} finally {
			// Runs after the body is read, even when the status check throws, so the connection
			// always goes back to the manager.
			httpGet.releaseConnection();
		}
	}
}
