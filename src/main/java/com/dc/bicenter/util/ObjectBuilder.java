/*
 * Instantiates a class by name through its no-argument constructor; failures in lookup, access or
 * the constructor all surface as BicenterException.
 */
package com.dc.bicenter.util;

import com.dc.bicenter.core.BicenterException;

public class ObjectBuilder {
	/**
	 * 以无参构造函数创建类的实例
	 */
	public static Object createObject(String className) {
		try {
			return Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new BicenterException("创建对象" + className + "出错！", e);
		}
	}
}
