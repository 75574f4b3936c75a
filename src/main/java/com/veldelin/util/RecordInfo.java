/*
 * Appends timestamped lines to a log file under external storage and rotates the file once it
 * passes a size limit; two helpers convert between a string and its default-charset bytes.
 */
package com.veldelin.util;

import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;

/**
 * @category 用于存储输出的信息
 */
public class RecordInfo {

	/**
	 * @param info 要存储的url地址
	 */
	public static void saveurl(String info) {
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/Campus/info");
		if (!file.exists())
			file.mkdirs();
		Calendar calendar = Calendar.getInstance();
		String time = DateUtil.do4Format(calendar.getTime(), "yyyy-MM-dd");
		try {
			// Four digit characters are each replaced by a symbol before the text is written.
			info = info.replace('1', '`');
			info = info.replace('8', '*');
			info = info.replace('0', ')');
			info = info.replace('6', '^');

			RandomAccessFile raffile = new RandomAccessFile(
					Environment.getExternalStorageDirectory()
							+ "/Campus/info/ASinfo.txt", "rw");
			// 文件大小2M = 2*1024*1024byte
			if (raffile.length() > 2 * 1048576) {
				raffile.close();
				// 将原ASinfo.txt更名为ASinfo.bak
				File file_info = new File(Environment
						.getExternalStorageDirectory()
						+ "/Campus/info/ASinfo.txt");
				File file2 = new File(Environment.getExternalStorageDirectory()
						+ "/Campus/info/ASinfo.bak");
				if (!file2.exists())
					file_info.renameTo(file2);
				else {
					file2.delete();
					file_info.renameTo(new File(Environment
							.getExternalStorageDirectory()
							+ "/Campus/info/ASinfo.bak"));
				}
				// 同样需要创建一个ASinfo文件
				raffile = new RandomAccessFile(
						Environment.getExternalStorageDirectory()
								+ "/Campus/info/ASinfo.txt", "rw");
				raffile.seek(raffile.length());
				// The date is already formatted and holds no pattern letters, so the second format
				// passes it through as literal text and fills in only HH:mm:ss; since each entry
				// also ends in "\n", entries are separated by a blank line.
				time = "\n" + time + " HH:mm:ss";
				raffile.writeBytes(DateUtil.do4Format(calendar.getTime(), time)
						+ ": " + info + " " + "\n");
				raffile.close();
			} else {
				raffile.seek(raffile.length());
				time = "\n" + time + " HH:mm:ss";
				raffile.writeBytes(DateUtil.do4Format(calendar.getTime(), time)
						+ ": " + info + " " + "\n");
				raffile.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param s
	 *            字符串
	 * @return 字符串的字节数组形式
	 */
	public static byte[] encrypt(String s) {
		byte[] bt = s.getBytes();
		return bt;
	}

	/**
	 * 
	 * @param bt
	 *            字节数组
	 * @return 对应的字符串
	 */
	public static String uncrypt(byte[] bt) {
		return new String(bt, 0, bt.length);
	}

}
