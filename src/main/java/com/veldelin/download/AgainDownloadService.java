/*
 * Downloads courses on pool threads and reports their progress through broadcasts. onStartCommand
 * builds a Downloader for the course in the intent, stores it in the static downloaders map and
 * runs it. The Downloader is given mHandler, which receives message 1 for progress. When a
 * download is complete, the handler marks the finished row and encrypts its file. It then takes
 * the next row from dao.searchinfo(0, username), fetches that row's URL into url3 on a pool thread
 * and posts message 100 to start it. The cursor, url3 and loadInfo fields are shared between the
 * handler thread and the pool threads.
 */
package com.veldelin.download;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.veldelin.activity.VerificationDownloaderActivity;
import com.veldelin.app.ApiClient;
import com.veldelin.domain.CourseInfo;
import com.veldelin.domain.CourseUrl;
import com.veldelin.util.ASEncrypt;
import com.veldelin.util.DialogHelper;
import com.veldelin.util.HandlerTypeUtils;
import com.veldelin.util.PageReader;
import com.veldelin.util.ThreadPoolUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AgainDownloadService extends Service {

	/**
	 * Action of every intent sendProgress broadcasts, so receivers must filter on this string to
	 * get progress.
	 */
	public static final String ACTION_UPDATE_DATA = "com.veldelin.service.MyService.ACTION_UPDATE_DATA";
	private String username;
	/**
	 * Keyed by course id and wrapped as synchronized because both pool threads and the handler
	 * touch it; onStartCommand clears it on every start.
	 */
	public static Map<String, Downloader> downloaders = Collections.synchronizedMap(new HashMap<String, Downloader>());

	String courseid;
	Cursor cursor;
	String url;
	String url3;
	String snapids;
	String playtime;
	String types;
	private String contentType;
	Dao dao;
	SharedPreferences sp;
	CourseInfo courseInfos;
	CourseUrl m_courseurl;
	int max;
	int usetimes = 0;
	int downstatus = 0;
	String isexist;
	boolean threadDisable;

	/**
	 * Created together with the service, so handleMessage runs on the looper of the thread that
	 * constructs the service.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					String courseid = (String) msg.obj;
					System.out.println("_______________" + courseid);
					max = msg.arg2;
					// arg1 is compared with arg2 to detect completion: with arg2 = 1000, arg1 =
					// 500 broadcasts in-progress (flag true), while arg1 = 1001 takes the
					// completion branch.
					if (msg.arg1 > msg.arg2) {
						cursor = dao.searchhaddownload();
						cursor.moveToFirst();
						if (cursor.getCount() != 0) {
							// Encryption runs on the pool thread, on the id read here: the shared
							// cursor is closed and replaced below.
							final String finishedid = cursor.getString(8);
							ThreadPoolUtil.getInstance().execute(new Runnable() {
								public void run() {
									try {
										ASEncrypt.FileEncrypt(VerificationDownloaderActivity.SD_PATH + finishedid, 'a');
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							// Column 8 is read as the course id, the same position the Downloader
							// constructor below receives as courseid.
							dao.updatefinish(1, cursor.getString(8));
							Toast.makeText(AgainDownloadService.this, "下载完成！", Toast.LENGTH_SHORT).show();
							sendProgress(false, msg.arg1, courseid, max);
						}
						// 下载一条删掉已下载的信息
						downloaders.remove(courseid);
						cursor.close();
						// The field is reassigned here, so the row chosen now is the one message
						// 100 later reads.
						cursor = dao.searchinfo(0, username);
						if (cursor.moveToFirst()) {
							ThreadPoolUtil.getInstance().execute(new Runnable() {
								public void run() {
									// Fetching the URL does network work, so it stays off the main
									// thread. Message 100 is sent only after getdownloadurl
									// returns a URL, so url3 is set when the download starts.
									getdownloadurl(cursor.getString(8), cursor.getString(9), cursor.getString(10));
									if (url3 != null) {
										Message msg = new Message();
										msg.what = 100;
										mHandler.sendMessage(msg);
									}
								}
							});
						} else {
							// Closed only when no row matched, because a matched cursor must stay
							// open for message 100 to read.
							cursor.close();
						}
					} else {
						sendProgress(true, msg.arg1, courseid, max);
					}
				} catch (Exception e) {
					cursor.close();
				}
				break;

			case 100:
				try {
					ThreadPoolUtil.getInstance().execute(new Runnable() {
						public void run() {
							int threadcount = 1;
							// 如果Downloader对象还未被创建，则创建一个新的
							int shouquans = cursor.getInt(12);
							Downloader downloader = downloaders.get(cursor.getString(8));
							String courseid = cursor.getString(8);
							if (downloader == null) {
								downloader = new Downloader(url3, VerificationDownloaderActivity.SD_PATH, VerificationDownloaderActivity.SD_PATH + cursor.getString(8), threadcount, AgainDownloadService.this, mHandler, cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), username, shouquans, usetimes, downstatus, playtime, cursor.getString(16), cursor.getString(17));
								// 设置下载器
								downloaders.put(cursor.getString(8), downloader);
								// Skips starting again when the downloader says it is already
								// running.
								if (downloader.isdownloading())
									return;
								loadInfo = downloader.getDownloaderInfors();
							}
							// Fetched from the map so that an existing downloader for this course
							// id is reused instead of the one just checked.
							boolean b = downloaders.get(cursor.getString(8)).download();
							if (b) {
								// Status 1 is written only when download() returns true.
								dao.updatedownloadstatus(1, courseid);
							}
							// Progress is read back from the database, as in onStartCommand.
							sendProgress(false, dao.searchCompelete(courseid, username), courseid, max);
						}
					});
				} catch (Exception e) {
					cursor.close();
				}
				break;
			default:
				break;
			}
		}
	};

	LoadInfo loadInfo;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		dao = new Dao(this);
		sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		username = intent.getStringExtra("username");
		// Dropping all entries means downloaders from an earlier start are no longer found by
		// message 100.
		downloaders.clear();
		final String url = intent.getStringExtra("url");
		// -1 when the caller passes no count.
		final int shouquanshu = intent.getIntExtra("shouquanshu", -1);
		final int usetimes = intent.getIntExtra("usetimes", 0);
		final int downstatus = intent.getIntExtra("downstatus", 0);
		courseid = intent.getStringExtra("courseid");
		final String title = intent.getStringExtra("title");
		final String snapid = intent.getStringExtra("snapid");
		final String type = intent.getStringExtra("type");
		final String contentType = intent.getStringExtra("contentType");
		final String isexist = intent.getStringExtra("isexist");

		try {
			ThreadPoolUtil.getInstance().execute(new Runnable() {
				public void run() {
					int threadcount = 1;
					// 总是为该课程创建新的Downloader
					Downloader downloader = new Downloader(url, VerificationDownloaderActivity.SD_PATH, VerificationDownloaderActivity.SD_PATH + courseid, threadcount, AgainDownloadService.this, mHandler, title, courseid, snapid, type, username, shouquanshu, usetimes, downstatus, playtime, isexist, contentType);
					// 设置下载器
					downloaders.put(courseid, downloader);
					// Same guard as in message 100: an already running downloader is left alone.
					if (downloader.isdownloading())
						return;
					loadInfo = downloader.getDownloaderInfors();
					boolean b = downloaders.get(courseid).download();
					System.out.println("-------------->" + b);
					if (b) {
						dao.updatedownloadstatus(1, courseid);
					}
					// max is the field last set by message 1, so it is 0 until a progress message
					// has arrived.
					sendProgress(false, dao.searchCompelete(courseid, username), courseid, max);
					DialogHelper.dismissSearchToast();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
		}
		// If the process is killed, the system restarts the service and delivers the same intent
		// again, so onStartCommand repeats with it.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After destroy, sendProgress stops broadcasting, but downloads already running on the pool
		// continue.
		threadDisable = true;
	}

	/**
	 * flag true marks an in-progress update from message 1; false follows a finished download or a
	 * download() call.
	 */
	public void sendProgress(boolean flag, int progress, String courseid, int max) {
		if (!threadDisable) {
			Intent intent = new Intent(ACTION_UPDATE_DATA);
			MyData data = new MyData();
			data.flag = flag;
			data.max = max;
			data.progress = progress;
			data.courseid = courseid;
			intent.putExtra(DATA, data);
			sendBroadcast(intent);
		}

	}

	/**
	 * Uses two requests. The first returns JSON whose "path" is used to build the second URL, and
	 * the text of the second page becomes url3. An empty reply or any exception posts
	 * ASC_GET_COURSE_URL_FAIL instead and leaves url3 null.
	 */
	public void getdownloadurl(String id, String courseId, String type) {
		url3 = null;
		// The three arguments are concatenated into the query unescaped.
		String url = "http://mobile.videohost.example/course.do?action=getVideoUrlForOfflineDownload&id=" + id + "&courseId=" + courseId + "&type=" + type;
		PageReader reader = new PageReader();
		try {
			String json = ApiClient.getcourseurl(getApplicationContext(), url);
			if (json != null && !"".equals(json)) {
				m_courseurl = new CourseUrl();
				JSONObject object = new JSONObject(json);
				m_courseurl.setPath(object.getString("path"));
				String u3 = "http://www.videohost.example/course.do?action=videoUrlForMobile&id=" + m_courseurl.getPath() + "&courseId=" + id + "&src=android";
				// url3 becomes the body text of the second page, and message 100 downloads from
				// it.
				url3 = reader.connect(u3);
			} else {
				Message msg = new Message();
				msg.what = HandlerTypeUtils.ASC_GET_COURSE_URL_FAIL;
				mHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = HandlerTypeUtils.ASC_GET_COURSE_URL_FAIL;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Extra key under which the MyData object travels in the broadcast intent.
	 */
	public static final String DATA = "data";
}
