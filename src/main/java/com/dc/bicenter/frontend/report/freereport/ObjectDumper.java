/*
 * Converts objects to and from Java's built-in serialization format: dump writes an object into an
 * in-memory byte array, and load rebuilds one from any input stream carrying such bytes. Both wrap
 * any failure in BicenterException and close their streams in finally blocks, where errors on
 * close are only printed.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectDumper {
	
	/**
	 * 将一个Object对象序列化成二进制byte数组
	 * 
	 * @param object
	 *            待序列化的对象
	 * @return 序列化后的对象二进制byte数组
	 */
	public static byte[] dump(Object object) {
		byte[] dumpedBytes = null;
		ByteArrayOutputStream byteAOut = new ByteArrayOutputStream();
		ObjectOutputStream objectOut = null;
		try {
			objectOut = new ObjectOutputStream(byteAOut);
			objectOut.writeObject(object);
			// Flushing the object stream before toByteArray moves its buffered data into byteAOut;
			// otherwise the array could miss the tail of the serialized object.
			objectOut.flush();
			byteAOut.flush();
			dumpedBytes = byteAOut.toByteArray();
		} catch (Exception ex) {
			throw new BicenterException("序列化对象出错！", ex);
		} finally {
			try {
				byteAOut.close();
				if (objectOut != null)
					objectOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dumpedBytes;
	}
	
	/**
	 * 从序列化的字节流中还原对象
	 * 
	 * @param in
	 *            字节流输入流对象
	 * @return 解析后的对象
	 */
	public static Object load(InputStream in) {
		Object object = null;
		ObjectInputStream oin = null;
		try {
			oin = new ObjectInputStream(in);
			object = oin.readObject();
		} catch (Exception ex) {
			throw new BicenterException("序列化对象出错！", ex);
		} finally {
			if (oin != null) {
				try {
					oin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return object;
	}
}
