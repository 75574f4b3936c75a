/*
 * An invisible download step driven entirely by intent extras: it logs in with the supplied
 * credentials, loads the course detail, resolves one download URL per requested content item, and
 * hands the results to DownloadService. Network calls run on the shared thread pool, and each
 * stage reports back by posting a message code to mHandler, which starts the next stage on the
 * main thread: 77 → initData, course-info success → showdownloadpopupwindow → 200 → URL resolution
 * → 15 → start the service and finish. Failures in login or course loading end the activity with a
 * numeric result code. courseInfo, list, listURLs, url3, snapId and type are written by worker
 * threads and read by the handler, so correctness depends on this message ordering.
 */
package com.veldelin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.veldelin.app.ApiClient;
import com.veldelin.domain.CourseContent;
import com.veldelin.domain.CourseInfo;
import com.veldelin.domain.CourseUrl;
import com.veldelin.download.Dao;
import com.veldelin.download.DownloadService;
import com.veldelin.entity.LoginResult;
import com.veldelin.util.HandlerTypeUtils;
import com.veldelin.util.JsonUtil;
import com.veldelin.util.MD5Util;
import com.veldelin.util.PageReader;
import com.veldelin.util.RecordInfo;
import com.veldelin.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * No layout is ever set; the user only sees toasts, and the activity ends through finish() on both
 * success and failure paths.
 */
public class VerificationDownloaderActivity extends Activity {

	private LoginResult parserLoginResult;
	private String username;
	private String password;
	private String course_item_id;
	/**
	 * Filled by the worker in case 200 and consumed in case 15; it stays index-aligned with list
	 * because entries without a URL are dropped from both.
	 */
	ArrayList<String> listURLs = new ArrayList<String>();
	/**
	 * Acts as the return slot of getdownloadurl; only element 1 is used as the download URL.
	 */
	String[] url3 = null;
	private List<String> downloadList;
	/**
	 * Built without an explicit Looper, so it binds to the thread that creates the activity, and
	 * every case below runs on the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 77:
				// 登录成功，加载课程详情
				initData();
				break;
			case HandlerTypeUtils.ASC_LOAD_COURSE_INFO_FAIL:
				// 课程详情加载失败
				setResult(CheckNet() ? 3005 : 3003, new Intent());
				finish();
				break;
			case HandlerTypeUtils.ASC_LOAD_COURSE_INFO_SUCESS:
				// A priced course continues only if getCanRead is true; a free one always
				// continues.
				if (courseInfo.getPrice() > 0) {
					if (!courseInfo.getCanRead()) {
						Toast.makeText(getApplicationContext(), "需要购买课程", Toast.LENGTH_SHORT).show();
					} else {
						// 开启后台服务调此接口进行下载

						showdownloadpopupwindow();
					}
				} else {
					// 开启后台服务调此接口进行下载

					showdownloadpopupwindow();
				}
				break;
			case 200:
				if(CheckNet()){
					list = new ArrayList<HashMap<String, String>>();
					// The outer loop follows downloadList order, so list keeps the caller's order;
					// ids that are no longer in the course contents, such as items removed in
					// showdownloadpopupwindow, get no entry.
					for(int j=0;j<downloadList.size();j++){
						map = new HashMap<String, String>();
						for (CourseContent courseContent : courseInfo.getCourseContentLists()) {
							String id =courseContent.getId();
							if(id.equals(downloadList.get(j))){
								map.put("id", id);
								map.put("title", courseContent.getContentTitle());
								map.put("shouquan", courseContent.getTimesLeft());
								map.put("isexist", courseContent.getConvertStatus());
								map.put("isfree", courseInfo.isFree()+"");
								map.put("contentType",courseContent.getContentType());
								list.add(map);
							}
						}
					}
					// Both values are computed here on the main thread, before the worker reads
					// them.
					snapId = getsnapId();
					type = gettype();
					ThreadPoolUtil.getInstance().execute(new Runnable() {
						
						@Override
						public void run() {
							// After a removal, i-- re-checks the same index, which now holds the
							// next item. Example: with three items where item 0 has no URL, i goes
							// 0 → -1 → 0 and the former item 1 is processed, keeping list and
							// listURLs aligned.
							for(int i=0;i<list.size();i++){
								getdownloadurl(list.get(i).get("id"),snapId,type);
								if (url3 == null) { // 取不到下载地址的不加入下载
									list.remove(i--);
									continue;
								}
								listURLs.add(url3[1]);
							}
							Message msg = new Message();
							msg.what = 15;
							msg.obj = listURLs;
							mHandler.sendMessage(msg);
						}
					});
				}else{
					Toast.makeText(VerificationDownloaderActivity.this, "网络异常，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				break;
			case 201:
				Toast.makeText(VerificationDownloaderActivity.this, "暂不支持双视频或三分屏!", Toast.LENGTH_LONG).show();
				break;
			case 15:
				if (listURLs.isEmpty()) { // 没有可下载的内容
					break;
				}
				// Only the first returned URL is checked for these server markers, and at most one
				// branch applies, in this priority order.
				boolean noAuth = Pattern.compile("no_auth").matcher(listURLs.get(0)).find();
				boolean notLogin = Pattern.compile("not_login").matcher(listURLs.get(0)).find();
				boolean notExist = Pattern.compile("not_exist").matcher(listURLs.get(0)).find();

				if(noAuth){
					Toast.makeText(VerificationDownloaderActivity.this,"没有权限下载该课程，请重新登录或联系客服", Toast.LENGTH_LONG).show();
				}else if(notLogin){
					// 未登录时不做处理
				}else if(notExist){
					Toast.makeText(VerificationDownloaderActivity.this,"该课程已从服务器上删除,请返回刷新页面", Toast.LENGTH_LONG).show();
				}else{
					try {
						ControlPauseContinue.biaozhi = 0;
						Intent intent = new Intent(VerificationDownloaderActivity.this,DownloadService.class);
						intent.putExtra("snapid", snapId);
						intent.putExtra("type", type);
						// list, a HashMap ArrayList, is passed as a Serializable extra alongside
						// the parallel url list.
						intent.putExtra("list",list);
						intent.putStringArrayListExtra("url",	listURLs);
						intent.putExtra("username", username);
						// Stores the list's toString form, e.g. "[u1, u2]".
						RecordInfo.saveurl(listURLs.toString());
						Toast.makeText(VerificationDownloaderActivity.this,"已经缓存到下载列表",Toast.LENGTH_LONG).show();
						startService(intent);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Emptied on every path, including the marker cases, so a later round starts
				// clean.
				listURLs.clear();
				break;
			default:
				break;
			}
		}

	};
	
	private Dao dao;
	/**
	 * Static and reassigned on each 200 message; the worker thread mutates the same instance.
	 */
	public static ArrayList<HashMap<String, String>>  list;
	public static HashMap<String, String> map;
	public static String SD_PATH;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dao = new Dao(this);
		init();
	}

	String m_course_id;
	String m_snapshotId;

	/**
	 * initUI must run first because login reads the username and password it stores.
	 */
	private void init() {
		initUI();
		login();
	}

	private void initUI() {
		Intent mIntent = getIntent();
		username = mIntent.getStringExtra("username");
		password = mIntent.getStringExtra("password");
		m_course_id = mIntent.getStringExtra("course_id");
		m_snapshotId = mIntent.getStringExtra("snapshot_id");
		course_item_id = mIntent.getStringExtra("course_item_id");
		downloadList= mIntent.getStringArrayListExtra("downloadlist");
		SD_PATH= mIntent.getStringExtra("sd_path");
	}

	private void login() {
	
			// TextUtils.isEmpty already covers both null and "", so a null username is caught here
			// too.
			if ("".equals(username) || TextUtils.isEmpty(username)) {
				Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
			} else {
				if ("".equals(password) || TextUtils.isEmpty(password))
					Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
				else {
					getUserInfo();
				}
			}
	
	}

	/*****
	 * 请求登录信息，登录成功后加载课程详情
	 */

	private void getUserInfo() {
		ThreadPoolUtil.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				// Only the MD5 of the password goes into the query; the username is Uri-encoded
				// because it is free text.
				String md5password = MD5Util.getMD5(password);
				String urlpath = "https://passport.learnsite.example/login.do?ajax=true&j_username="
						+ Uri.encode(username) + "&j_password=" + md5password + "&src=android";
				try {
					// 开始认证更新服务器
					if (CheckNet()) {
						String login = ApiClient.login(getApplicationContext(),
								urlpath);
						parserLoginResult = JsonUtil.parserLoginResult(login);
						// Outcomes: no parse result gives 3003, an unsuccessful login gives 3010,
						// no network gives 3003, and any exception gives 3001; only success posts
						// 77.
						if (null == parserLoginResult) {
							System.out.println("网络连接异常");
							Intent intent = new Intent();
							setResult(3003, intent);
							// 数据显示失败，关闭页面
							finish();
						} else {
							System.out.println("登录成功");
							if (parserLoginResult.isSuccess()) {
								System.out.println("登录成功message----------------->"
										+ parserLoginResult.getMessage());
								Message msg = new Message();
								msg.what = 77;
								mHandler.sendMessage(msg);
							} else {
								System.out.println("登录失败message----------------->"
										+ parserLoginResult.getMessage());
								Intent intent = new Intent();
								setResult(3010, intent);
								finish();
							}
						}
					}else {
						System.out.println("无网络");
						Intent intent = new Intent();
						setResult(3003, intent);
						// 数据显示失败，关闭页面
						finish();
					}

				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("出现异常------------->");
					Intent intent = new Intent();
					setResult(3001, intent);
					finish();
				}

			}
		});
	}

	private void initData() {
		// 根据课程ID获取课程详情的方法
		ThreadPoolUtil.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				getCourseInfo(m_course_id, m_snapshotId);
				if (courseInfo != null) { // 失败时getCourseInfo已发出ASC_LOAD_COURSE_INFO_FAIL
					Message msg = new Message();
					msg.what = HandlerTypeUtils.ASC_LOAD_COURSE_INFO_SUCESS;
					mHandler.sendMessage(msg);
				}
			}
		});
	}

	public CourseInfo courseInfo;

	/**
	 * Its only result is the courseInfo field. On a null response or an exception it posts the
	 * fail code itself, which is why initData checks courseInfo instead of a return value.
	 */
	public void getCourseInfo(String courseId, String snapshotId) {
		String url = "http://mobile.learnsite.example/course.do?action=getCourseDetail&courseId="
				+ courseId + "&snapshotId=" + snapshotId;
		System.out.println(">>>>>>>>>>>>>>>>>>>>"+url);
		try {
			courseInfo = ApiClient.getCourseInfo(getApplicationContext(), url);
			if(null==courseInfo){
				Message msg = new Message();
				msg.what = HandlerTypeUtils.ASC_LOAD_COURSE_INFO_FAIL;
				mHandler.sendMessage(msg);
			}
		
		}catch(Exception e){
			Message msg = new Message();
			msg.what = HandlerTypeUtils.ASC_LOAD_COURSE_INFO_FAIL;
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * 获取当前网络状态
	 */
	@SuppressWarnings("deprecation")
	private boolean CheckNet() {
		ConnectivityManager manager = (ConnectivityManager)	//获得系统的网络服务										
		getSystemService(Context.CONNECTIVITY_SERVICE);												
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();	//获得网络状态								   
		// getActiveNetworkInfo returns null when no network is active, so both cases count as
		// offline.
		if(networkinfo == null || !networkinfo.isAvailable()){					//未连接网络
			return false;					
		}										
		return true;						
	}



	// 有snapshotId优先显示snapshotId, 否则显示id
	private String snapId;

	/**
	 * Example: snapshotId "s9" gives "s9"; a null or empty snapshotId falls back to the course id.
	 * gettype applies the same test to choose "sc" or "".
	 */
	public String getsnapId() {
		if (courseInfo.getSnapshotId() != null
				&& !"".equals(courseInfo.getSnapshotId())) {
			snapId = courseInfo.getSnapshotId();
		} else {
			snapId = courseInfo.getId();
		}

		return snapId;
	}

	String type;

	public String gettype() {
		if (courseInfo.getSnapshotId() != null
				&& !"".equals(courseInfo.getSnapshotId())) {
			type = "sc";
		} else {
			type = "";
		}

		return type;
	}

	/**
	 * Two requests are made: the first returns JSON with a "path" field, and the second URL, built
	 * from that path and the item id, is resolved by PageReader. The courseId parameter receives
	 * the snapId from case 200. Empty JSON or any exception posts 110, which mHandler handles only
	 * through its default case.
	 */
	public void getdownloadurl(String id, String courseId,String type) {
		String url = "http://mobile.learnsite.example/course.do?action=getVideoUrlForOfflineDownload&id="
				+ id + "&courseId="
				+ courseId + "&type="+type;
		PageReader mPageReader = new PageReader();
		String url1 = null;
		url3 = null; // 取不到时不沿用上一项的地址
		try {
			String json = ApiClient.getcourseurl(getApplicationContext(), url);

			if (json!=null&& !"".equals(json)) {
				CourseUrl m_courseurl = new CourseUrl();
					JSONObject jsonObject = new JSONObject(json);						
						String path = jsonObject.getString("path");
						m_courseurl.setPath(path);

				url1 = "http://www.learnsite.example/course.do?action=videoUrlForMobile&id="
						+ m_courseurl.getPath() + "&courseId=" + id + "&src=android";

				url3 = mPageReader.getdownloadurls(url1);
			}else{
				Message msg = new Message();
				msg.what = 110;
				mHandler.sendMessage(msg);
			}
		

		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 110;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 检查课程内容并发起下载
	 */

	public void showdownloadpopupwindow() {

		// "".equals runs first and the null test comes before .equals("null"), so a null type
		// short-circuits without throwing. Empty, null, or the literal text "null" all mean a
		// single-video course; anything else posts 201.
		if ("".equals(courseInfo.getThreewinType()) || courseInfo.getThreewinType() == null
				|| courseInfo.getThreewinType().equals("null")) {
		
				// If the course cannot be read, nothing is posted and the activity stays open.
				if (courseInfo.getCanRead()) {
					Iterator<CourseContent> iterator = courseInfo.getCourseContentLists().iterator();   
					while (iterator.hasNext()) {
						CourseContent cc = iterator.next();
						// Items of type swf and items whose timesLeft is "0" are removed in place
						// from courseInfo's own list, so case 200 can never match them.
						if("swf".equals(cc.getContentType()) || "0".equals(cc.getTimesLeft())) {
							iterator.remove();
						}
					}  
					Message message = new Message();
					message.what = 200;
					mHandler.sendMessage(message);
				}
		
		}else{
			Message message = new Message();
			message.what = 201;
			mHandler.sendMessage(message);
		}
	}



}
