/*
 * Shares one cached thread pool across the app: each task runs on an idle thread or a new one,
 * with no upper bound.
 */
package com.veldelin.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池
 */
public class ThreadPoolUtil {
	private static final ThreadPoolUtil instance = new ThreadPoolUtil();
	private final ExecutorService pool = Executors.newCachedThreadPool();

	public static ThreadPoolUtil getInstance() {
		return instance;
	}

	public void execute(Runnable runnable) {
		pool.execute(runnable);
	}
}
