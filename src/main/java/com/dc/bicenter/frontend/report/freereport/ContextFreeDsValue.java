/*
 * Evaluates set-field definitions against a query's current row. The two-argument isMatch checks
 * that the definition names this query, ignoring case; the three-argument isMatch also tests every
 * condition against the current row; calValue then reads the value field. Comparison tolerates
 * numeric formatting and letter case.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.Expression.ContextFreeDatasetDefine;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * 集合字段 结果集名!(字段1=值1,字段2=值2)取值字段 的取值：
 * 在名为“结果集名”的查询结果中找满足全部条件的记录，取其取值字段的值。
 */
public class ContextFreeDsValue {

	/** 定义是否针对此查询 */
	public static boolean isMatch(ContextFreeDatasetDefine def, String queryName) {
		return def != null && queryName != null && queryName.equalsIgnoreCase(def.getResultSetName());
	}

	/** 当前记录是否满足定义中的全部条件 */
	public static boolean isMatch(ContextFreeDatasetDefine def, String queryName, ResultSet rs) throws SQLException {
		if (!isMatch(def, queryName))
			return false;
		try {
			for (Map.Entry<String, Object> cond : def.getConditions()) {
				// All conditions must hold; an empty condition list matches any row of the named
				// query.
				if (!sameValue(rs.getObject(cond.getKey()), cond.getValue()))
					return false;
			}
		} catch (Exception e) {
			// Any failure, such as an unknown column name, is reported as an error in the
			// definition.
			throw new BicenterException(String.format("%s 定义有错！详细信息：<br/> %s", def, e.getMessage()), e);
		}
		return true;
	}

	/** 取当前记录中取值字段的值 */
	public static Object calValue(ContextFreeDatasetDefine def, String queryName, ResultSet rs) throws SQLException {
		try {
			return CellValueSetter.getFieldValue(rs, def.getValueField());
		} catch (Exception e) {
			throw new BicenterException(String.format("从查询 %s 中取字段  %s 的值时出错！", queryName, def.getValueField()), e);
		}
	}

	/** 字段值与期望值比较：期望值 null 或 "null" 匹配空值；都是数值时按数值比较，否则按文本（忽略大小写） */
	private static boolean sameValue(Object actual, Object expected) {
		// Example: an expected value of " NULL " matches only a SQL null, never the text NULL.
		if (expected == null || "null".equalsIgnoreCase(expected.toString().trim()))
			return actual == null;
		if (actual == null)
			return false;
		BigDecimal a = number(actual);
		BigDecimal b = number(expected);
		// Example: 1.50 and "1.5" compare equal as numbers; "abc" and "ABC" compare equal as text.
		if (a != null && b != null)
			return a.compareTo(b) == 0;
		return actual.toString().trim().equalsIgnoreCase(expected.toString().trim());
	}

	private static BigDecimal number(Object o) {
		String s = o.toString().trim();
		// Only numbers and strings shaped like decimal literals are parsed; a leading plus sign is
		// stripped before BigDecimal sees it.
		if (!(o instanceof Number || o instanceof String) || !s.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?"))
			return null;
		try {
			return new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
