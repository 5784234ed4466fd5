/*
 * Formats and parses dates with a pattern given on each call. Null in gives null out, and text
 * that does not parse raises BicenterException naming both the text and the pattern.
 */
package com.dc.bicenter.util;

import com.dc.bicenter.core.BicenterException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String convertDate(Date date, String pattern) {
		if (date == null)
			return null;
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date convertDate(String date, String pattern) {
		if (date == null)
			return null;
		try {
			return new SimpleDateFormat(pattern).parse(date);
		} catch (ParseException e) {
			throw new BicenterException(String.format("日期%s不符合格式%s", date, pattern), e);
		}
	}
}
