/*
 * Keeps at most one shared loading dialog in a static field: showWaitToast creates and shows it
 * unless one is already showing, and dismissSearchToast hides it and clears the field.
 */
package com.veldelin.util;

import android.app.Dialog;
import android.content.Context;

/**
 * 对话框辅助工具
 */
public class DialogHelper {
	private static Dialog searchToast;

	public static void dismissSearchToast() {
		if (searchToast != null && searchToast.isShowing()) {
			searchToast.dismiss();
		}
		// Cleared even when not showing, so the next showWaitToast builds a fresh dialog for its
		// context.
		searchToast = null;
	}

	/**
	 * 等待提示
	 */
	public static void showWaitToast(Context activity) {
		if (searchToast != null && searchToast.isShowing()) {
			return;
		}

		searchToast = new Dialog(activity, R.style.loading_dialog);
		searchToast.setCanceledOnTouchOutside(false);
		searchToast.setContentView(R.layout.search_toast);
		searchToast.show();
	}
}
