/*
 * Static conversion, comparison and arithmetic helpers for loosely typed expression values.
 * Arithmetic reads operands through operand, which counts null and blank strings as zero, then
 * falls back to date arithmetic or, in add only, text concatenation. Failures throw
 * IllegalArgumentException or ArithmeticException. equal and compare try numbers before dates and
 * text, so "10" and 10 are treated alike.
 */
package com.dc.bicenter.expression;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 运算用的取值、比较与算术规则。
 * 数值运算一律用 BigDecimal；数值型字符串按数值参与运算和比较。
 */
final class Values {
	static final String DIVIDE_BY_ZERO = "除数为零";

	/**
	 * Accepts an optional sign and forms such as 12, 12., .5 and 12.50, but no exponent, inner
	 * spaces or thousands separators.
	 */
	private static final Pattern NUMERIC = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
	private static final String[] DATE_FORMATS = { "yyyyMMdd", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMddHHmmss",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm" };
	static final String LITERAL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private Values() {
	}

	/** 转为 BigDecimal；不是数值（或数值型字符串）时返回 null */
	static BigDecimal toNumber(Object v) {
		if (v == null)
			return null;
		if (v instanceof BigDecimal)
			return (BigDecimal) v;
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
			return BigDecimal.valueOf(((Number) v).longValue());
		if (v instanceof BigInteger)
			return new BigDecimal((BigInteger) v);
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return null;
			// Float goes through its shortest decimal string, so 0.1f gives 0.1 rather than its
			// binary expansion.
			return v instanceof Float ? new BigDecimal(v.toString()) : BigDecimal.valueOf(d);
		}
		if (v instanceof Number) {
			try {
				return new BigDecimal(v.toString());
			} catch (NumberFormatException e) {
				double d = ((Number) v).doubleValue();
				return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
			}
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			if (s.length() > 0 && NUMERIC.matcher(s).matches())
				return new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
		}
		return null;
	}

	static boolean isBlank(Object v) {
		if (v == null)
			return true;
		if (v instanceof CharSequence)
			return v.toString().trim().length() == 0;
		if (v instanceof Collection)
			return ((Collection<?>) v).isEmpty();
		if (v instanceof Object[])
			return ((Object[]) v).length == 0;
		return false;
	}

	/** 算术运算的操作数：空值、空串按 0 计 */
	private static BigDecimal operand(Object v) {
		if (v == null || v instanceof String && ((String) v).trim().length() == 0)
			return BigDecimal.ZERO;
		return toNumber(v);
	}

	/**
	 * Numbers are true when non-zero, but a numeric string such as "1" returns null, because
	 * strings match only true or false in any case.
	 */
	static Boolean toBoolean(Object v) {
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof String) {
			String s = ((String) v).trim();
			if ("true".equalsIgnoreCase(s))
				return Boolean.TRUE;
			if ("false".equalsIgnoreCase(s))
				return Boolean.FALSE;
			return null;
		}
		if (v instanceof Number) {
			BigDecimal n = toNumber(v);
			return n == null ? null : Boolean.valueOf(n.signum() != 0);
		}
		return null;
	}

	static boolean requireBoolean(Object v, String where) {
		Boolean b = toBoolean(v);
		if (b == null)
			throw new IllegalArgumentException(String.format("%s 的操作数必须是布尔值：%s", where, display(v)));
		return b.booleanValue();
	}

	static Date toDate(Object v) {
		if (v instanceof Date)
			return (Date) v;
		if (v instanceof String) {
			String s = ((String) v).trim();
			for (String f : DATE_FORMATS) {
				// Only patterns whose length matches the trimmed input are tried. A 10-character
				// input tries yyyy-MM-dd and yyyy/MM/dd, while an 8-character one tries only
				// yyyyMMdd; strict parsing then rejects out-of-range fields and trailing text.
				if (f.replace("'", "").length() != s.length())
					continue;
				Date d = parseDate(s, f);
				if (d != null)
					return d;
			}
		}
		return null;
	}

	static Date parseDate(String s, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = sdf.parse(s, pos);
		return d != null && pos.getIndex() == s.length() ? d : null;
	}

	/** 拼接、显示用的文本 */
	static String toText(Object v) {
		if (v == null)
			return "";
		if (v instanceof BigDecimal)
			return ((BigDecimal) v).toPlainString();
		// Double and Float are normalized, so 3.0 prints as 3 and 1.0E10 as 10000000000. A
		// BigDecimal keeps its scale, so 2.50 stays 2.50.
		if (v instanceof Double || v instanceof Float) {
			BigDecimal n = toNumber(v);
			return n == null ? v.toString() : normalize(n).toPlainString();
		}
		if (v instanceof Date)
			return new SimpleDateFormat("yyyyMMdd").format((Date) v);
		// Elements are joined with commas recursively, so [1, null, "a"] gives 1,,a.
		if (v instanceof List) {
			StringBuilder sb = new StringBuilder();
			for (Object o : (List<?>) v) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append(toText(o));
			}
			return sb.toString();
		}
		return v.toString();
	}

	static String display(Object v) {
		return v instanceof String ? "\"" + v + "\"" : String.valueOf(v);
	}

	/** 去掉多余的尾零，且不用科学计数法 */
	static BigDecimal normalize(BigDecimal n) {
		BigDecimal r = n.stripTrailingZeros();
		// stripTrailingZeros turns 1200 into 1.2E+3 with scale -2, and resetting the scale to 0
		// prints 1200 again.
		return r.scale() < 0 ? r.setScale(0) : r;
	}

	static boolean equal(Object a, Object b) {
		if (a == null || b == null) {
			Object other = a == null ? b : a;
			// null equals only null or the empty string, so null == "" is true but null == " " is
			// false.
			return other == null || other instanceof String && ((String) other).length() == 0;
		}
		// Two strings compare exactly, so "1" and "1.0" differ, while 1 and "1.0" are equal
		// through the numeric check below.
		if (a instanceof String && b instanceof String)
			return a.equals(b);
		// Booleans match only when both sides convert, so true equals 1, while true against "yes"
		// falls through to comparing text.
		if (a instanceof Boolean || b instanceof Boolean) {
			Boolean x = toBoolean(a);
			Boolean y = toBoolean(b);
			if (x != null && y != null)
				return x.equals(y);
		}
		BigDecimal na = toNumber(a);
		BigDecimal nb = toNumber(b);
		if (na != null && nb != null)
			return na.compareTo(nb) == 0;
		if (a instanceof Date || b instanceof Date) {
			Date da = toDate(a);
			Date db = toDate(b);
			if (da != null && db != null)
				return da.getTime() == db.getTime();
		}
		return a.equals(b) || toText(a).equals(toText(b));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		// null sorts first and ties only with null; unlike equal, the empty string is not treated
		// as null.
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		BigDecimal na = toNumber(a);
		BigDecimal nb = toNumber(b);
		if (na != null && nb != null)
			return na.compareTo(nb);
		if (a instanceof Date || b instanceof Date) {
			Date da = toDate(a);
			Date db = toDate(b);
			if (da != null && db != null)
				return da.compareTo(db);
		}
		if (a instanceof Boolean && b instanceof Boolean)
			return ((Boolean) a).compareTo((Boolean) b);
		// Other mixed types order by their text, so 5 sorts before "abc" because '5' precedes 'a'.
		if (a.getClass() == b.getClass() && a instanceof Comparable)
			return ((Comparable) a).compareTo(b);
		return toText(a).compareTo(toText(b));
	}

	static Object add(Object a, Object b) {
		BigDecimal na = operand(a);
		BigDecimal nb = operand(b);
		// Blank operands count as 0 unless both are blank, so 3 + "" is 3 but "" + null is "". A
		// Date plus a number adds days, and any other non-numeric pair concatenates, so "a" + 1 is
		// a1.
		if (na != null && nb != null && !(isBlank(a) && isBlank(b)))
			return na.add(nb);
		if (a instanceof Date && nb != null)
			return addDays((Date) a, nb);
		if (b instanceof Date && na != null)
			return addDays((Date) b, na);
		return toText(a) + toText(b);
	}

	static Object subtract(Object a, Object b) {
		BigDecimal na = operand(a);
		BigDecimal nb = operand(b);
		if (na != null && nb != null)
			return na.subtract(nb);
		if (a instanceof Date && nb != null)
			return addDays((Date) a, nb.negate());
		if (a instanceof Date && b instanceof Date) {
			// Dates subtract to a day count with 16 significant digits, so two times 36 hours
			// apart give 1.5.
			BigDecimal diff = BigDecimal.valueOf(((Date) a).getTime() - ((Date) b).getTime());
			return normalize(diff.divide(BigDecimal.valueOf(86400000L), MathContext.DECIMAL64));
		}
		throw cannot("-", a, b);
	}

	static Object multiply(Object a, Object b) {
		BigDecimal na = operand(a);
		BigDecimal nb = operand(b);
		if (na == null || nb == null)
			throw cannot("*", a, b);
		return na.multiply(nb);
	}

	static Object divide(Object a, Object b) {
		BigDecimal na = operand(a);
		BigDecimal nb = operand(b);
		if (na == null || nb == null)
			throw cannot("/", a, b);
		if (nb.signum() == 0)
			throw new ArithmeticException(DIVIDE_BY_ZERO);
		// Uses 34 significant digits, so 10 / 4 is 2.5 and 1 / 3 has 34 threes. A null divisor
		// counts as 0 and raises the divide-by-zero error.
		return normalize(na.divide(nb, MathContext.DECIMAL128));
	}

	static Object power(Object a, Object b) {
		BigDecimal na = operand(a);
		BigDecimal nb = operand(b);
		if (na == null || nb == null)
			throw cannot("^", a, b);
		// Whole exponents up to 9999 in magnitude, such as 3.00, use exact pow, and negative ones
		// use 1 divided by the power, so 2 ^ -2 is 0.25. Larger or non-int exponents, which become
		// MAX_VALUE, and fractional ones use double Math.pow, so 4 ^ 0.5 is 2.
		if (nb.signum() == 0 || nb.stripTrailingZeros().scale() <= 0) {
			int n;
			try {
				n = nb.intValueExact();
			} catch (ArithmeticException e) {
				n = Integer.MAX_VALUE;
			}
			if (Math.abs(n) <= 9999) {
				if (n < 0 && na.signum() == 0)
					throw new ArithmeticException(DIVIDE_BY_ZERO);
				return n >= 0 ? na.pow(n) : normalize(BigDecimal.ONE.divide(na.pow(-n), MathContext.DECIMAL128));
			}
		}
		double d = Math.pow(na.doubleValue(), nb.doubleValue());
		// A NaN or infinite result, such as (-8) ^ 0.5 or 10 ^ 99999, throws.
		if (Double.isNaN(d) || Double.isInfinite(d))
			throw new ArithmeticException(String.format("乘方运算 %s ^ %s 无结果", na.toPlainString(), nb.toPlainString()));
		return normalize(BigDecimal.valueOf(d));
	}

	static Object negate(Object a) {
		BigDecimal na = operand(a);
		if (na == null)
			throw new IllegalArgumentException(String.format("不能对 %s 取负值", display(a)));
		return na.negate();
	}

	private static Date addDays(Date d, BigDecimal days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Whole days go through Calendar so the local clock time is kept, and the fraction is
		// added as milliseconds. intValue truncates toward zero, so -1.5 is -1 day minus 43200000
		// ms.
		int whole = days.intValue();
		cal.add(Calendar.DAY_OF_MONTH, whole);
		long millis = days.subtract(BigDecimal.valueOf(whole)).multiply(BigDecimal.valueOf(86400000L)).longValue();
		return new Date(cal.getTimeInMillis() + millis);
	}

	private static IllegalArgumentException cannot(String op, Object a, Object b) {
		return new IllegalArgumentException(String.format("不能计算 %s %s %s：操作数不是数值", display(a), op, display(b)));
	}
}
