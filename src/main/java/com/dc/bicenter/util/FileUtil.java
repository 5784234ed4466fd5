/*
 * Strips file extensions and writes byte arrays to files, creating missing parent folders first
 * and wrapping write failures in BicenterException.
 */
package com.dc.bicenter.util;

import com.dc.bicenter.core.BicenterException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {
	/**
	 * 去掉文件扩展名
	 */
	public static String trunkExtName(String path) {
		int dot = path.lastIndexOf('.');
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		// The dot counts only when it follows the last '/' or '\\', so "a/b.txt" gives "a/b" but
		// "v1.0/readme" stays whole.
		return dot > sep ? path.substring(0, dot) : path;
	}

	public static void writeToFile(String path, byte[] bytes) {
		File f = new File(path);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		OutputStream os = null;
		try {
			os = new FileOutputStream(f);
			os.write(bytes);
		} catch (IOException e) {
			throw new BicenterException("写文件" + path + "出错！", e);
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
