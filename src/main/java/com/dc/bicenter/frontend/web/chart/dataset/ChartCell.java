/*
 * A single chart data point: a row name, a column name, a nullable Double value and a per-cell map
 * of string user data. The row name and value can be changed after construction; the column name
 * cannot.
 */
package com.dc.bicenter.frontend.web.chart.dataset;

import java.util.HashMap;
import java.util.Map;

/**
 * 图形的一个数据点：行（数据点）名、列（序列）名与数值，附带链接、类型等用户数据
 */
public class ChartCell {
	private String rowUniName;
	private final String colUniName;
	private Double value;
	/**
	 * Each cell has its own map. getUserData returns null both for absent keys and for keys stored
	 * with a null value.
	 */
	private final Map<String, String> userData = new HashMap<String, String>();

	public ChartCell(String rowUniName, String colUniName, double value) {
		this(rowUniName, colUniName, Double.valueOf(value));
	}

	/**
	 * Accepts a boxed Double so subclasses such as MvDataCell can pass null. The public
	 * constructor always boxes a primitive, so its value is never null.
	 */
	protected ChartCell(String rowUniName, String colUniName, Double value) {
		this.rowUniName = rowUniName;
		this.colUniName = colUniName;
		this.value = value;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public String getRowUniName() {
		return rowUniName;
	}

	public void setRowUniName(String rowUniName) {
		this.rowUniName = rowUniName;
	}

	public String getColUniName() {
		return colUniName;
	}

	public void setUserData(String key, String value) {
		userData.put(key, value);
	}

	public String getUserData(String key) {
		return userData.get(key);
	}
}
