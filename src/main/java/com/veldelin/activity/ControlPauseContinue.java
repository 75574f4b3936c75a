/*
 * Pauses, resumes, deletes and lists offline course downloads for one user, keeping each course's
 * status in the Dao database and in the downloader objects held in the static maps of
 * DownloadService and AgainDownloadService. Construction starts a background login. Resuming runs
 * getdownloadurl on a pool thread, which stores an address in the shared field url3 and hands off
 * to mHandler. On the main thread, mHandler either shows a status toast or starts
 * AgainDownloadService with the course row's columns as extras. After a pause, message 201 makes
 * the handler pick the next course and restart it through RestartDownloading or StartWaiting.
 */
package com.veldelin.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.veldelin.app.ApiClient;
import com.veldelin.domain.CourseUrl;
import com.veldelin.download.AgainDownloadService;
import com.veldelin.download.Dao;
import com.veldelin.download.DownloadFinished;
import com.veldelin.download.DownloadService;
import com.veldelin.download.DownloaderUnFinished;
import com.veldelin.entity.LoginResult;
import com.veldelin.util.DialogHelper;
import com.veldelin.util.JsonUtil;
import com.veldelin.util.MD5Util;
import com.veldelin.util.PageReader;
import com.veldelin.util.ThreadPoolUtil;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ControlPauseContinue {

	/**
	 * Row of the course being resumed, opened in continuep and read later by handler case 11; it
	 * is closed only when that case throws.
	 */
	private Cursor cursor;
	private Dao dao;
	private LoginResult parserLoginResult;
	private Context context;
	/**
	 * Written by pool threads in getdownloadurl and read both on those threads and on the main
	 * thread; each fetch resets it, so readers see only the latest course's response.
	 */
	String url3;
	private String mcourseid;
	/**
	 * Starts at 0 and is set to 1 whenever this class starts or queues a restart through
	 * AgainDownloadService. pause and delOne pause the DownloadService downloader only while it is
	 * 0, and the AgainDownloadService one only while it is 1.
	 */
	public static int biaozhi = 0;

	public static final String ACTION_PAUSE_CONTINUE = "com.download.ControlPauseContinue";

	/**
	 * Refreshed from dao.getAllInfos in pause, delOne and handler case 11; when it is empty, pause
	 * and delOne skip pausing any downloader.
	 */
	List<DownloaderUnFinished> downLoadingList;


	/**
	 * Columns 8, 9 and 10 of the resumed course's row, filled in continuep and copied into the
	 * service extras by handler case 11.
	 */
	private String meCourseid;
	private String meSnapid;
	private String meType;
	private String musername;
	
	/**
	 * The path is stored in a static field that delOne and delFinishOne concatenate directly with
	 * a course id, so it needs a trailing separator: "/sdcard/d/" + "42" gives "/sdcard/d/42".
	 */
	public ControlPauseContinue(Context context,String username,String password,String path) {
		this.context = context;
		dao =new Dao(context);
		VerificationDownloaderActivity.SD_PATH=path;
		// Login runs asynchronously, so the constructor returns before it has succeeded or failed.
		this.getUserInfo(username, password);
	}

	/**
	 * The password is sent as its MD5 hash and the username is URI-encoded. With no network, an
	 * unparseable response or a failed login, a toast is shown; exceptions are only printed.
	 */
	private void getUserInfo(final String username, final String password) {
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				String md5password = MD5Util.getMD5(password);
				String urlpath = "https://passport.veldelin.com/login.do?ajax=true&j_username="
						+ Uri.encode(username) + "&j_password=" + md5password + "&src=android";
				try {
					if (!CheckNet()) {
						System.out.println("无网络");
						toast("网络连接异常");
						return;
					}
					String login = ApiClient.login(context, urlpath);
					parserLoginResult = JsonUtil.parserLoginResult(login);

					if (parserLoginResult == null) {
						System.out.println("网络连接异常");
						toast("网络连接异常");
						return;
					}
					System.out.println("登录成功");
					if (parserLoginResult.isSuccess()) {
						System.out.println("登录成功message----------------->"+ parserLoginResult.getMessage());
					} else {
						System.out.println("登录失败message----------------->"+ parserLoginResult.getMessage());
						toast("网络连接异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("出现异常------------->");
				}

			}
		});

	}

	/** 子线程中的提示交给主线程显示 */
	private void toast(final String text) {
		// The handler is created with the no-argument Handler constructor, which binds it to the
		// constructing thread's Looper. The object must therefore be built on the main thread for
		// these toasts and for mHandler's cases to run there.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Returns false when there is no active network or it reports not available.
	 */
	public boolean CheckNet() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if (networkinfo == null || !networkinfo.isAvailable()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Message 103 comes from getdownloadurl on an empty response, 201 from pause, and 11 from
	 * continuep once its address fetch has finished.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 103:
				DialogHelper.dismissSearchToast();
				Toast.makeText(context, "联网验证失败，请稍后重试", Toast.LENGTH_LONG).show();
				break;
			case 201:
				// This cursor is tried first, with its first row handed to a pool thread. Only
				// when it is null or empty is the first row with status 0 (set by await) started
				// instead.
				Cursor cursor2 = dao.searchdownloading(musername);
				if (cursor2!=null&&cursor2.moveToFirst()) {
					biaozhi = 1;
					ThreadPoolUtil.getInstance().execute(new RestartDownloading(cursor2));
				}else {
					Cursor cursor3 = dao.searchinfo(0,musername);
					if (cursor3!=null&&cursor3.moveToFirst()) {
						biaozhi = 1;
						ThreadPoolUtil.getInstance().execute(new StartWaiting(cursor3));
					}
				}
				break;
			case 11:
				// A null url3 means the fetch failed or threw; then no toast or service start
				// happens, only the list refresh below.
				if (url3!=null) {
					// Markers are searched as substrings anywhere in the response, and the first
					// matching branch wins. A response containing both "not_exist" and "doing"
					// shows only the deleted-course toast, and "not_login" shows nothing.
					boolean noAuth = Pattern.compile("no_auth").matcher(url3).find(); //没有权限
					boolean notLogin = Pattern.compile("not_login").matcher(url3).find();// 没有登录
					boolean notExist = Pattern.compile("not_exist").matcher(url3).find(); //该课程不存在
					boolean doneFail = Pattern.compile("done_fail").matcher(url3).find(); //该课转换失败
					boolean converting = Pattern.compile("doing").matcher(url3).find(); //该课正在转换

					if (noAuth) {
						Toast.makeText(context, "没有权限下载该课程，请重新登录或联系客服",
								Toast.LENGTH_LONG).show();
					} else if (notLogin) {
						//未登录时不处理
					} else if (notExist) {
						Toast.makeText(context, "该课程已从服务器上删除",
								Toast.LENGTH_LONG).show();
					} else if(doneFail){
						Toast.makeText(context, "该课程转换失败",
								Toast.LENGTH_LONG).show();
					}else if(converting){
						DialogHelper.dismissSearchToast();
						Toast.makeText(context, "该课正在转换",
								Toast.LENGTH_LONG).show();
					}else {
						try {
							DialogHelper.dismissSearchToast();  //消除进度条
							biaozhi = 1;
							// Column indices match those read by RestartDownloading and
							// StartWaiting; a failure here is printed and closes the shared
							// cursor.
							int shouquanshu = cursor.getInt(12);
							String title = cursor.getString(7);
							int usetimes = cursor.getInt(13);
							int downstatus = cursor.getInt(14);
							String contentType = cursor.getString(17);
							String isexist = cursor.getString(16);

							Intent intents = new Intent(context, AgainDownloadService.class);
							intents.putExtra("shouquanshu", shouquanshu);
							intents.putExtra("courseid", meCourseid);
							intents.putExtra("title", title);
							intents.putExtra("snapid", meSnapid);
							intents.putExtra("type", meType);
							intents.putExtra("usetimes", usetimes);
							intents.putExtra("downstatus", downstatus);
							intents.putExtra("url", url3);
							intents.putExtra("contentType", contentType);
							intents.putExtra("isexist", isexist);
							intents.putExtra("username", musername);
							context.startService(intents);
						} catch (Exception e) {
							e.printStackTrace();
							cursor.close();
						}
					}
				}
				// Runs for every message 11, whether or not a download was started.
				downLoadingList = dao.getAllInfos(musername);
				break;
			}
		}
	};

	/**
	 * Compares exact class names against at most 100 running services; an empty list gives false.
	 */
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(100);

		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * The status is written as 2 first, so the database shows the course paused even if no live
	 * downloader is found. A course absent from a map yields null, and the resulting exception is
	 * caught and printed.
	 */
	public void pause(String courseid,String username) {
		mcourseid = courseid;
		musername=username;
		dao.updatedownloadstatus(2, courseid); //   状态2
		downLoadingList = dao.getAllInfos(username);

		if (DownloadService.downloaders.size() != 0 && biaozhi == 0
				&& !(downLoadingList.size() == 0)) {
			if (isServiceRunning(context, "com.veldelin.download.DownloadService")) {
				try {
					DownloadService.downloaders.get(courseid).pause();
				}catch (Exception e) {
					 e.printStackTrace();
				}
			}
		}

		if (AgainDownloadService.downloaders.size() != 0 && biaozhi == 1
				&& !(downLoadingList.size() == 0)) {
			if (isServiceRunning(context, "com.veldelin.download.AgainDownloadService")) {
				try {
					AgainDownloadService.downloaders.get(courseid).pause();
				}catch (Exception e) {
					 e.printStackTrace();
				}
			}
		}

		// Both services are stopped unconditionally, whichever one was running.
		Intent intent1 = new Intent(context, DownloadService.class);
		context.stopService(intent1);
		Intent intent2 = new Intent(context, AgainDownloadService.class);
		context.stopService(intent2);

		// Message 201 is processed after this method returns and starts the next eligible course
		// for this user.
		Message msg = new Message();

		msg.what = 201;
		mHandler.sendMessage(msg);
	}

	public List<DownloaderUnFinished> queryDownloadList(String username) {
		return dao.getAllInfos(username);
	}
	
	public List<DownloadFinished> queryDownloadFinishList(String username) {
		return dao.searchdownloadfinish(username);
	}
	
	
	/**
	 * Deletes the partial file, pauses the downloader the same way as pause, then removes the
	 * database row and the DownloadService map entry. Services are not stopped and no next course
	 * is started.
	 */
	public void delOne(String courseid,String username) {
		File file = new File(VerificationDownloaderActivity.SD_PATH + courseid);
		if (file != null && file.exists()) {
			file.delete();
		}
		dao.updatedownloadstatus(2, courseid); //   状态2
		downLoadingList = dao.getAllInfos(username);

		if (DownloadService.downloaders.size() != 0 && biaozhi == 0
				&& !(downLoadingList.size() == 0)) {
			if (isServiceRunning(context, "com.veldelin.download.DownloadService")) {
				try {
					DownloadService.downloaders.get(courseid).pause();
				}catch (Exception e) {
					 e.printStackTrace();
				}
			}
		}

		if (AgainDownloadService.downloaders.size() != 0 && biaozhi == 1
				&& !(downLoadingList.size() == 0)) {
			if (isServiceRunning(context, "com.veldelin.download.AgainDownloadService")) {
				try {
					AgainDownloadService.downloaders.get(courseid).pause();
				}catch (Exception e) {
					 e.printStackTrace();
				}
			}
		}
		dao.deleteone(courseid);
		DownloadService.downloaders.remove(courseid);
	}
	
	
	/**
	 * Removes the downloaded file and its ".pdf" sibling if present; no downloader is paused.
	 */
	public void delFinishOne(String courseid,String username) {
		File file = new File(VerificationDownloaderActivity.SD_PATH + courseid);
		if (file != null && file.exists()) {
			file.delete();
		}
		File file1 = new File(VerificationDownloaderActivity.SD_PATH + courseid+".pdf");
		if (file1 != null && file1.exists()) {
			file1.delete();
		}
		dao.deleteone(courseid);
		DownloadService.downloaders.remove(courseid);
	}
	

	/**
	 * An unknown courseid leaves the cursor without a row, so getString throws to the caller. A
	 * course whose column 16 is not "0" is ignored without any message.
	 */
	public void continuep(String courseid,String username) {
		mcourseid = courseid;
		musername=username;
		// A fresh Dao replaces the one made in the constructor before querying.
		dao =new Dao(context);
		cursor = dao.searchCourseInfo(courseid);
		cursor.moveToFirst();
		meCourseid = cursor.getString(8);
		meSnapid = cursor.getString(9);
		meType = cursor.getString(10);
		// The downloading query is used only for its row count; any row blocks resuming and shows
		// a toast instead.
		if (dao.searchdownloading(username).getCount()==0) {
			if (cursor.getString(16).equals("0")) {
				ThreadPoolUtil.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						getdownloadurl(meCourseid, meSnapid, meType);//获取下载地址
						Message msg = new Message();
						msg.what = 11;
						// The handler reads the url3 field, not msg.obj.
						msg.obj = url3;
						mHandler.sendMessage(msg);
					}
				});
			}
		}else {
			Toast.makeText(context, "当前有课程正在下载...", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Status 0 is the value that handler case 201 searches for when choosing a course to start
	 * after a pause.
	 */
	public void await(String courseid) {
		dao.updatedownloadstatus(0, courseid); //   状态0
	}

	public void downPause(String courseid) {
		dao.updatedownloadstatus(2, courseid); // 状态2
	}

	/**
	 * Only rows whose column 14 is 1 and column 6 is 0 are set to status 2 and paused in both
	 * maps. Both services are then stopped, and no message 201 is sent, so nothing restarts.
	 */
	public void downPauseALL(String username) {
		Cursor cursors = dao.searchdownloading(username);
		cursors.moveToFirst();
		while (!cursors.isAfterLast()) {
			if (cursors!=null&&cursors.getInt(14)==1&&cursors.getInt(6)==0) {
				dao.updatedownloadstatus(2, cursors.getString(8)); //状态2：暂停
				if (DownloadService.downloaders.size() != 0 && cursors != null) {
					try {
						DownloadService.downloaders.get(cursors.getString(8)).pause();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (AgainDownloadService.downloaders.size() != 0 && cursors != null) {
					try {
						AgainDownloadService.downloaders.get(cursors.getString(8)).pause();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			cursors.moveToNext();
		}
		cursors.close();
		Intent intent1 = new Intent(context, DownloadService.class);
		context.stopService(intent1);
		Intent intent2 = new Intent(context, AgainDownloadService.class);
		context.stopService(intent2);
	}


	/**
	 * Handles the same server markers as handler case 11 but runs on a pool thread, so messages go
	 * through toast(). If no address was obtained, url3 is null, the matcher throws, and the catch
	 * closes the cursor without starting anything.
	 */
	class RestartDownloading implements Runnable {
		Cursor cursor2 = null;

		public RestartDownloading(Cursor cursor1) {
			cursor2 = cursor1;
		}

		@Override
		public void run() {
			try {

				// getdownloadurl fills url3 on this same thread, so the checks below read this
				// course's response.
				getdownloadurl(cursor2.getString(8), cursor2.getString(9),
						cursor2.getString(10));

				boolean noAuth = Pattern.compile("no_auth").matcher(url3).find(); //没有权限
				boolean notExist = Pattern.compile("not_exist").matcher(url3).find(); //该课程不存在
				boolean doneFail = Pattern.compile("done_fail").matcher(url3).find(); //该课转换失败
				boolean converting = Pattern.compile("doing").matcher(url3).find(); //该课正在转换

				if (noAuth) {
					toast("没有权限下载该课程，请重新登录或联系客服");
				} else if (notExist) {
					DialogHelper.dismissSearchToast();
					toast("该课程已从服务器上删除");
				} else if(doneFail){
					toast("该课程转换失败");
				}else if(converting){
					toast("该课正在转换");
				}else {
					Intent intents = new Intent(context,
							AgainDownloadService.class);
					int shouquanshu = cursor2.getInt(12);
					String title = cursor2.getString(7);
					int usetimes = cursor2.getInt(13);
					int downstatus = cursor2.getInt(14);
					String contentType = cursor2.getString(17);
					String isexist = cursor2.getString(16);

					intents.putExtra("shouquanshu", shouquanshu);
					intents.putExtra("courseid", cursor2.getString(8));
					intents.putExtra("title", title);
					intents.putExtra("snapid", cursor2.getString(9));
					intents.putExtra("type", cursor2.getString(10));
					intents.putExtra("usetimes", usetimes);
					intents.putExtra("downstatus", downstatus);
					intents.putExtra("url", url3);
					intents.putExtra("contentType", contentType);
					intents.putExtra("isexist", isexist);
					intents.putExtra("username", musername);

					context.startService(intents);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (cursor2 != null) {
					cursor2.close();
				}
			}
		}

	}
	
	
	/**
	 * Behaves like RestartDownloading for a waiting course, and also sends message 71 to mHandler
	 * after starting the service.
	 */
	class StartWaiting implements Runnable {
		Cursor cursor3 = null;
		public StartWaiting(Cursor cursor1) {
			cursor3 = cursor1;
		}
		@Override
		public void run() {
			try {
				getdownloadurl(cursor3.getString(8), cursor3.getString(9),
						cursor3.getString(10));

				boolean noAuth = Pattern.compile("no_auth").matcher(url3).find(); //没有权限
				boolean notExist = Pattern.compile("not_exist").matcher(url3).find(); //该课程不存在
				boolean doneFail = Pattern.compile("done_fail").matcher(url3).find(); //该课转换失败
				boolean converting = Pattern.compile("doing").matcher(url3).find(); //该课正在转换

				if (noAuth) {
					toast("没有权限下载该课程，请重新登录或联系客服");
				} else if (notExist) {
					toast("该课程已从服务器上删除");
				} else if(doneFail){
					toast("该课程转换失败");
				}else if(converting){
					toast("该课正在转换");
				}else {
					Intent intents = new Intent(context,AgainDownloadService.class);
					int shouquanshu = cursor3.getInt(12);
					String title = cursor3.getString(7);
					int usetimes = cursor3.getInt(13);
					int downstatus = cursor3.getInt(14);
					String contentType = cursor3.getString(17);
					String isexist = cursor3.getString(16);

					intents.putExtra("shouquanshu", shouquanshu);
					intents.putExtra("courseid", cursor3.getString(8));
					intents.putExtra("title", title);
					intents.putExtra("snapid", cursor3.getString(9));
					intents.putExtra("type", cursor3.getString(10));
					intents.putExtra("usetimes", usetimes);
					intents.putExtra("downstatus", downstatus);
					intents.putExtra("url", url3);
					intents.putExtra("contentType", contentType);
					intents.putExtra("isexist", isexist);
					intents.putExtra("username", musername);
					context.startService(intents);
					
					Message msg = Message.obtain();
					msg.what = 71;
					mHandler.sendMessage(msg);

				}
			} catch (Exception e) {
				e.printStackTrace();
				if (cursor3 != null) {
					cursor3.close();
				}
			}
		}
	}
	

	/**
	 * Makes two requests: the first sends id, courseId and type and must return JSON with a "path"
	 * field. The second sends that path as id and this method's id argument as courseId, and its
	 * body becomes url3. For example, id "A" and {"path":"p1"} give a second request with
	 * id=p1&courseId=A.
	 */
	public void getdownloadurl(String id, String courseId, String type) {
		String url1 = null;
		url3 = null; // 取不到时不沿用上一门课的地址
		String url = "http://mobile.veldelin.com/course.do?action=getVideoUrlForOfflineDownload&id="
				+ id + "&courseId=" + courseId + "&type=" + type;
		PageReader reader = new PageReader();
		try {
			String json = ApiClient.getcourseurl(context, url);

			if (json != null && !"".equals(json)) {
				CourseUrl m_courseurl = new CourseUrl();

				JSONObject jobj = new JSONObject(json);
				m_courseurl.setPath(jobj.getString("path"));
				url1 = "http://www.veldelin.com/course.do?action=videoUrlForMobile&id="
						+ m_courseurl.getPath() + "&courseId=" + id + "&src=android";
				url3 = reader.connect1(url1);
			} else {
				// An empty or null first response sends message 103, which dismisses the search
				// dialog and shows a toast; an exception leaves url3 null with no message.
				Message msg = new Message();
				msg.what = 103;
				mHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
