/*
 * Supplies plugin objects by class name and builds a new instance on every call.
 */
package com.dc.bicenter.util;

/**
 * 取插件对象（认证、用户信息、权限控制的实现类）
 */
public class ObjectFactory {
	public static Object getObject(String className) {
		return ObjectBuilder.createObject(className);
	}
}
