/*
 * Runs offline course downloads. Each start reads the course list and URLs from the intent,
 * creates a Downloader per course on a pool thread, and starts the first eligible one when the Dao
 * finds no download in progress for the user. Downloader threads post what=1 progress messages to
 * mHandler. The handler broadcasts progress and, on completion, encrypts the file, marks it
 * finished and resolves the next record's URL through getdownloadurl. That lookup posts what=100,
 * which builds and starts the next Downloader, so one finished download chains into the next. The
 * cursor and url3 fields are shared between the main-thread handler and pool threads.
 */
package com.veldelin.download;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.veldelin.activity.VerificationDownloaderActivity;
import com.veldelin.app.ApiClient;
import com.veldelin.domain.CourseInfo;
import com.veldelin.domain.CourseUrl;
import com.veldelin.util.ASEncrypt;
import com.veldelin.util.HandlerTypeUtils;
import com.veldelin.util.PageReader;
import com.veldelin.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class DownloadService extends Service{
	
	/**
	 * Course entries from the "list" extra, read by the keys "id", "title", "isfree", "shouquan",
	 * "contentType" and "isexist"; index i here matches the same index in listURLs and isexists.
	 */
	ArrayList<HashMap<String, String>> lists;
	
	ArrayList<String> listURLs;
	String snapids;
	String types;
	CourseInfo courseInfos;
	
	private SQLiteDatabase database;
	private DBHelper dbHelper;
	private String username;
	
	Cursor cursor;
	String url;
	String url3;
	SharedPreferences sp;
	LoadInfo loadInfo;
	CourseUrl m_courseurl;
	Dao dao;
	String shouquan;
	int shouquanshu;
	HashMap<Integer, Boolean> state;
	int usetimes = 0;
	String nexturl;
	int downstatus = 0;
	String playtime;
	int max;
	boolean threadDisable;//让线程停止用的
	String isexist;
	/**
	 * One status code per URL in listURLs, rebuilt on each start; each Downloader receives its
	 * code as isexist, and "0" versus any other code picks downstatus 0 or 2.
	 */
	ArrayList<String> isexists = new ArrayList<String>();
	
	public static final String ACTION_UPDATE_DATA = "com.mydroid.service.MyService.ACTION_UPDATE_DATA";
	public static final String DATA = "data";//传送实体
	public static final String ID = "id";//id判断单独
	public static final String PROGRESS = "progress";
	
	/**
	 * Static, so Downloaders keyed by course id outlive a single start; a later start reuses an
	 * existing entry instead of building a new one, and onDestroy empties the map.
	 */
	public static Map<String, Downloader> downloaders = Collections.synchronizedMap(new HashMap<String, Downloader>());
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/** 服务对象首次创建时执行 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	/** 每次通过startService方法启动Service时都会被回调 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		dao = new Dao(this);
		sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		username = intent.getStringExtra("username");
		try {
			
			lists = new ArrayList<HashMap<String,String>>();
			if (intent.getSerializableExtra("list") != null) {
				lists = (ArrayList<HashMap<String, String>>) intent
						.getSerializableExtra("list");//Activity传过来的值
			}
			if (intent.getStringExtra("snapid") != null) {
				snapids = intent.getStringExtra("snapid");//Activity传过来的值
			}
			if (intent.getStringExtra("type") != null) {
				types = intent.getStringExtra("type");//Activity传过来的值
			}
			
			isexists = new ArrayList<String>();
			// A missing "url" extra throws on size() below, and the catch swallows it, leaving
			// isexists empty.
			listURLs = intent.getStringArrayListExtra("url");
			for(int i=0;i<listURLs.size();i++){
				
				// Status codes by substring, checked in this order: not_exist gives 1, done_fail
				// gives 2, doing or error gives 3, and anything else gives 0. isexists is new on
				// each start, so its index lines up with listURLs.
				if(listURLs.get(i).contains("not_exist")){
					isexists.add("1");
				}else{
					if(listURLs.get(i).contains("done_fail")){
						isexists.add("2");
					}else{
						if(listURLs.get(i).contains("doing") || listURLs.get(i).contains("error")){
							isexists.add("3");
						}else{
							isexists.add("0");
						}
						
					}
					
				}
				
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				for(int i=0;i<lists.size();i++){
					Downloader downloader = downloaders.get(lists.get(i).get("id"));
					System.out.println(lists.get(i).get("id") + "__________________" + downloaders.get(lists.get(i).get("id")));
						if(downloader == null){
							int threadcount = 1;//线程数
							// The shouquan argument is -1 for free courses and for the string
							// "null", else the parsed value: isfree "false" with shouquan "5"
							// gives 5, while isfree "true" gives -1. Status "0" maps to downstatus
							// 0, any other code to 2.
							downloader = new Downloader(listURLs.get(i), VerificationDownloaderActivity.SD_PATH,
									VerificationDownloaderActivity.SD_PATH+lists.get(i).get("id"), threadcount, DownloadService.this, mHandler
									, lists.get(i).get("title"), lists.get(i).get("id"), 
									snapids, types,username,Integer.parseInt(lists.get(i).get("isfree").equals("false") ? lists.get(i).get("shouquan").equals("null") ? "-1" : lists.get(i).get("shouquan") : "-1"),usetimes,
									isexists.get(i).equals("0") ? 0 : 2,playtime,isexists.get(i),lists.get(i).get("contentType"));
							downloaders.put(lists.get(i).get("id"), downloader);
							// This return leaves run entirely, so later courses get no Downloader
							// and the start step below is skipped.
							if(downloader.isdownloading()){
								return;
							}
							loadInfo = downloader.getDownloaderInfors();
						}
				}
				
				// A new download is started only when the Dao finds no download in progress for
				// this user; otherwise the Downloaders are only created and registered.
				if(dao.searchdownloading(username).getCount()==0){
					Iterator<HashMap<String, String>> it = lists.iterator();
				    while(it.hasNext()){
				        HashMap<String, String> value = it.next();
				        if("done_fail".equals(value.get("isexist")) || "doing".equals(value.get("isexist")) || "todo".equals(value.get("isexist"))){
				            it.remove();
				        }
				    }
					if(lists.size()!=0){
							// The Downloader is looked up in the map again because a course that
							// already had an entry skipped creation in the loop above.
							boolean bl = downloaders.get(lists.get(0).get("id")).download();
						if(bl){
							String courseid = lists.get(0).get("id");
							dao.updatedownloadstatus(1, courseid);
							sendProgress(false, dao.searchCompelete(courseid,username),courseid,max);
						}
					}
				}
					

				
			}
		});

		// If the process is killed, the system restarts the service and redelivers the last
		// intent, so the same list is processed again.
		return START_REDELIVER_INTENT;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Setting the flag silences sendProgress; clearing the map does not call pause(), so
		// threads already running keep writing and posting messages.
		threadDisable = true;//让线程停止用的
		downloaders.clear();
	}
	
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// what=1 comes from Downloader threads, with obj the course id, arg1 the bytes
			// completed and arg2 the end offset; what=100 is posted after getdownloadurl has set
			// url3.
			switch (msg.what) {
			case 1:
			try {
				final String courseid = (String)msg.obj;
				System.out.println("-------------"+msg.obj);max = msg.arg2;
				// With one range from 0 to size-1, the download is done once completed exceeds the
				// end: a 1000-byte file has end 999 and finishes when arg1 reaches 1000.
				if(msg.arg1>msg.arg2){
					cursor = dao.searchhaddownload();
					if(cursor.getCount()!=0){
						if(cursor.moveToFirst()){
							// Read here: the shared cursor is closed and replaced below while the
							// pool thread runs.
							final String contenttype = cursor.getString(17);
							// Column 8 is used as the course id, the same key that case 100 puts
							// into downloaders.
							final String finishedid = cursor.getString(8);
							ThreadPoolUtil.getInstance().execute(new Runnable() {
								
								@Override
								public void run() {
	
									try {
										contenttype.trim();
										
										// The finished file, named by its id under SD_PATH, is
										// passed to ASEncrypt.FileEncrypt on a pool thread so the
										// main thread is not blocked.
										ASEncrypt.FileEncrypt(VerificationDownloaderActivity.SD_PATH+finishedid,'a');
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							dao.updatefinish(1,cursor.getString(8));
							// flag false together with the full size tells receivers this course
							// is finished.
							sendProgress(false, msg.arg1,courseid,max);
							Toast.makeText(DownloadService.this, "下载完成！", Toast.LENGTH_SHORT).show();

						}
					
					
					}
					
					// 下载完一条，删掉它的下载器
					downloaders.remove(courseid);
					cursor.close();
					// The next record comes from the first row of searchinfo(0, username); the
					// field is replaced so that case 100 reads this same row.
					cursor = dao.searchinfo(0,username);
					if(cursor.getCount()!=0){
						if(cursor.moveToFirst()){
							ThreadPoolUtil.getInstance().execute(new Runnable() {
								
								@Override
								public void run() {
									// Columns 8, 9 and 10 go in as id, courseid and type; the
									// runnable reads the field cursor when it runs, not when it is
									// queued.
									getdownloadurl(cursor.getString(8),cursor.getString(9),cursor.getString(10));
									if (url3 != null) {
										Message message = new Message();
										message.what = 100;
										// Posting what=100 hands the resolved url3 back to the
										// main thread, which then queues the Downloader setup.
										mHandler.sendMessage(message);
									}
								}
							});
						}
					
					}
					
				}else{
					// flag true marks an in-progress update.
					sendProgress(true, msg.arg1,courseid,max);
					
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
				cursor.close();
			}

				break;
			case 100:
				try {
					ThreadPoolUtil.getInstance().execute(new Runnable() {
						
						@Override
						public void run() {
							
							// Reads the cursor set in case 1: column 12 is passed as shouquan, 7
							// as title, 9 and 10 as snapid and type, 16 as isexist and 17 as
							// contentType, matching the Downloader constructor order.
							int shouquans = cursor.getInt(12);
							Downloader downloader = downloaders.get(cursor.getString(8));
							final String courseid = cursor.getString(8);
							if(downloader == null){
								int threadcount = 1;//线程数
								downloader = new Downloader(url3, VerificationDownloaderActivity.SD_PATH,
										VerificationDownloaderActivity.SD_PATH+cursor.getString(8), threadcount, DownloadService.this, mHandler
										, cursor.getString(7), cursor.getString(8), 
										cursor.getString(9), cursor.getString(10),username,shouquans,usetimes,downstatus,playtime,cursor.getString(16),cursor.getString(17));
								downloaders.put(cursor.getString(8), downloader);
								if(downloader.isdownloading()){
									return;
								}
								loadInfo = downloader.getDownloaderInfors();
							}
								boolean bl = downloaders.get(cursor.getString(8)).download();
							if(bl){
								dao.updatedownloadstatus(1, courseid);
							}
							// Sent whether or not download() started, with the completed size read
							// back from the Dao.
							sendProgress(false, dao.searchCompelete(courseid,username),courseid,max);
						
							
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
	

	/**
	 * Receivers filter on ACTION_UPDATE_DATA and read the MyData under DATA; once onDestroy has
	 * set threadDisable, nothing is sent.
	 */
	public void sendProgress(boolean flag,int progress,String courseid,int max) {
		if(!threadDisable){
			Intent intent = new Intent(ACTION_UPDATE_DATA);
			MyData data = new MyData();
			data.flag = flag;
			data.progress = progress;//把progress包装成myData传过去
			data.max = max;
			data.courseid = courseid;
			intent.putExtra(DATA, data);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Two-step lookup: the mobile API returns a JSON "path", which is then fed to a second page
	 * whose body becomes url3. An empty reply or any exception posts ASC_GET_COURSE_URL_FAIL, which
	 * this handler ignores, and leaves url3 null.
	 */
	public void getdownloadurl(String id,String courseid,String type){
		// Clearing url3 first keeps a URL from an earlier record from triggering what=100 after a
		// failed lookup.
		url3 = null;
		String url = "http://mobile.coursesite.example/course.do?action=getVideoUrlForOfflineDownload&id="+id+"&courseId="+courseid+"&type="+type;
		PageReader reader = new PageReader();
		try {
			String results = ApiClient.getcourseurl(getApplicationContext(), url);
			if(results != null && !"".equals(results)){
				m_courseurl = new CourseUrl();
				
				m_courseurl.setPath(new JSONObject(results).getString("path"));
				// The second request passes the JSON path as id and this method's id argument as
				// courseId.
				url = "http://www.coursesite.example/course.do?action=videoUrlForMobile&id="+m_courseurl.getPath()+"&courseId="+id+"&src=android";
				url3 = reader.connect(url);
				
			}else{
				Message message2 = new Message();
				message2.what = HandlerTypeUtils.ASC_GET_COURSE_URL_FAIL;// 网络请求失败
				mHandler.sendMessage(message2);
			}
		} catch (Exception e) {
			Message message2 = new Message();
			message2.what = HandlerTypeUtils.ASC_GET_COURSE_URL_FAIL;
			mHandler.sendMessage(message2);
		}


	}
	
}
