/*
 * Extends ChartCell with extra per-series values stored under string keys, separate from the
 * inherited string user data.
 */
package com.dc.bicenter.frontend.web.chart.dataset;

import java.util.HashMap;
import java.util.Map;

/**
 * 多值数据点：除主值外，按序号存放其它序列的值
 */
public class MvDataCell extends ChartCell {
	/**
	 * getExtValue returns null for any key that was never put, so callers must handle a missing
	 * series value.
	 */
	private final Map<String, Double> extValues = new HashMap<String, Double>();

	public MvDataCell(String rowUniName, String colUniName, Double value) {
		super(rowUniName, colUniName, value);
	}

	public void putExtValue(String key, double value) {
		extValues.put(key, value);
	}

	public Double getExtValue(String key) {
		return extValues.get(key);
	}
}
