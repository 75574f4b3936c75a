/*
 * Opens HTTP connections with two custom request headers and reports where each request ended up.
 * Each public method opens a new connection into the shared conn field, and reading the status
 * code is what sends the request, so getURL afterwards gives the address after any redirects the
 * connection followed. readContents and disconnect act on whichever connection was opened last, so
 * a connect method must run first.
 */
package com.veldelin.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PageReader {
	private HttpURLConnection conn = null;   

	public String connect(String urlStr) throws Exception {  
		URL url = new URL(urlStr);  
		conn = (HttpURLConnection)url.openConnection();
		//Send request headers for Android
		conn.setRequestProperty("veldelin", "android");
		conn.setRequestProperty("User-Agent", "ableskyapp");
		if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
			// Any status other than 200 maps to the literal "error" instead of a URL.
			return "error";
		}
		return conn.getURL().toString();
	}  
	public String connect1(String urlStr) throws Exception {  
		URL url = new URL(urlStr);  
		conn = (HttpURLConnection)url.openConnection();
		//Send request headers for Android
	    conn.setRequestProperty("veldelin", "android");
	    conn.setRequestProperty("User-Agent", "ableskyapp");		
		conn.getResponseCode(); // 发出请求，之后getURL()是跳转后的地址
		return conn.getURL().toString();
	}  
	
	/**
	 * return a array[2]
	 * array[0] : state
	 * array[1] : url
	 * */
	public String[] getdownloadurls(String urlStr) throws Exception {
		String[] infostr = new String[2];
		URL url = new URL(urlStr);  
		conn = (HttpURLConnection)url.openConnection();
		//Send request headers for Android
	    conn.setRequestProperty("veldelin", "android");
	    conn.setRequestProperty("User-Agent", "ableskyapp");
	    // The status is stored as decimal text, e.g. 200 becomes "200".
	    infostr[0] = conn.getResponseCode() + "";
	    infostr[1] = conn.getURL().toString();
	    return infostr;
	}
	
	private String readContents() throws Exception{  
	    BufferedReader in = null;  
	    StringBuffer sb = new StringBuffer();  
	   
		in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			sb.append(inputLine);
			// Every line, the last included, is followed by "\n".
			sb.append("\n");
		}
	    return sb.toString();  
	}
	 
	private void disconnect(){
		conn.disconnect();
	}  
	
	/**
	 * 功能:测试
	 */
	public static void main(String[] args) throws Exception {  
		PageReader reader = new PageReader();  
		String bef = "http://www.edu-portal.example";
		reader.connect(bef);  
		reader.readContents();
		reader.disconnect();
	}  
}
