/*
 * Tracks row groups while a result set is read and collects per-group aggregates. Each row passed
 * to feedRow builds a key from the group fields, compares it with the previous key, and on a
 * change copies the running accumulators into currentResults before starting fresh ones.
 * lastResults is pointed at the live accumulators after every row. getCalcValue answers first-row,
 * last-row and group-number requests from these maps, and hands other signatures to the parent.
 * Callers run resetStatus, then feedRow once per row in order, then feedFinished.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class RowsetGroupDefine  extends AggrCalcDefine {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Each value accumulates only the rows of the group now being read; it is replaced by a new
	 * object when a group ends.
	 */
	private HashMap<String, AggrValues> aggrValues = new HashMap<String, AggrValues>();
	
	/** 每次feed row时，保存值 ，用来计算聚合的结果 */
	private HashMap<String, AggrValues> currentResults = new HashMap<String, AggrValues>(); 
	/**
	 * Points at the same accumulators as aggrValues after each row, so it follows the group still
	 * being fed.
	 */
	private HashMap<String, AggrValues> lastResults = new HashMap<String, AggrValues>(); 
	
	//分组字段
	private List<String> fields = new LinkedList<String>();

	//保存当前的分组值, 其中分组字段以'.'分割
	private String lastGroupKey;
	/**
	 * True only while the row just fed opened a new group.
	 */
	private boolean newGroup = false;
	//本组数据在整个结果集中的编号，从1开始
	private long groupNo = 0;

	//运行时设置
	private LinkedList<FreeReportDefineResultSet> headerTemplates = new LinkedList<FreeReportDefineResultSet>();
	private LinkedList<FreeReportDefineResultSet> footerTemplates = new LinkedList<FreeReportDefineResultSet>();
	private String breakLine;
	
	public RowsetGroupDefine(){
	}
	
	/**
	 * Copies the definition only; aggregates and runtime state start empty, and the field list is
	 * the same list object as the source's.
	 */
	public RowsetGroupDefine(RowsetGroupDefine defined){
		this.sqlName = defined.sqlName; 
		this.name = defined.name;
		this.breakLine = defined.breakLine; 
		this.fields = defined.fields;
	}
	
	/**
	 * Needed before a new pass, or the first row would be compared with the previous pass's last
	 * key and counters would carry on.
	 */
	public void resetStatus() {
		this.newGroup = false;
		this.lastGroupKey = null;
		this.rowCount = 0;
		this.groupNo = 0; 
		resetAggrValues();
	}

	
	/** 在本方法中，需要记录
	 *  分组组头ResultSet 集合(通过特殊引用$Group2)，保存，每个RowsetGroupDefine一个
	 * 	分组数据聚合集合，存放所有分组数据聚合
	 */
	@Override
	public void registerAggrFunction( String sqlName, String functionSignature) { //$group#F(3, 总计)
		// The sqlName argument is not used; the whole signature becomes the key.
		aggrValues.put(functionSignature, new AggrValues() );
	}
	
	@Override
	public void registerAggrFunction(FunctionUtil.FunctionDef def){
		//判断是指定本表达式
		if ( def.params[0].equalsIgnoreCase(name)){
			if (def.params.length > 1 ){
				String expr = def.params[1].trim();
				RowsetValueRef.DataDef sqlfield = RowsetValueRef.getDataDef(expr);
				String field = expr; 
				if ( sqlfield != null ){
					field = sqlfield.fieldName; 
				} 
				aggrValues.put( field , new AggrValues() );
			}
		}
	}

	/** 公式解析，生成FunctionDef, 并调用同名方法。
	 *  在本方法中，需要记录
	 *  分组组头ResultSet 集合(通过特殊引用$Group2)，保存，每个RowsetGroupDefine一个
	 * 	分组数据聚合集合，存放所有分组数据聚合
	 */
	@Override
	public void registerAggrFunction(String functionSignature) {
		FunctionUtil.FunctionDef def = FunctionUtil.parseExpr(functionSignature);
		if ( def == null ){
			return; 
		}
		// Signatures that are not supported are dropped without error.
		if ( FunctionUtil.isSupport(def.signature)){
			//如果不是本分组，不计算
			registerAggrFunction( def);
		}
	}

	@Override
	public void feedRow(ResultSet row) throws SQLException {

	    //1. 判断新分组
        String groupKey = buildGroupKey(row);
        // Also advances groupNo and rowCount.
        boolean isChangeGroup = checkNewGroup( groupKey );
		
		//2. 如果检测到新分组，保存底部聚合值，重置底部聚合
		if (isChangeGroup  ){
			//底部聚合值，表头不需要保存
			saveCurrentResults();
			resetAggrValues();
		}
		//3. 累计聚合值 
		for (String field : aggrValues.keySet()) {
			try {
				AggrValues vals = aggrValues.get(field);
				vals.feed(row.getObject(field));
			} catch (SQLException e) {
				throw new BicenterException(String.format("分组聚合运算中字段  %s 无效！", field, e.getMessage()),e );
			}
		}

		//4. 更新底部保留的最后一次聚合值（下一个分组的表头）
		saveLastResults();
	}

	/**
	 * With fields [region, n] and values "east", 7 the key is "east.7."; a null value gives
	 * "null", and an empty field list gives "", putting every row in one group.
	 */
	private String buildGroupKey(ResultSet row) {
	    StringBuilder key = new StringBuilder(); 
	    for ( String field : getFields()){
	        try {
                key.append(  String.valueOf(row.getObject(field))); 
            } catch (SQLException e) {
                throw new BicenterException(String.format("分组定义中字段  %s 无效！", field, e.getMessage()),e );
            }
	        key.append( "." );
	    }
        return key.toString();
    }

    /** 数据查询结束后，调用本函数 */
	public void feedFinished() {
		//没有新分组，仅仅更新底部聚合
		saveCurrentResults();
	}

	@Override
	public void resetAggrValues() {
		// Only existing keys are replaced, so iterating keySet while putting is allowed.
		for (String field : aggrValues.keySet()) {
			aggrValues.put(field, new AggrValues());
		}
	}
	
	/** 保存当前行的聚合结果 */
	private void saveCurrentResults() {
		currentResults.clear();
		for (String field : aggrValues.keySet()) {
			currentResults.put(field, aggrValues.get(field));
		}
	}

	private void saveLastResults() {
		lastResults.clear();
		for (String field : aggrValues.keySet()) {
			lastResults.put(field, aggrValues.get(field));
		}
	}

	private boolean checkNewGroup( String groupKey) {
		// On the first row lastGroupKey is null, so the row starts group 1; keys differing only in
		// case count as the same group.
		if (!groupKey.equalsIgnoreCase(this.lastGroupKey)) {
			this.lastGroupKey = groupKey;
			this.newGroup = true; 
			this.groupNo ++; 
			this.rowCount = 1; 
			return true;
		}
		this.newGroup = false; 
		this.rowCount++;
		return false;
	}

	public boolean isNewGroup() {
		return newGroup;
	}
	
	/**
	 * Reads only; lastGroupKey and the counters are left unchanged, but a differing key snapshots
	 * the running accumulators.
	 */
	public boolean isNewGroupRow(ResultSet row){
		String groupKey = buildGroupKey(row); 
		if ( this.lastGroupKey.equals(groupKey)){
			return false; 
		} else {
			saveCurrentResults();
			return true;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getBreakLine() {
		return breakLine;
	}

	public void setBreakLine(String breakLine) {
		this.breakLine = breakLine;
	}
	
	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public LinkedList<FreeReportDefineResultSet> getHeaderTemplates() { return headerTemplates; }

	public LinkedList<FreeReportDefineResultSet> getFooterTemplates() { return footerTemplates; }

	/* 数据子集行数 */
	public long getGroupRowCount() {
		return rowCount;
	}

	@Override
	protected HashMap<String, AggrValues> getAggrResults(){
		// Parent aggregate functions therefore read the last completed snapshot.
		return currentResults;
	}
	
	@Override
	public Object getCalcValue(String field0, String functionSignature ) {
		String field = field0; 
		// Unregistered fields yield an empty string rather than null.
		if (match(functionSignature, new String[]{"$groupAggrFirstRow", "$groupAggrNextFirstRow"})) {
			//如果没有变化，应该取前一个值
			if (lastResults.containsKey(field)) {
				return lastResults.get(field).getLastRowVal();
			} else {
				return "";
			}
		//组头，取本组第一个非空值	
		} else if (match(functionSignature, new String[]{"$groupAggrCurrentFirstRow"})) {
			if (currentResults.containsKey(field)) {
				return currentResults.get(field).getFirstRowVal();
			} else {
				return "";
			}
			
		//组脚，取最后一个非空值	
		} else if (match(functionSignature, new String[]{"$groupAggrLastRow"} )) {
			if (currentResults.containsKey(field)) {
				return currentResults.get(field).getLastRowVal();
			} else {
				return "";
			}
		} else if (match(functionSignature, new String[]{"$groupAggrNo"} )) {
			// Counts from 1 for the first group.
			return groupNo; 
		}

		return super.getCalcValue(field, functionSignature );
	}
}
