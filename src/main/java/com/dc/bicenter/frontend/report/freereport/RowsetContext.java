/*
 * Holds the evaluation state for one SQL result set in a free report: the current row, named group
 * definitions and a calculator for aggregates over the whole set. While the query runs, feedRow is
 * called for each row to update the current row and every accumulator, and feedFinished closes the
 * groups. getValue then resolves report expressions. An expression may be a whole aggregate
 * function, a reference to a field of this SQL, or text in which each embedded function is
 * replaced by its value.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.Expression;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RowsetContext {

	private String packName;
	private String sqlName;
	private ResultSet rowset;
	/**
	 * Header and footer result sets are keyed by name; LinkedHashMap keeps them in insertion
	 * order.
	 */
	private LinkedHashMap<String, FreeReportDefineResultSet> groupHeaders = new LinkedHashMap<String, FreeReportDefineResultSet>(); 
	private LinkedHashMap<String, FreeReportDefineResultSet> groupFooters = new LinkedHashMap<String, FreeReportDefineResultSet>(); 
	
	/**
	 * Groups are keyed by name, so adding a group whose name already exists replaces the earlier
	 * one.
	 */
	private HashMap<String, RowsetGroupDefine> groupDefines = new HashMap<String, RowsetGroupDefine>(); 
	private AggrCalcDefine aggrCalc = new AggrCalcDefine();

	public RowsetContext(String packName, String sqlName) {
		this.sqlName = sqlName; 
		aggrCalc.setSqlName(sqlName);
		this.packName = packName; 
	}

	/**
	 * A blank sqlName leaves both this context and the aggregate calculator without a name, so
	 * whole-set aggregates never match this context.
	 */
	public RowsetContext(String packName, String sqlName, ResultSet rs) {
		if ( !StringUtil.isNullOrBlank(sqlName))
		{
			this.sqlName = sqlName; 
			aggrCalc.setSqlName(sqlName);
		}
		this.packName = packName; 
		this.rowset = rs; 
	}

	public String getPackName() {
		return packName;
	}

	public void setPackName(String packName) {
		this.packName = packName;
	}
	
	public ResultSet getRowset() {
		return rowset;
	}

	public void addGroupDefine(RowsetGroupDefine rgd) {
		groupDefines.put(rgd.getName(), rgd);
	}

	public String getSqlName() {
		return sqlName;
	}

	public RowsetGroupDefine getGroupDefine(String groupName) {
		return groupDefines.get(groupName); 
	}

	public RowsetGroupDefine[] getGroupDefines() {
		return groupDefines.values().toArray(new RowsetGroupDefine[groupDefines.size()]);
	}

	public Map<String, FreeReportDefineResultSet> getGroupHeaders() {
		if ( groupHeaders == null ){
			return Collections.EMPTY_MAP; 
		} else {
			return groupHeaders; 
		}
	}

	public Map<String, FreeReportDefineResultSet> getGroupFooters() {
		if ( groupFooters == null ){
			return Collections.EMPTY_MAP; 
		} else {
			return groupFooters; 
		}
	}
	
	/** 数据查询中，输入行，维护聚合运算的计算结果 */
	public void feedRow(ResultSet row) throws SQLException {
		// The row is kept so that getValue and getFieldValue read the fields of the most recently
		// fed row.
		rowset = row; 
		for ( RowsetGroupDefine grudef : groupDefines.values()){
			grudef.feedRow( row );
		}
		aggrCalc.feedRow(row);
	}

	public void feedNull() {
		aggrCalc.feedNull();
	}

	/**
	 * Only the groups are told that the feed has ended; the whole-set calculator gets no call.
	 */
	public void feedFinished() {
		for ( RowsetGroupDefine grudef : groupDefines.values()){
			grudef.feedFinished();
		}
	}

	/** 预计算时，累计算所有聚合函数及其数值，并保留中间值 */
	public void registerAggrFunction(String name, String field) {
		aggrCalc.registerAggrFunction(name,field );
	}

	public void registerGroupAggrFunction(String grpName, String field){
		for ( RowsetGroupDefine grouper : groupDefines.values()){
			grouper.registerAggrFunction( grpName, field);
		}
	}

	public boolean isForceBreak() {
		RowsetGroupDefine[] grps = getGroupDefines();
		for ( RowsetGroupDefine grp : grps ){
			if ( !StringUtil.isNullOrBlank( grp.getBreakLine())){
				return true; 
			}
		}
		return false; 
	}

	private Object evaluateFunction(String functionSignature) {
		
		// The signature has the form $name(arg) or $name(arg, arg). For a group aggregate the
		// first argument is the group name and the optional second is a field. For a plain
		// aggregate the first argument must equal this context's SQL name, ignoring case. A
		// function naming an unknown group or another SQL comes back as its own text, so getValue
		// leaves it in place.
		FunctionUtil.FunctionDef def = FunctionUtil.parseExpr(functionSignature); 
		if (def != null) {
			if (FunctionUtil.isGroupAggr(def.signature)){
				String name = def.params[0];
				String field = null; 
				if ( def.params.length > 1){
					field = def.params[1];
				}
				RowsetGroupDefine  grp = groupDefines.get(name);
				if ( grp != null ) {
					return grp.getCalcValue(field, def.signature );
				} 
			}
			else if ( FunctionUtil.isAggr(def.signature)){
				if ( def.params.length > 1){
					String name = def.params[0];
					String field = def.params[1].trim();
					if (name.equalsIgnoreCase(sqlName )){
						return aggrCalc.getCalcValue(field, def.signature);
					}
				}
				else if (def.params.length == 1  && def.params[0].equalsIgnoreCase(sqlName)){
					return aggrCalc.getCalcValue(null, def.signature);
				}
			}
			return functionSignature  ; 

		} else {
			throw new BicenterException("传入参数不是合法的公式！");
		}
	}

	public Object getAggrValue(String aggrFunc, String sqlName2, String fieldName) {
		if (sqlName != null && sqlName.equalsIgnoreCase(sqlName2)){
			return aggrCalc.getCalcValue(fieldName, aggrFunc);
		}
		return null; 
	}

	private RowsetGroupDefine findGroupDefine(String name, List<String> groupFields) {
		
		// With no fields given, the group with the most fields is chosen. Among groups of equal
		// size the first one met in the HashMap wins, and with no groups at all the result is
		// null.
		if ( groupFields == null ){
			RowsetGroupDefine maxdef = null; 
			RowsetGroupDefine[] defs = groupDefines.values().toArray( new RowsetGroupDefine[groupDefines.size()]);
			for ( RowsetGroupDefine def : defs ){
				if ( maxdef == null ){
					maxdef = def; 
				} else if ( def.getFields().size() > maxdef.getFields().size()){
					maxdef = def; 
				}
			}
			return  maxdef;
			
		}
		
		//判断field是否为本组的分组字段
		for ( RowsetGroupDefine grpdef : groupDefines.values()){
			// Otherwise a group matches when it has the same number of fields and holds each
			// requested field, ignoring case and order; for example, [region, YEAR] matches a
			// group on [Year, Region].
			if ( grpdef.getFields().size() == groupFields.size()){
				boolean bHits = true; 
				for ( String chkfield : groupFields ){
					boolean hit = false; 
					for ( String grpfield : grpdef.getFields()){
						if ( grpfield.equalsIgnoreCase(chkfield)){
							hit = true; 
							break; 
						}
					}
					if ( !hit) {
						bHits = false; 
						break; 
					}
				}
				if ( bHits ) {
					return grpdef; 
				}
			}
		}
		return null; 
	}

	public Object getGroupAggrValue(String fieldName) {
		Expression.DatasetGroupAggrDefine def = Expression.parseDatasetGroupAggr(fieldName);
		RowsetGroupDefine groupDef = findGroupDefine(def.name, def.groupFields ); 

		if (groupDef != null) {
			// The parsed function name gets the "$group" prefix that the group calculators use in
			// their signatures.
			String aggrfmla = "$group" + def.aggrFunc; 
			return groupDef.getCalcValue(def.field, aggrfmla );
		}
		throw new BicenterException(String.format("分组 %s 不存在！", def.name ));
	}

	public Object getFieldValue(String fieldName) {
		try {
			// SQL errors are wrapped in BicenterException; null becomes "" and strings are
			// trimmed.
			return normalizeValue(rowset.getObject(fieldName ));
		} catch (SQLException e) {
			throw new BicenterException(e);
		}
	}

	public Object getValue(String expr) throws SQLException {

		// A whole-string match such as "$sum(orders, amount)", written with ASCII or full-width
		// parentheses, goes straight to evaluateFunction.
		if (expr.matches("[$]\\S+[(（][^,]+[,]*[^,]*[）)]")) {
			return evaluateFunction(expr);
		}
		if ( RowsetValueRef.isMatch(expr)){
			RowsetValueRef.DataDef dataDef = RowsetValueRef.getDataDef(expr);		
			// A reference to another SQL falls through to the substitution below. Dates are read
			// again with getDate and a Gregorian calendar, and any read error comes back as the
			// text "#Err( message )".
			if ( dataDef.sqlName.equalsIgnoreCase(this.sqlName )){
				try{
					Object ret = rowset.getObject(dataDef.fieldName);
					if (ret instanceof Date){
						return rowset.getDate(dataDef.fieldName, new GregorianCalendar());
					}
					else{
						return normalizeValue(ret);
					}
				}
				catch (Exception ex){
					return "#Err( " + ex.getMessage()+")";
				}
			} 
		
		} 
		//如果是完整的一个聚合函数，则返回聚合函数的值； 如果是拼凑成的字符串，则应该替换其中的聚合函数
		String[] grp = StringUtil.greps(expr, "[$]\\S+[(（][^,]+[,]*[^,]*[）)]");
		for ( String exp : grp ){
			Object val = evaluateFunction(exp);
			expr = expr.replace(exp, null==val? "" : val.toString() );
		}

		return expr;
	}


	private static Object normalizeValue(Object ret) {
		if(ret==null){
			return "";
		}
		if(ret instanceof String){
			return ((String) ret).trim();
		}
		return ret;
	}
}
