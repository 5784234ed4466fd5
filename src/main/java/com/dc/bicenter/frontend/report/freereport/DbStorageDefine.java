/*
 * Holds a write-back target: a data source name, a table name and an insertion-ordered map from
 * column name to the report parameter that supplies its value.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 数据库存储定义（表样“存储定义”、“回写设置”标签页）：数据源、表名，以及字段与报表变量的对应关系
 */
public class DbStorageDefine implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dataSrc;
	private String tableName;
	// 字段名 -> 取值的报表变量
	private Map<String, ParamDefine> fieldVarMap = new LinkedHashMap<String, ParamDefine>();

	public String getDataSrc() {
		return dataSrc;
	}

	public void setDataSrc(String dataSrc) {
		this.dataSrc = dataSrc;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void addFieldVarMap(String field, ParamDefine var) {
		// Adding a field again replaces its parameter but keeps the field's original position.
		fieldVarMap.put(field, var);
	}

	public Set<String> getFieldNames() {
		// Returns the map's live key view in insertion order.
		return fieldVarMap.keySet();
	}

	public ParamDefine getVarValue(String field) {
		return fieldVarMap.get(field);
	}
}
