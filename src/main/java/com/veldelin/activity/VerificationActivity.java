/*
 * Checks a learner's login and access to one course item, then hands playback to another screen or
 * opens a PDF. Each outcome is reported to the caller as a numeric result code before the activity
 * finishes. Work runs as a chain: network calls run on ThreadPoolUtil threads and post messages to
 * mHandler, and its cases on the main thread start the next step. The order is login, message 77,
 * the course detail fetch, the playerVideo checks, the statistic request in getcourseurl, then the
 * play URL read and message 13, which picks a player, a PDF download or a failure code. Fields
 * such as courseInfo, m_courseurl and url2 carry state between these steps.
 */
package com.veldelin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.veldelin.app.ApiClient;
import com.veldelin.domain.CourseContent;
import com.veldelin.domain.CourseInfo;
import com.veldelin.domain.CourseUrl;
import com.veldelin.domain.StudyCenterInfo;
import com.veldelin.entity.LoginResult;
import com.veldelin.util.DownFile;
import com.veldelin.util.HandlerTypeUtils;
import com.veldelin.util.JsonUtil;
import com.veldelin.util.MD5Util;
import com.veldelin.util.PageReader;
import com.veldelin.util.StringUtils;
import com.veldelin.util.ThreadPoolUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class VerificationActivity extends Activity {
	

	private String username;
	private String password;
	private String course_item_id;
	private String video_path_courseid;
	private LoginResult parserLoginResult;
	/**
	 * Set in initUI: true only when the video_path_courseid extra is non-empty, in which case path
	 * holds that value and replaces the fetched URL in the playlist.
	 */
	private Boolean localVideo;
	private String path;
	String m_course_id;
	
	String m_snapshotId;
	public CourseInfo courseInfo;
	private String convertStatus;
	private String timesLeft;
	CourseUrl m_courseurl;
	private String contentType;
	private String snapId;
	
	String id;
	String url;
	/**
	 * Play address read from the page at url. Null means the read threw, and the literal "error"
	 * is treated as an unsupported file.
	 */
	String url2;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	/**
	 * Parses the fixed end string with the day pattern. If that instant is earlier than now, it
	 * returns 3001 and closes; otherwise it runs init. A parse failure only prints the trace and
	 * leaves the activity open.
	 */
	private void daoQI(){
		Date nowDate = new Date(System.currentTimeMillis());
		long nowTime = nowDate.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String end = "2015-7-10";
		try {
			long timeEnd = sdf.parse(end).getTime();
			if (timeEnd < nowTime) {
				Intent intent = new Intent();
				setResult(3001, intent);
				finish();
				
			} else {
				init();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Extras must be read before login, because login checks the username and password fields that
	 * initUI fills.
	 */
	private void init(){
		initUI();
		login();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this activity after it was stopped, for example from the player or the
		// PDF viewer, closes it at once.
		finish();
	}
	
	/**
	 * 登录成功后调用的方法
	 */
	private void initData() {
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// Success is posted after getCourseInfo returns, however it went, so playerVideo
				// must handle a null courseInfo. On failure the FAIL message is queued first.
				getCourseInfo(m_course_id, m_snapshotId);
				Message msg = new Message();
				msg.what = HandlerTypeUtils.ASC_LOAD_COURSE_INFO_SUCESS;
				mHandler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * 获取课程信息
	 * 
	 * @param courseId
	 * @param snapshotId
	 */
	public void getCourseInfo(String courseId, String snapshotId) {
		String url = "http://mobile.veldelin.com/course.do?action=getCourseDetail&courseId=" + courseId + "&snapshotId=" + snapshotId;
		try {
			courseInfo = ApiClient.getCourseInfo(getApplicationContext(), url);
			// ApiClient may return null or throw. Both cases post the same failure message, which
			// the handler turns into 3005 or 3003 depending on connectivity.
			if (courseInfo == null) {
				Message msg = new Message();
				msg.what = HandlerTypeUtils.ASC_LOAD_COURSE_INFO_FAIL;
				mHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = HandlerTypeUtils.ASC_LOAD_COURSE_INFO_FAIL;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 登录
	 */
	private void login() {
		// TextUtils.isEmpty covers both null and empty. A missing credential only shows a toast
		// and leaves the activity open with no result set.
		if ("".equals(username) || TextUtils.isEmpty(username)) {// 判断用户名是否为空
			Toast.makeText(VerificationActivity.this,"用户名不能为空", Toast.LENGTH_SHORT).show();
		} else if ("".equals(password) || TextUtils.isEmpty(password)) {
			Toast.makeText(VerificationActivity.this,"密码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			getUserInfo();
		}
	}

	/**
	 * 判断用户名密码是否有误
	 */
	private void getUserInfo() {
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// The password is sent as its MD5 digest and the username is URL-encoded; both
				// come from the launching intent.
				String md5password = MD5Util.getMD5(password);
				String urlpath = "https://passport.veldelin.com/login.do?ajax=true&j_username=" + Uri.encode(username) + "&j_password=" + md5password + "&src=android";
				try {
					// Result codes from this thread: 3003 for no network or an unparseable reply,
					// 3010 for a rejected login, and 3001 for any exception.
					if (!CheckNet()) {
						System.out.println("无网络");
						Intent intent = new Intent();
						setResult(3003, intent);
						finish();
						return;
					}
					String loginJson = ApiClient.login(getApplicationContext(),urlpath);
					parserLoginResult = JsonUtil.parserLoginResult(loginJson);
					if (parserLoginResult == null) {
						System.out.println("网络连接异常");
						Intent intent = new Intent();
						setResult(3003, intent);
						finish();
						return;
					} else {
						System.out.println("登录成功");
						if (parserLoginResult.isSuccess()) {
							System.out.println("登录成功message----------------->"+ parserLoginResult.getMessage());
							Message msg =new Message();
							// mHandler routes 77 to initData, so the course fetch is started from
							// the main thread.
							msg.what=77;
							
							mHandler.sendMessage(msg);
							
							
						} else {
							
							System.out.println("登录失败message----------------->"+ parserLoginResult.getMessage());
							Intent intent = new Intent();
							setResult(3010, intent);
							finish();
						}
					}

				} catch (Exception e) {
					System.out.println("出现异常------------->");
					
					Intent intent = new Intent();
					setResult(3001, intent);
					finish();
				}
			};
		});
	}
	
	/**
	 * 在子线程中调用：到主线程显示Toast并关闭页面
	 * 
	 * @param content
	 */
	private void sonThreedToast(final String content) {
		// Used from pool threads such as the one running getcourseurl, because a Toast must be
		// shown on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VerificationActivity.this, content, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
	private void initUI() {
		
		Intent mIntent = this.getIntent();
		username = mIntent.getStringExtra("username");
		password = mIntent.getStringExtra("password");
		m_course_id = mIntent.getStringExtra("course_id");
		m_snapshotId = mIntent.getStringExtra("snapshot_id");
		course_item_id = mIntent.getStringExtra("course_item_id");
		video_path_courseid = mIntent.getStringExtra("video_path_courseid");
		System.out.println(StringUtils.isEmpty(video_path_courseid));
		if (StringUtils.isEmpty(video_path_courseid)) {
			localVideo = false;
		} else {
			localVideo = true;
			path = video_path_courseid;
		}
		
	}

	
	private void playerVideo() {
		
		
		// Result codes here: 3003 with no network, 3005 when the course detail is missing, 3006
		// when the item is not converted, and 3011 when no views are left.
		if(CheckNet()){
			if (courseInfo != null) {
				
				checkPurchase();
				
				// The last content whose id equals course_item_id wins. If none matches,
				// convertStatus stays null and the "done" test below ends with 3006.
				for (CourseContent courseContent : courseInfo
						.getCourseContentLists()) {
					if (courseContent.getId().equals(course_item_id)) {
						contentType = courseContent.getContentType();
						convertStatus = courseContent.getConvertStatus();
						timesLeft = courseContent.getTimesLeft();
					}
				}
				
				
				// The null check after "".equals still holds up, because equals(null) is false; a
				// literal "null" string counts as no type. A set type shows a toast and returns
				// without finishing.
				if (!"".equals(courseInfo.getThreewinType())
						&& courseInfo.getThreewinType() != null
						&& !courseInfo.getThreewinType().equals("null")) {
					Toast.makeText(VerificationActivity.this, "暂不支持双视频或三分屏!",
							Toast.LENGTH_LONG).show();
						return;
				}else{
					if(!"done".equals(convertStatus)){
						Intent intent = new Intent();
						setResult(3006, intent);
						finish();
						
					}else{
						
						if(contentType.equals("swf")){
							Toast.makeText(VerificationActivity.this, "暂不支持swf文件的播放!",
									Toast.LENGTH_LONG).show();
							finish();

							
						}else{

							
							if (timesLeft.equals("0")) {
								Intent intent = new Intent();
								setResult(3011, intent);
								finish();
							} else{
								// When getCanRead is false, nothing further happens here;
								// checkPurchase has already finished the activity with 3012 for a
								// priced course.
								if(courseInfo.getCanRead()){
									ThreadPoolUtil.getInstance().execute(
											new Runnable() {
												@Override
												public void run() {

													// A non-empty snapshot id is sent with type "sc";
													// otherwise the course id is sent with an empty
													// type.
													if (courseInfo.getSnapshotId() != null&& !"".equals(courseInfo.getSnapshotId())) {
														snapId = courseInfo.getSnapshotId();
														getcourseurl(course_item_id,snapId, "sc");

													} else {
														snapId = courseInfo.getId();
														getcourseurl(course_item_id,snapId, "");

													}

												}
											});

								}
							}
							
						}
					}
				}
				
			}else{
				Intent intent = new Intent();
				setResult(3005, intent);
				finish();
			}
		}else{
			Intent intent = new Intent();
			setResult(3003, intent);
			finish();
			
		}
		
	}

	/**
	 * 检查课程是否需要购买
	 */
	private void checkPurchase() {
		// A free course that cannot be read passes this check.
		if (courseInfo.getPrice() > 0 && !courseInfo.getCanRead()) {
			Toast.makeText(VerificationActivity.this, "需要购买课程",
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			setResult(3012, intent);
			finish();
		}

	}
	
	/**
	 * 检查网络是否连接
	 * 
	 * @return
	 */
	private boolean CheckNet() {

		ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		// True only when an active network exists and reports itself available.
		if (networkinfo != null && networkinfo.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Runs on the thread that created the activity. Message ids 12, 13 and 77 are local to this
	 * class, while the others come from HandlerTypeUtils.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case HandlerTypeUtils.ASC_LOAD_COURSE_INFO_SUCESS:
				playerVideo();
				break;
			case HandlerTypeUtils.ASC_LOAD_COURSE_INFO_FAIL:
				if (CheckNet()) {
					Intent intent = new Intent();
					setResult(3005, intent);
					finish();
					
					
				}else{
					Intent intent = new Intent();
					setResult(3003, intent);
					finish();
					
				}
				
				break;
			case 12:
				try {
					String pdfRelativePath = "/Hust/temp/temp.pdf";
					// This is the same path that the case 13 download writes to.
					String pdfFilePath = Environment.getExternalStorageDirectory() + pdfRelativePath;
					File pdfFile = new File(pdfFilePath);
					Uri path = Uri.fromFile(pdfFile);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(path, "application/pdf");
					// startActivity throws when no app handles application/pdf; that lands in the
					// catch, which shows the install hint.
					startActivity(intent);
					finish();

				} catch (Exception e) {
					Toast.makeText(VerificationActivity.this, "请安装PDF阅读器！", Toast.LENGTH_LONG).show();
					finish();
				}
				break;
			case 13:
				
				
				
				// url2 is reset to null before the read, so null here means PageReader threw, and
				// that is reported as 3003.
				if(url2 == null){
					Intent intent = new Intent();
					setResult(3003, intent);
					finish();
				}else{
					if (url2.equals("error")) {
						Toast.makeText(VerificationActivity.this, "此文件暂不支持android系统", Toast.LENGTH_LONG).show();
						
					} else {
						// The \b makes each test match an extension followed by a non-word
						// character or the end, so "a.flv?t=1" matches .flv but "a.flvx" does not.
						boolean resFlv = Pattern.compile("\\.flv\\b").matcher(url2).find();

						boolean resAsa = Pattern.compile("\\.asa\\b").matcher(url2).find();

						boolean resSwf = Pattern.compile("\\.swf\\b").matcher(url2).find();

						boolean resPdf = Pattern.compile("\\.pdf\\b").matcher(url2).find();

						if (resAsa | resFlv) {
							// A local path replaces the fetched URL but is reached only after
							// every online check has passed. The request codes differ: 100 for
							// local and 0x1001 for network.
							if (localVideo) {
								System.out.println("本地路径 ======********>>>");
								Intent intent = new Intent(VerificationActivity.this,
										PlayerActivity.class);
								ArrayList<String> playlist = new ArrayList<String>();
								playlist.add(path);
								intent.putExtra("selected", 0);
								intent.putExtra("playlist", playlist);
								VerificationActivity.this.startActivityForResult(intent, 100);
							} else {
								System.out.println("网络路径 ======********>>>");
								Intent intent = new Intent(VerificationActivity.this,
										PlayerActivity.class);
								ArrayList<String> playlist = new ArrayList<String>();
								playlist.add(url2);
								intent.putExtra("selected", 0);
								intent.putExtra("playlist", playlist);
								VerificationActivity.this.startActivityForResult(intent, 0x1001);

							}
						} else if (resSwf) {
							Toast.makeText(VerificationActivity.this, "暂不支持swf文件播放",
									Toast.LENGTH_LONG).show();
						} else if (resPdf) {

							final String pdfRelativePath = "/Hust/temp/temp.pdf";
							final String pdfFilePath = Environment.getExternalStorageDirectory()
									+ pdfRelativePath;
							final String tempDirRelativePath = "/Hust/temp";
							final String tempDirPath = Environment.getExternalStorageDirectory()
									+ tempDirRelativePath;
							// The directory is created on the main thread before the download
							// starts. The download thread then posts 12 whether or not the
							// download succeeded.
							DownFile.CreateSdCardPath(tempDirPath);
							ThreadPoolUtil.getInstance().execute(new Runnable() {
								@Override
								public void run() {
									DownFile.iniDownload(url2, pdfFilePath);
									Message m = new Message();
									m.what = 12;
									mHandler.sendMessage(m);
								}
							});

						} else {

							// Any other extension ends with 3005.
							Intent intent = new Intent();
							setResult(3005, intent);
							finish();
						}

					}
				}
				
				
				
				
				
				break;
			case HandlerTypeUtils.ASC_GET_COURSE_URL_SUCESS:

				// msg.obj carries the item id that getcourseurl received, and m_courseurl must
				// already hold the path set there.
				id = (String) msg.obj;

				url = "http://www.veldelin.com/course.do?action=videoUrlForMobile&id="
						+ m_courseurl.getPath()+"&courseId="+id+"&src=android";

				url2 = null;
				ThreadPoolUtil.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						PageReader reader = new PageReader();
						try {
							url2 = reader.connect(url);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Message msg = new Message();
						msg.what = 13;
						mHandler.sendMessage(msg);
					}
				});

				break;
			case 77:
				initData();
			break;
			}
		};
	};
	
	
	/**
	 * 获取点播
	 * 
	 * @param id
	 * @param courseId
	 * @param type
	 */
	public void getcourseurl(String id, String courseId, String type) {
		String url = "http://www.veldelin.com/course.do?action=statistic&src=android&id="
				+ id + "&courseId=" + courseId + "&type=" + type;

		try {
			String json = ApiClient.getcourseurl(getApplicationContext(), url);
			// An empty reply, or any exception such as a missing JSON key, ends with 3012.
			if (json == null || "".equals(json)) {
				Intent intent = new Intent();
				setResult(3012, intent);
				finish();
			} else {
				m_courseurl = new CourseUrl();
				String message = new JSONObject(json).getString("message");
				
				Boolean success = new JSONObject(json).getBoolean("success");
				// Trace: success false with any message other than the expiry text goes to
				// getUsername. Success false with the expiry text, or success true, falls through
				// to the message checks: only "success" posts the play step, the permission text
				// gives 3011, and anything else shows the expired toast.
				if (!success && !"已过课程有效期！".equals(message)) {
					getUsername();
				} else {
					
					if ("success".equals(message)) {
						m_courseurl.setMessage(message);
						m_courseurl.setSuccess(success);
						String path = new JSONObject(json).getString("path");
						m_courseurl.setPath(path);

						Message msg = new Message();
						msg.what = HandlerTypeUtils.ASC_GET_COURSE_URL_SUCESS;
						msg.obj = id;
						mHandler.sendMessage(msg);
					} else {
						if ("对不起，您没有权限执行这个操作，请与管理员联系！"
								.equals(message)) {
							Intent intent = new Intent();
							setResult(3011, intent);
							finish();
						}else{
							sonThreedToast("该课程观看期限已过!");
						}
						
					}
				}

			}
		} catch (Exception e) {
			
			e.printStackTrace();
			Intent intent = new Intent();
			setResult(3012, intent);
			finish();
		}

	}
	

	private void getUsername() {

		try {
			String url = "http://mobile.veldelin.com/studyCenter.do?action=getStudyCenterTotalCount";
			StudyCenterInfo studyCenterInfo = ApiClient.getUserInfo(
					getApplicationContext(), url);

			// A null studyCenterInfo throws here and lands in the catch, giving 3009 like any
			// non-guest user; only the name guest gives 3010.
			if (("guest").equals(studyCenterInfo.getUsername())) {

				Intent intent = new Intent();
				setResult(3010, intent);
				finish();
			} else {

				Intent intent = new Intent();
				setResult(3009, intent);
				finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			setResult(3009, intent);
			finish();
		}

	}

}
