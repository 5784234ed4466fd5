/*
 * Keeps one named query definition: its parsed expression text, data source name, selector and
 * row-group definitions. From the parsed expressions it derives which variables the query uses and
 * which other datasets it depends on. getVariables feeds getDepends, and both need exprStr to be
 * set first through setSql or setExprStr.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.Variable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SqlExpressionDefine implements Serializable {
	private static final long serialVersionUID = 1L;
	// 原始定义
	private ExpressionString exprStr;

	private String name;
	private String dataSrcName;
	private String selector;
	private List<RowsetGroupDefine> groupDefines = new ArrayList<RowsetGroupDefine>();

	public SqlExpressionDefine() {
	}

	/**
	 * Re-parses the source's origin text so the copy gets its own ExpressionString, but
	 * groupDefines is the same list as the source's.
	 */
	public SqlExpressionDefine(SqlExpressionDefine d) {
		this.exprStr = ExpressionString.parse(d.exprStr.getOrigin());
		this.name = d.name;
		this.dataSrcName = d.dataSrcName;
		this.selector = d.selector;
		this.groupDefines = d.groupDefines;
	}

	public void reset() {
		this.exprStr.reset();
	}

	/**
	 * Variables from all expressions are merged by key, so a variable used in several expressions
	 * appears once and the last one seen is kept.
	 */
	public HashMap<String, Variable> getVariables() {
		HashMap<String, Variable> vars = new HashMap<String, Variable>();
		for (Object e : this.exprStr.getExprs()) {
			for (Variable v : ((Expression) e).getVariables()) {
				vars.put(v.getKey(), v);
			}
		}
		return vars;
	}

	/**
	 * Keeps only dataset-value variables whose parsed dataset name equals sqlNamein, ignoring
	 * case.
	 */
	public HashMap<String, Variable> getVariablesBySqlName(String sqlNamein) {
		HashMap<String, Variable> vars = new HashMap<String, Variable>();
		for (Object e : this.exprStr.getExprs()) {
			for (Variable v : ((Expression) e).getVariables()) {
				if (v.getType() == Variable.Type.ds_val) {
					String sqlName = Expression.parseDataset(v.getKey()).name;
					if (sqlNamein.equalsIgnoreCase(sqlName)) {
						vars.put(v.getKey(), v);
					}
				}
			}
		}
		return vars;
	}

	/**
	 * There is one entry per distinct dataset-value variable key, so a dataset referenced through
	 * two different keys is listed twice; SqlExpressionManager removes such repeats.
	 */
	public String[] getDepends() {
		ArrayList<String> result = new ArrayList<String>();
		for (Variable v : getVariables().values()) {
			if (v.getType() == Variable.Type.ds_val) {
				result.add(Expression.parseDataset(v.getKey()).name);
			}
		}

		return result.toArray(new String[result.size()]);
	}

	public void addGroupDefine(RowsetGroupDefine group) {
		this.groupDefines.add(group);
	}

	public List<RowsetGroupDefine> getGroupDefines() {
		return this.groupDefines;
	}

	public ExpressionString getExprStr() {
		return exprStr;
	}

	public void setExprStr(ExpressionString exprStr) {
		this.exprStr = exprStr;
	}

	public String getDataSrcName() {
		return dataSrcName;
	}

	public void setDataSrcName(String dataSrcName) {
		this.dataSrcName = dataSrcName;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSql(String sql) {
		exprStr = ExpressionString.parse(sql);
	}
}
