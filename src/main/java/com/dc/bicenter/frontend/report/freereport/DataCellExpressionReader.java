/*
 * Collects the expressions held by a report cell into a new list, never returning null.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.MultiDataCell;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取单元格中的表达式。
 */
public class DataCellExpressionReader {

	/** 单元格值为表达式时返回它；MultiDataCell 返回其值列表中的表达式；没有时返回空列表 */
	public static List<Expression> read(DataCell cell) {
		List<Expression> result = new ArrayList<Expression>();
		if (cell == null)
			return result;
		// A MultiDataCell holds a list of values; non-expression items in it are skipped, and a
		// non-list value yields an empty list.
		if (cell instanceof MultiDataCell) {
			Object values = cell.getValue();
			if (values instanceof List) {
				for (Object item : (List<?>) values) {
					if (item instanceof Expression)
						result.add((Expression) item);
				}
			}
		} else if (cell.getValue() instanceof Expression) {
			result.add((Expression) cell.getValue());
		}
		return result;
	}
}
