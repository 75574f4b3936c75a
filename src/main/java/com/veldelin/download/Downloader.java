/*
 * Downloads one URL into a local file and records progress through Dao so that a later run can
 * resume. getDownloaderInfors must run before download(). On a first download it sizes and
 * preallocates the file and saves a single record covering the whole range; otherwise it reloads
 * the saved records and updates their URL. download() then starts one MyThread per record, and
 * each thread requests its remaining byte range, writes at the matching offset, stores the new
 * completed size and posts a what=1 message to the service's handler. pause() changes the shared
 * state that running threads check after each chunk.
 */
package com.veldelin.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * 下载器类
 */
public class Downloader {

	// 下载器状态
	private static final int INIT = 1;// 初始状态
	private static final int DOWNLOADING = 2;// 下载状态
	private static final int PAUSE = 3;// 暂停状态
	/**
	 * volatile because pause() writes it from another thread while MyThread reads it after each
	 * chunk.
	 */
	private volatile int state = INIT;
	private Dao dao;
	private String urlstr;// 下载的地址
	private String localfile;// 保存路径
	private int threadcount;// 线程数量
	private Handler mHandler;// 消息处理器
	/**
	 * Content-Length read in init; it sets the single record's end offset.
	 */
	private int fileSize;// 文件的大小
	private List<DownloadInfo> infos;// 缓存各线程下载的长度
	private String local;
	
	private String title;
	private String courseid;
	private String snapid;
	private String type;
	private String username;
	private int shouquan;
	private int usetimes;
	private int downstatus;
	private String playtime;
	Context context;
	private String isexist;
	private String contentType;
	
	public Downloader(String urlstr, String local, String localfile, int threadcount, Context context, Handler mHandler
			, String title, String courseid, String snapid,String type,
			String username,int shouquan,int usetimes,int downstatus,String playtime,String isexist,String contentType) {
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.mHandler = mHandler;
		this.title = title;
		this.courseid = courseid;
		this.snapid = snapid;
		this.type = type;
		this.local = local;
		this.username = username;
		this.shouquan = shouquan;
		this.usetimes = usetimes;
		this.downstatus = downstatus;
		this.playtime = playtime;
		this.isexist = isexist;
		this.contentType = contentType;
		dao = new Dao(context);
	}


	/**
	 * 判断是否正在下载
	 */
	public boolean isdownloading() {
		return state == DOWNLOADING;
	}
	

	/**
	 * 得到downloader里的信息 首先进行判断是否是第一次下载， 如果是第一次就要进行初始化
	 */
	public LoadInfo getDownloaderInfors() {
		System.out.println(username);
		// When isFirst is true, the file is set up and a fresh record is saved; otherwise the
		// saved records are resumed.
		if (isFirst(courseid,username)) {
			if (!init()) {
				// 取不到文件大小或建不了文件：不保存记录，infos为空，download()返回false
				return new LoadInfo(fileSize, 0, urlstr);
			}
			infos = new ArrayList<DownloadInfo>();

			// One record from 0 to fileSize-1 with nothing completed: a 1000-byte file gets
			// 0..999, so threadcount does not split the range here.
			DownloadInfo info = new DownloadInfo(0, 0, fileSize - 1, 0, urlstr, 0,title, courseid, 
					snapid, type, username, shouquan, usetimes, downstatus, playtime, isexist, contentType);
			infos.add(info);
			dao.saveInfos(infos);
			// 创建一个LoadInfo对象记载下载器的具体信息
			return new LoadInfo(fileSize, 0, urlstr);
		} else {
			
			// The stored URL is replaced because each run may get a fresh address from
			// getdownloadurl.
			dao.updataURl(urlstr, courseid);
			infos = dao.getInfos(courseid);
			
			int size = 0;
			int compeleteSize = 0;
			for (DownloadInfo info : infos) {
				compeleteSize += info.getCompeleteSize();
				// Each record contributes end-start+1 bytes: a range of 0..999 adds 1000.
				size += info.getEndPos() - info.getStartPos() + 1;
			}
			return new LoadInfo(size, compeleteSize, urlstr);
		}
	}

	/**
	 * 初始化，失败时返回false
	 */
	private boolean init() {
		try {
			URL url = new URL(urlstr);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			// getContentLength returns -1 when the length is unknown, and setLength(-1) below
			// throws; init then returns false.
			fileSize = connection.getContentLength();

			File folder = new File(local);
			
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File file = new File(localfile);

			if (!file.exists()) {
				file.createNewFile();
			}
			// 本地访问文件
			RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
			// Preallocating to the full length lets each thread seek to its offset and write
			// without growing the file.
			accessFile.setLength(fileSize);
			accessFile.close();
			connection.disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 判断是否是第一次下载
	 */
	private boolean isFirst(String courseid,String username) {
		return dao.isHasInfors(courseid,username);
	}

	// 利用线程开始下载数据前要判断线程是否存在，是否在下载
	public boolean download() {
		// The lock is on the class, so download() calls on all Downloader instances run one at a
		// time. infos stays null until getDownloaderInfors succeeds, so download() returns false
		// before that call or after a failed init.
		synchronized (Downloader.class) {
			if (infos != null) {
				if (state == DOWNLOADING) {
					return false;
				}
				// Set before the threads start, so a second call returns false instead of starting
				// duplicate threads.
				state = DOWNLOADING;

				for (DownloadInfo info : infos) {
					new MyThread(info.getStartPos(), info.getEndPos(),
					info.getCompeleteSize(), info.getUrl(), info.getCourseid()).start();
				}
				
				return true;
			}
			return false;
		}
	}

	public class MyThread extends Thread {
		private int startPos;
		private int endPos;
		private int compeleteSize;// 当前线程完成的进度
		private String urlstr;// 当前线程需要下载的文档地址
		private String courseid;// 当前线程下载的课程id

		/**
		 * 构造方法
		 */
		public MyThread(int startPos, int endPos, int compeleteSize,
				String urlstr, String courseid) {
			this.startPos = startPos;
			this.endPos = endPos;
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
			this.courseid = courseid;
		}

		@Override
		public void run() {
			InputStream is = null;
			RandomAccessFile randomAccessFile = null;
			HttpClient httpClient = null;
			GetMethod httpGet = null;
			
			try {
				httpGet = new GetMethod(urlstr);
				httpClient = new HttpClient();
				// 50-second timeout on each socket read.
				httpGet.getParams().setSoTimeout(50000);//50秒
				httpGet.setRequestHeader("User-Agent", "ableskyapp");
				// Resume point: the request asks from start+done up to end inclusive, and the
				// write seeks to that same offset. Only a 206 body starts there (or a 200 when
				// that offset is 0); anything else is not written.
				httpGet.setRequestHeader("Range", "bytes="
						+ (startPos + compeleteSize) + "-" + endPos);
				int status = httpClient.executeMethod(httpGet);
				if (status != HttpStatus.SC_PARTIAL_CONTENT && !(status == HttpStatus.SC_OK && startPos + compeleteSize == 0)) {
					return;
				}
				
				is = httpGet.getResponseBodyAsStream();
				randomAccessFile = new RandomAccessFile(localfile, "rwd");
				randomAccessFile.seek(startPos + compeleteSize);
				// 将要下载的文件写到保存在保存路径下的文件中
				byte[] buffer = new byte[1024000];
				int length = -1;
				while ((length = is.read(buffer)) != -1) {
					randomAccessFile.write(buffer, 0, length);
					compeleteSize += length;
					// The one-second sleep per chunk caps throughput at about one buffer per
					// second.
					sleep(1000);
					// Stored before the message is sent, so a restart resumes from at least this
					// offset.
					dao.updataInfos(compeleteSize, courseid);

					Message message = Message.obtain();
					// 把下载的长度发送给主线程
					message.what = 1;
					message.obj = courseid;
					message.arg1 = compeleteSize;
					// The handler treats arg1 greater than arg2 as finished.
					message.arg2 = endPos;
					mHandler.sendMessage(message);
					
					// 暂停时退出，已下载的长度已记录
					if (state == PAUSE) {
						System.out.println("<><><> pause");
						return;
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}finally {
				try {
					// If setup failed, is or randomAccessFile may be null.
					if (is != null) is.close();  
				    if (randomAccessFile != null) randomAccessFile.close();  
				    if (httpGet != null) httpGet.releaseConnection();  
				    httpClient = null;
					dao.closeDb();
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}  
		}

	}

	/**
	 * 删除记录
	 */
	public void delete(String urlstr) {
		dao.delete(urlstr);
	}

	/**
	 * 设置暂停
	 */
	public void pause() {
		System.out.println("啦啦啦 pause");
		// download() refuses only while DOWNLOADING, so it can be called again after a pause;
		// reset returns the state to INIT.
		state = PAUSE;
	}

	/**
	 * 重置下载状态
	 */
	public void reset() {
		state = INIT;
	}
	
	
	/**
	 * 下载成功后更改数据库状态
	 */
	public void updatafinish(int status, String courseid) {
		dao.updatefinish(status, courseid);
	}
	
}
