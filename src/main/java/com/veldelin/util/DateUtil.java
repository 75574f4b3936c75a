/*
 * Formats a date with a pattern chosen per call, building a new SimpleDateFormat each time so
 * calls share no formatter state.
 */
package com.veldelin.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	@SuppressLint("SimpleDateFormat")
	public static String do4Format(Date d, String pattern) {
		SimpleDateFormat date = new SimpleDateFormat(pattern);
		return date.format(d);
	}
}
