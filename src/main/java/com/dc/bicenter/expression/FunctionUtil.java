/*
 * Holds the static functions that expressions call by name; Functions resolves them through
 * reflection. The lower-case helpers handle conditions, blanks, date periods and date offsets,
 * while the upper-case ones follow Excel and flatten collection or array arguments into BigDecimal
 * lists through numbers and collect. Numeric, boolean and date conversion goes through Values.
 */
package com.dc.bicenter.expression;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表达式中可以直接调用的函数（与 freereport.DomainFunctions 一起按名称、参数查找）。
 * 大写的是 Excel 风格的函数，区间参数（A1:B3）以 List 传入。
 */
public class FunctionUtil {

	/**
	 * One offset term: an optional sign, digits and an optional unit, with spaces allowed between
	 * them; calcDate applies it repeatedly from the current position.
	 */
	private static final Pattern DATE_OFFSET = Pattern.compile("([+-]?)\\s*(\\d+)\\s*([dwmqy日天周月季年]?)");

	/**
	 * 条件取值：cond 为真取 trueValue，否则取 falseValue。
	 * cond 可以是布尔值、"true"/"false" 或数值（非 0 为真）。
	 */
	public static Object iif(Object cond, Object trueValue, Object falseValue) throws IllegalExpressionException {
		// A null from Values.toBoolean means the condition could not be read as a boolean; that
		// throws the checked exception instead of choosing a branch.
		Boolean b = Values.toBoolean(cond);
		if (b == null)
			throw new IllegalExpressionException(String.format("iif 的条件必须是布尔值：%s", Values.display(cond)));
		return b.booleanValue() ? trueValue : falseValue;
	}

	/** null、空白字符串、空集合为空 */
	public static boolean isBlank(Object value) {
		return Values.isBlank(value);
	}

	/**
	 * 期间字符串的第一天，按 format 输出。期间可以是：
	 * 年 yyyy；季度/半年 yyyyQ（1-4 为季度，5 上半年，6 下半年）；月 yyyyMM；旬 yyyyMMX（1 上旬，2 中旬，3 下旬）；日 yyyyMMdd，
	 * 也可以是 yyyy-MM-dd 等日期字符串。
	 */
	public static String dcFirstDay(String period, String format) {
		if (period == null)
			throw new IllegalArgumentException("期间为空");
		String s = period.trim();
		Calendar cal = Calendar.getInstance();
		// clear resets all fields, so the result carries no time of day from the current moment.
		cal.clear();
		if (s.matches("\\d{4,8}")) {
			int year = Integer.parseInt(s.substring(0, 4));
			int month = 0;
			int day = 1;
			// Examples: 20243 gives July 1 (month index 6), 20245 January 1, 202403 March 1, and
			// 2024032 March 11; with the default format, 20243 prints as 20240701.
			switch (s.length()) {
			case 4:
				break;
			case 5: {
				int q = s.charAt(4) - '0';
				if (q >= 1 && q <= 4)
					month = (q - 1) * 3;
				else if (q == 5)
					month = 0;
				else if (q == 6)
					month = 6;
				else
					throw new IllegalArgumentException("无法识别的期间：" + period);
				break;
			}
			case 6:
				month = Integer.parseInt(s.substring(4, 6)) - 1;
				break;
			case 7: {
				month = Integer.parseInt(s.substring(4, 6)) - 1;
				int x = s.charAt(6) - '0';
				if (x < 1 || x > 3)
					throw new IllegalArgumentException("无法识别的期间：" + period);
				day = (x - 1) * 10 + 1;
				break;
			}
			default:
				month = Integer.parseInt(s.substring(4, 6)) - 1;
				day = Integer.parseInt(s.substring(6, 8));
			}
			// Also rejects month 00 or a month above 12 from the six, seven and eight digit forms.
			if (month < 0 || month > 11)
				throw new IllegalArgumentException("无法识别的期间：" + period);
			cal.set(year, month, day);
		} else {
			// Other text, such as 2024-03-15, is read by Values.toDate and keeps any time of day
			// it carries.
			Date d = Values.toDate(s);
			if (d == null)
				throw new IllegalArgumentException("无法识别的期间：" + period);
			cal.setTime(d);
		}
		return new SimpleDateFormat(format == null ? "yyyyMMdd" : format).format(cal.getTime());
	}

	/**
	 * 日期推算，rundate(x) 转换为 calcDate(var.rundate, "x")。
	 * offset 由若干项组成，每项为带符号的整数加单位：d/日/天（默认）、w/周、m/月、q/季、y/年，如 "-1"、"-1m"、"+1y-1d"。
	 */
	public static Date calcDate(Object date, String offset) {
		Date d = Values.toDate(date);
		if (d == null)
			throw new IllegalArgumentException("calcDate 的第一个参数不是日期：" + Values.display(date));
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Lower-casing lets unit letters be upper case; a null or blank offset leaves the date
		// unchanged.
		String s = offset == null ? "" : offset.trim().toLowerCase();
		Matcher m = DATE_OFFSET.matcher(s);
		int pos = 0;
		while (pos < s.length()) {
			// Each term must match exactly at pos and consume something, so stray text throws.
			// Example: +1y-1d on 2024-03-01 first adds a year to 2025-03-01, then subtracts a day
			// to 2025-02-28.
			if (!m.find(pos) || m.start() != pos || m.end() == pos)
				throw new IllegalArgumentException("无法识别的日期偏移：" + offset);
			int n = Integer.parseInt(m.group(2));
			if ("-".equals(m.group(1)))
				n = -n;
			String unit = m.group(3);
			// No unit means days; weeks are added as seven days and quarters as three months.
			if (unit.equals("w") || unit.equals("周"))
				cal.add(Calendar.DAY_OF_MONTH, n * 7);
			else if (unit.equals("m") || unit.equals("月"))
				cal.add(Calendar.MONTH, n);
			else if (unit.equals("q") || unit.equals("季"))
				cal.add(Calendar.MONTH, n * 3);
			else if (unit.equals("y") || unit.equals("年"))
				cal.add(Calendar.YEAR, n);
			else
				cal.add(Calendar.DAY_OF_MONTH, n);
			pos = m.end();
			// Skips spaces between terms so the next match starts on a sign or digit.
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
		}
		return cal.getTime();
	}

	/** 按格式把字符串转为日期（format 为空时自动识别 yyyyMMdd、yyyy-MM-dd 等）；表达式中日期常量的写法 */
	public static Date toDate(Object value, String format) {
		if (value instanceof Date)
			return (Date) value;
		if (value == null)
			return null;
		String s = value.toString().trim();
		// A null or empty format uses the recognition in Values.toDate; a value that cannot be
		// read throws instead of returning null.
		Date d = format == null || format.length() == 0 ? Values.toDate(s) : Values.parseDate(s, format);
		if (d == null)
			throw new IllegalArgumentException(String.format("无法按 %s 把 %s 转为日期", format, s));
		return d;
	}

	// ---------------- Excel 风格的函数 ----------------

	/** 求和：忽略空值和非数值文本 */
	public static BigDecimal SUM(Object... values) {
		BigDecimal sum = BigDecimal.ZERO;
		for (BigDecimal n : numbers(values))
			sum = sum.add(n);
		return sum;
	}

	/** 平均值 */
	public static BigDecimal AVERAGE(Object... values) {
		List<BigDecimal> list = numbers(values);
		// No numbers means division by zero. Example: 1, 2 and a non-numeric text give a sum of 3
		// over 2 numbers, so 1.5.
		if (list.isEmpty())
			throw new ArithmeticException(Values.DIVIDE_BY_ZERO);
		// SUM(list) receives the list as one vararg, which collect flattens; DECIMAL128 keeps 34
		// significant digits for quotients such as 1/3.
		return Values.normalize(SUM(list).divide(BigDecimal.valueOf(list.size()), MathContext.DECIMAL128));
	}

	/** 数值的个数 */
	public static int COUNT(Object... values) {
		// Counts only values that Values.toNumber converts.
		return numbers(values).size();
	}

	/** 最大值，没有数值时为 0 */
	public static BigDecimal MAX(Object... values) {
		BigDecimal max = null;
		for (BigDecimal n : numbers(values)) {
			// The strict comparison keeps the first of equal values; MIN below works the same way.
			if (max == null || n.compareTo(max) > 0)
				max = n;
		}
		return max == null ? BigDecimal.ZERO : max;
	}

	/** 最小值，没有数值时为 0 */
	public static BigDecimal MIN(Object... values) {
		BigDecimal min = null;
		for (BigDecimal n : numbers(values)) {
			if (min == null || n.compareTo(min) < 0)
				min = n;
		}
		return min == null ? BigDecimal.ZERO : min;
	}

	/** 四舍五入到 digits 位小数（可为负数） */
	public static BigDecimal ROUND(Object value, int digits) {
		BigDecimal n = requireNumber(value, "ROUND");
		// Negative digits round left of the point: 1250 with -2 gives 1.3E+3 at scale -2, which is
		// reset to scale 0 as 1300. A blank value rounds as 0 through requireNumber.
		BigDecimal r = n.setScale(digits, RoundingMode.HALF_UP);
		return r.scale() < 0 ? r.setScale(0) : r;
	}

	/** 绝对值 */
	public static BigDecimal ABS(Object value) {
		return requireNumber(value, "ABS").abs();
	}

	/** Excel 的 IF（表达式中只计算选中的分支） */
	public static Object IF(Object cond, Object trueValue, Object falseValue) throws IllegalExpressionException {
		return iif(cond, trueValue, falseValue);
	}

	private static BigDecimal requireNumber(Object value, String func) {
		// A blank value counts as 0, while non-numeric text throws, unlike SUM, which drops it.
		if (Values.isBlank(value))
			return BigDecimal.ZERO;
		BigDecimal n = Values.toNumber(value);
		if (n == null)
			throw new IllegalArgumentException(String.format("%s 的参数不是数值：%s", func, Values.display(value)));
		return n;
	}

	/** 展开区间（List、数组），取其中的数值 */
	private static List<BigDecimal> numbers(Object values) {
		List<BigDecimal> list = new ArrayList<BigDecimal>();
		collect(values, list);
		return list;
	}

	private static void collect(Object v, List<BigDecimal> list) {
		// Recursion flattens nested lists and arrays; elements for which Values.toNumber returns
		// null are skipped.
		if (v instanceof Collection) {
			for (Object o : (Collection<?>) v)
				collect(o, list);
		} else if (v instanceof Object[]) {
			for (Object o : (Object[]) v)
				collect(o, list);
		} else {
			BigDecimal n = Values.toNumber(v);
			if (n != null)
				list.add(n);
		}
	}
}
