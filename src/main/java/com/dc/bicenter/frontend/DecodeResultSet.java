/*
 * Wraps a JDBC ResultSet in a dynamic proxy whose handler forwards every call to the real result
 * set and re-decodes text. Strings returned by getString, getNString or getObject are turned back
 * into bytes with the given charset and decoded as GBK. Callers get the proxy only through wrap.
 */
package com.dc.bicenter.frontend;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 对查询结果中的字符串重新解码。
 * 
 * 字符集为 US7ASCII 的数据库中存放的是 GBK 编码的字节，驱动按单字节字符集（如 ISO-8859-1）
 * 转成了字符串：按该字符集还原成字节后，再以 GBK 解码。
 */
public class DecodeResultSet implements InvocationHandler {

	private static final String TARGET_CHARSET = "GBK";

	private final ResultSet target;
	private final String charset;

	private DecodeResultSet(ResultSet target, String charset) {
		this.target = target;
		this.charset = charset;
	}

	public static ResultSet wrap(ResultSet resultSet, String charset) {
		if (resultSet == null)
			return null;
		return (ResultSet) Proxy.newProxyInstance(DecodeResultSet.class.getClassLoader(),
				new Class<?>[] { ResultSet.class }, new DecodeResultSet(resultSet, charset));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object value;
		try {
			// Every call, including close and navigation, goes to the wrapped result set first.
			value = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the driver's own exception, so callers see a SQLException rather than the
			// reflection wrapper.
			throw e.getTargetException();
		}
		String name = method.getName();
		// Only string values from these three getters are re-decoded; other getters and non-string
		// objects pass through unchanged.
		if (value instanceof String
				&& ("getString".equals(name) || "getNString".equals(name) || "getObject".equals(name))) {
			return decode((String) value);
		}
		return value;
	}

	private String decode(String value) throws SQLException {
		try {
			return new String(value.getBytes(charset), TARGET_CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new SQLException("不支持的字符集：" + charset, e);
		}
	}
}
