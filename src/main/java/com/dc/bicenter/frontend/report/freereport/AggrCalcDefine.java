/*
 * Accumulates aggregate values per column for one SQL source as result-set rows are fed in, then
 * answers count, sum, max, min and average queries. Columns are registered first from parsed
 * function expressions whose first parameter names this source. feedRow reads each registered
 * column from the current row and counts the row, and resetAggrValues starts a new group with the
 * same columns.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.util.NumberUtil;

import java.io.Serializable;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class AggrCalcDefine implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String sqlName;
	protected long rowCount = 0;
	protected HashMap<String, AggrValues> aggrCalcs = new HashMap<String, AggrValues>();
	
	public String getSqlName() {
		return sqlName;
	}

	public void setSqlName(String sqlName) {
		this.sqlName = sqlName;
	}
	
	/**
	 * Registers only when the source equals sqlName ignoring case, so setSqlName must come first;
	 * a repeated value name replaces its earlier accumulator.
	 */
	public void	registerAggrFunction(String sourceName, String valueName) {
		if (sourceName.equalsIgnoreCase(this.sqlName)) {
			final AggrValues aggrValue = new AggrValues();
			this.aggrCalcs.put(valueName, aggrValue);
		}
	}
	
	public void registerAggrFunction(FunctionUtil.FunctionDef def) {
		// Expressions with fewer than two parameters are ignored; the first parameter names the
		// source, the second the column.
		if (def.params.length > 1) {
			final String sourceName = def.params[0].trim();
			final String valueName = def.params[1].trim();
			if (sourceName.equalsIgnoreCase(this.sqlName)) {
				final AggrValues aggrValue = new AggrValues();
				this.aggrCalcs.put(valueName, aggrValue);
			}
		}
	}

	public void registerAggrFunction(String measure) {
		final FunctionUtil.FunctionDef def = FunctionUtil.parseExpr(measure);
		if ((def == null) || (!FunctionUtil.isSupport(def.signature))) {
			return;
		}
		this.registerAggrFunction(def);
	}
	
	public void feedRow(ResultSet rs) throws SQLException {
		this.rowCount++;
		for (final String valueName: this.aggrCalcs.keySet()) {
			AggrValues aggrValues = this.aggrCalcs.get(valueName);
			// Each registered name is read as a column label from the current row, so a name the
			// row lacks makes getObject throw SQLException.
			aggrValues.feed(rs.getObject(valueName));
		}
	}
	
	public void feedNull() {
		for (final String valueName: this.aggrCalcs.keySet()) {
			AggrValues aggrValues = this.aggrCalcs.get(valueName);
			// Feeds zero to every accumulator but leaves rowCount unchanged.
			aggrValues.feed(0);
		}
	}
	
	public void resetAggrValues() {
		this.rowCount = 0;
		for (final String valueName: this.aggrCalcs.keySet()) {
			// Replacing the value of an existing key is not a structural change, so this put is
			// allowed while iterating keySet.
			this.aggrCalcs.put(valueName, new AggrValues());
		}
	}
	
	public long getRowCount() {
		return rowCount;
	}
	
	/**
	 * 对面维值的Map
	 * @return
	 */
	protected HashMap<String, AggrValues> getAggrResults() {
		return this.aggrCalcs;
	}
	
	protected boolean match(String sign, String[] candidates) {
		for (final String can: candidates) {
			if (can.equalsIgnoreCase(sign)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param field  --在聚合表达式中让你不需要字段时传null
	 * @param funcSign
	 * @return
	 */
	public Object getCalcValue(String field, String funcSign) {
		final Object value = null;
		if (!FunctionUtil.isSupport(funcSign)) {
			return value;
		}
		// Count signatures are answered before the field check, so field may be null for them.
		if (this.match(funcSign, new String[]{"$groupCount", "$groupAggrCount", "$aggrCount", "$count"})) {
			return this.getRowCount();
		}
		if (field == null) {
			return value;
		}
		final AggrValues calcValue = this.getAggrResults().get(field);
		if (calcValue != null) {
			if (this.match(funcSign, new String[]{"$groupAggrSum", "$aggrSum"})) {
				return calcValue.getSum();
			} else if (this.match(funcSign, new String[]{"$groupAggrMax", "$aggrMax"})) {
				return calcValue.getMax();
			} else if (this.match(funcSign, new String[]{"$groupAggrMin", "$aggrMin"})) {
				return calcValue.getMin();
			} else if (this.match(funcSign, new String[]{"$groupAggrAvg", "$aggrAvg"})) {
				// Average is sum divided by rowCount at 34-digit precision; a sum of 10 over 4
				// rows gives 2.5.
				return calcValue.getSum().divide(NumberUtil.parseBigDecimal(this.getRowCount()), MathContext.DECIMAL128);
			}
		}
		return value;
	}

}
