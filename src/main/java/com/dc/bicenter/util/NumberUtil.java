/*
 * Tests, parses and formats values that may be Number instances or strings with thousands
 * separators. String input is trimmed and its commas are removed before parsing, so "1,234.5" is
 * read as 1234.5.
 */
package com.dc.bicenter.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class NumberUtil {

	/**
	 * 是否为数值：Number或可解析为数值的字符串
	 */
	public static boolean isNumber(Object o) {
		if (o instanceof Number)
			return true;
		if (!(o instanceof String))
			return false;
		String s = ((String) o).trim();
		if (s.length() == 0)
			return false;
		try {
			// BigDecimal rejects "NaN" and "Infinity", so such strings are not numbers here, even
			// though parseNumber accepts them.
			new BigDecimal(s.replace(",", ""));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static Double parseNumber(Object o) {
		if (o == null)
			return null;
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		return Double.valueOf(o.toString().trim().replace(",", ""));
	}

	public static BigDecimal parseBigDecimal(Object o) {
		if (o == null)
			return null;
		if (o instanceof BigDecimal)
			return (BigDecimal) o;
		if (o instanceof Double || o instanceof Float)
			return BigDecimal.valueOf(((Number) o).doubleValue());
		if (o instanceof Number)
			return BigDecimal.valueOf(((Number) o).longValue());
		return new BigDecimal(o.toString().trim().replace(",", ""));
	}

	public static boolean isNaN(Object o) {
		return (o instanceof Double && ((Double) o).isNaN()) || (o instanceof Float && ((Float) o).isNaN());
	}

	public static boolean isInfinite(Object o) {
		return (o instanceof Double && ((Double) o).isInfinite()) || (o instanceof Float && ((Float) o).isInfinite());
	}

	public static String format(Object value, String pattern) {
		// A null value reaches DecimalFormat as null, which it refuses with
		// IllegalArgumentException.
		Object num = value instanceof Number ? value : parseBigDecimal(value);
		return new DecimalFormat(pattern).format(num);
	}
}
