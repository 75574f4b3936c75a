/*
 * XORs up to the first 1000 bytes of a file in place with a key and leaves the rest untouched;
 * running it twice with the same key restores the bytes, since XOR undoes itself.
 */
package com.veldelin.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ASEncrypt {
	/**
	 * 加密方法 加密密钥为自定义密钥
	 * @param fileurl
	 * @throws IOException
	 */
	public static void FileEncrypt(String fileurl,char key) throws IOException {
    	try {
			RandomAccessFile raffile = new RandomAccessFile(new File(fileurl), "rw");
			raffile.seek(0);
			// 不足1000字节的文件只加密已有的字节
			for (int i = 0; i < 1000 && i < raffile.length(); i++) {
				raffile.seek(i);
				char c = (char) raffile.read();
				raffile.seek(i);
				c ^= key;
				// write keeps only the low eight bits, so only the key's low byte changes the
				// file.
				raffile.write(c);
			}
			raffile.seek(0);
			raffile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
