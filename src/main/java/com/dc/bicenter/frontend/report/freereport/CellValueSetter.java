/*
 * Fills report cells by evaluating Expression values against the current row of the result set
 * held by a RowsetContext, together with request parameters, system variables and dictionary
 * entries. setValue handles either a single value or each item of a MultiDataCell list, and passes
 * every Expression to evaluateExpression. evaluateExpression binds each unset Variable according
 * to its type and then asks the expression for its value. An item that is not ready or that fails
 * keeps its unevaluated Expression. Afterwards the cell's "href" property, if it has one, is
 * rewritten through ExpressionString with the same context and parameters.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.NotReadyException;
import com.dc.bicenter.expression.Variable;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.MultiDataCell;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CellValueSetter {
	/**
	 * 不带条件表达式字段：“BBBBB!AAAAA”
	 */
	public static final String NoConditionPattern = "[^,，?=&  ]*![^,，?=&  ]+";
	/**
	 * Matches a "${...}" block in which "}" may appear escaped as "\}" and double-quoted runs may
	 * appear inside the braces.
	 */
	public static final String BoundPattern = "[$][{](([^}\"\\\\]|([\\\\][}]))*([\"]([^\"]|[\\\\][\"])*[\"])*)*[}]";

	/**
	 * Returns true at the first Expression found, either among the items of a MultiDataCell, whose
	 * value must be a List, or as the value of any other cell.
	 */
	public static boolean isContainExpr(DataCell cell) {
		if (cell instanceof MultiDataCell) {
			MultiDataCell mdc = (MultiDataCell) cell;
			List valueArray = new ArrayList();
			for (Object item : (List) mdc.getValue()) {
				if (item instanceof Expression) {
					return true;
				}
			}
		} else {
			Object value = cell.getValue();
			if (value instanceof Expression) {
				return true;
			}
		}
		return false;
	}

	public static void setValue(DataCell cell, String dsName,
			RowsetContext rowsetCntx, ParametersHolder params)
			throws SQLException {
		if (cell instanceof MultiDataCell) {
			// The list is rebuilt only when at least one item is an Expression; non-expression
			// items are copied across in their original order.
			if (isContainExpr(cell)) {
				MultiDataCell mdc = (MultiDataCell) cell;
				List valueArray = new ArrayList();
				for (Object item : (List) mdc.getValue()) {
					if (item instanceof Expression) {
						try {
							valueArray.add(evaluateExpression(
									(Expression) item, dsName, rowsetCntx,
									params));
						} catch (NotReadyException e) {
							// A not-ready item stays an Expression, so isContainExpr still reports
							// it and a later call can evaluate it again.
							valueArray.add(item);
						} catch (Exception ex) {
							valueArray.add(item);
							ex.printStackTrace();
						}
					} else {
						valueArray.add(item);
					}
				}
				mdc.setValue(valueArray);
			}
		} else {
			Object value = cell.getValue();
			if (value instanceof Expression) {
				Expression expr = (Expression) value;
				// On any exception the cell keeps its Expression value unchanged, because setValue
				// is reached only on success.
				try {
					Object exprVal = evaluateExpression(expr, dsName,
							rowsetCntx, params);
					cell.setValue(exprVal);
				} catch (NotReadyException e) {

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// The href step runs for every cell, whether or not its value was an expression.
		String href = cell.getProperty("href");
		if (href != null) {
			String value = ExpressionString.parse(href).getText(rowsetCntx,
					params);
			System.out.println("=========");
			System.out.println(value);
			cell.setProperty("href", value);
		}
	}

	/**
	 * Only variables that are not yet set are bound; variables that already hold a value keep it.
	 * The result comes from expr.getValue(), which may throw NotReadyException.
	 */
	private static Object evaluateExpression(Expression expr, String dsName,
			RowsetContext rowsetCntx, ParametersHolder params)
			throws NotReadyException {
		ResultSet rowset = rowsetCntx.getRowset();
		for (Variable declare : expr.getVariables()) {
			if (!declare.isSet()) {
				// 如果表达式中的变量没有设置值，先设置值
				switch (declare.getType()) {
				case ds_val:
					// 取当前数据集中的数据
					// 只有表达式中的数据集和当前处理的数据集
					// 一致的情况下，才进行替换
					Expression.DatasetDefine ds = Expression
							.parseDataset(declare.getKey());
					// A variable that names another dataset is left unset here.
					if (ds.name.equalsIgnoreCase(dsName)) {
						declare.setValue(getFieldValue(rowset, ds.field));
					}
					break;
				case ds_func:
					// 取当前数据集中的数据
					Expression.DatasetAggrDefine agg = Expression
							.parseDatasetAggr(declare.getKey());
					try {
						// 取聚合函数值
						Object val = rowsetCntx.getAggrValue("$" + agg.aggrFunc,
								agg.name, agg.field);
						if (val != null) {
							declare.setValue(val);
						} else {
							// 说明相关值还没有被setup到rowsetCtx中
							declare.setValue(null);
						}
					} catch (Exception e) {
					}
					break;
				case ds_group_func:
					try {
						Object val = rowsetCntx.getGroupAggrValue(declare
								.getKey());
						declare.setValue(val);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case dictionary:
					Expression.DictionaryDefine dd = Expression
							.parseDictionary(declare.getKey());
					String val = dd.getKey();
					// Only keys starting with var, request, session or ds, followed by "." or "[",
					// are resolved. For example, "var.region" looks up the parameter map under the
					// whole string "var.region". For request and session keys, and for ds keys
					// that name another dataset, the raw key text is passed to getEntry.
					if (val.toLowerCase().matches(
							"^(var|request|session|ds)[.\\[].+")) {

						Variable.Type paramType = Variable.Type.var;
						if (val.startsWith("var")) {
							val = (String) params.getParamsMap().get(val);
						} else if (val.startsWith("request")) {
							// 暂不支持

						} else if (val.startsWith("session")) {
							// 暂不支持
						} else if (val.startsWith("ds")) {
							Expression.DatasetDefine dtDf = Expression
									.parseDataset(val);
							if (dtDf.name.equalsIgnoreCase(dsName)) {
								Object objVal = getFieldValue(rowset,
										dtDf.field);
								if (objVal != null) {
									val = objVal.toString();
								} else {
									val = null;
								}
							}
						}
						Object dictItem = DictionaryManager.getEntry(
								rowsetCntx.getPackName(), dd.getName(), val,
								dd.getValField());
						declare.setValue(dictItem);
					}
					break;
				// Keys are lowercased before parsing. Any form other than "var[...]" or "var...."
				// leaves paramName null.
				case unknow:
				case var:
					String paramName = null;
					String key = declare.getKey().toLowerCase();
					if (key.startsWith("var[")) {
						// Strips the leading "var[" and the trailing "]", so "var[region]" becomes
						// "region".
						paramName = key.substring(4, key.length() - 1);
					} else if (key.startsWith("var.")) {
						paramName = key.substring(4);
					}

					// Request parameters take precedence over system variables of the pack; if
					// neither has the name, the variable stays unset.
					if (params.exist(paramName)) {
						Object paramValue = params.get(paramName);
						declare.setValue(paramValue);
					} else if (SystemVariablesManager.exist(
							rowsetCntx.getPackName(), paramName)) {
						Object paramValue = SystemVariablesManager.getValue(
								rowsetCntx.getPackName(), paramName);
						declare.setValue(paramValue);
					}
					break;
				}
			}
		}

		return expr.getValue();
	}

	private static Object resolveText(String text, String dsName, ResultSet rs) {
		return resolveFieldRef(text, dsName, rs);
	}

	/**
	 * Resolves the "ds!field" text that StringUtil.grep extracts. The field is read when dsName is
	 * blank or matches the dataset part ignoring case; otherwise the original text is returned.
	 * For example, "sales!amount" with dsName "SALES" yields the amount column of the current row.
	 */
	private static Object resolveFieldRef(String text, String dsName,
			ResultSet rs) {
		String fldRef = StringUtil.grep(text, NoConditionPattern);

		if (fldRef.length() > 0) {
			String[] chunks = fldRef.split("[!]");
			String ds_name = chunks[0];
			// 判断dsName是否为null或者空串
			if (StringUtil.isNullOrBlank(dsName)
					|| ds_name.equalsIgnoreCase(dsName)) {
				return getFieldValue(rs, chunks[1]);
			}
		}

		return text;
	}

	/**
	 * Date columns are re-read with a GregorianCalendar. Other values go through trimValue, so SQL
	 * NULL becomes "" and strings are trimmed. Any exception becomes the text "#Err( message)"
	 * rather than being thrown.
	 */
	public static Object getFieldValue(ResultSet rs, String fieldName) {
		try {
			// 判断是否是日期格式的数据
			Object fieldValue = rs.getObject(fieldName);
			if (fieldValue instanceof Date) {
				return rs.getDate(fieldName, new GregorianCalendar());
			}

			return trimValue(rs.getObject(fieldName));
		} catch (Exception ex) {
			return "#Err( " + ex.getMessage() + ")";
		}
	}

	private static Object trimValue(Object value) {
		if (value == null) {
			return "";
		} else if (value instanceof String) {
			return ((String) value).trim();
		}

		return value;
	}
}
