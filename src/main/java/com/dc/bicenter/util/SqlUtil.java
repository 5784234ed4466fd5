/*
 * Flags a string that holds a quote, a semicolon, an SQL comment marker or one of the listed
 * keywords as a whole word, in any case; "selected" passes, while "O'Brien" is flagged.
 */
package com.dc.bicenter.util;

import java.util.regex.Pattern;

public class SqlUtil {
	private static final Pattern INJECT_PATTERN = Pattern.compile(
			"('|;|--|/\\*|\\*/|\\b(select|insert|update|delete|drop|truncate|alter|create|exec|execute|union|grant)\\b)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * 参数值是否有SQL注入风险
	 */
	public static boolean hasInjectRisk(String value) {
		return value != null && INJECT_PATTERN.matcher(value).find();
	}
}
