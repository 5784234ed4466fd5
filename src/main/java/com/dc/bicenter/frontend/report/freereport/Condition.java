/*
 * Parses comma-separated "left op right" text into Condition objects and evaluates each one as a
 * string, list-membership or numeric comparison. parseConditions yields one Condition per
 * comma-separated item, and isTrue evaluates a single condition.
 */
package com.dc.bicenter.frontend.report.freereport;

public class Condition {
	private String left, right, op;

	/**
	 * Two-character operators come before their one-character prefixes, so "a>=5" splits into "a"
	 * and "5" with operator ">=" rather than ">".
	 */
	private static final String OP_PATTERN = "==|[!]=|!@|>=|<=|=|@|[>]|[<]";

	public static Condition[] parseConditions(String cons) {
		String[] items = cons.split(",");
		Condition[] conditions = new Condition[items.length];
		int i = 0;
		for (String item : items) {
			conditions[i++] = parseCondition(item);
		}

		return conditions;
	}

	/**
	 * Text without an operator gives a right side of "". The operator is the first match that
	 * StringUtil.grep extracts.
	 */
	private static Condition parseCondition(String cond) {
		String[] pair = cond.split(OP_PATTERN);
		if (pair.length <= 0) {
			return null;
		}

		String right = "";
		String left = pair[0].trim();
		if (pair.length >= 2) {
			right = pair[1].trim();
		}

		return new Condition(left, com.dc.bicenter.frontend.report.freereport.StringUtil.grep(cond, OP_PATTERN), right);
	}

	public Condition() {

	}

	public Condition(String fieldName, String operator, String compareVal) {
		left = fieldName;
		right = compareVal;
		op = operator;
	}

	public String getLeft() {
		return left;
	}

	public void setLeft(String field) {
		this.left = field;
	}

	public String getRight() {
		return right;
	}

	public void setRight(String compareVal) {
		this.right = compareVal;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String operator) {
		this.op = operator;
	}

	/**
	 * Equality and both membership tests ignore case. "@" splits the right side only on ASCII
	 * commas, while "!@" also splits on full-width commas. An unknown or null operator yields
	 * false.
	 */
	public boolean isTrue() {
		if ("=".equalsIgnoreCase(op) || "==".equalsIgnoreCase(op)) {
			return left.equalsIgnoreCase(right);
		} else if ("!=".equalsIgnoreCase(op)) {
			return !left.equalsIgnoreCase(right);
		} else if ("@".equalsIgnoreCase(op)) {
			String[] segments = right.split(",");
			for (String segment : segments) {
				if (segment.equalsIgnoreCase(left)) {
					return true;
				}
			}

			return false;
		} else if ("!@".equals(op)) {
			String[] segments = right.split("[,，]");
			for (String segment : segments) {
				if (segment.equalsIgnoreCase(left)) {
					return false;
				}
			}
			return true;
		} else if (">".equals(op)) {
			return compare() > 0;
		} else if ("<".equals(op)) {
			return compare() < 0;
		} else if (">=".equals(op)) {
			return compare() >= 0;
		} else if ("<=".equals(op)) {
			return compare() <= 0;
		}

		return false;
	}

	/**
	 * Numeric when both sides parse as doubles, so "10" > "9" holds even though it fails as text.
	 * Otherwise the comparison is lexicographic, ignoring case.
	 */
	private int compare() {
		try {
			return Double.compare(Double.parseDouble(left), Double.parseDouble(right));
		} catch (NumberFormatException e) {
			return left.compareToIgnoreCase(right);
		}
	}
}
