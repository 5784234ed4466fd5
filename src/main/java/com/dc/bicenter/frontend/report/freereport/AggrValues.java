/*
 * Accumulates running aggregates over a sequence of values. Each call to feed updates the first
 * and last value, the maximum, the minimum and a BigDecimal sum, and the getters expose the
 * totals.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.util.NumberUtil;

import java.io.Serializable;
import java.math.BigDecimal;

public class AggrValues implements Serializable {
	private static final long serialVersionUID = 1L;
	private BigDecimal sum;
	private Object max;
	private Object min;
	private Object lastRowVal;
	private Object firstRowVal = null;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void feed(Object rawValue) {
		// A null value leaves firstRowVal unset, so the first non-null value fed becomes it.
		if (firstRowVal == null) {
			this.firstRowVal = rawValue;
		}
		this.lastRowVal = rawValue;
		if (this.max == null) {
			this.max = rawValue;
		} else {
			if ((this.max instanceof Comparable) && (rawValue instanceof Comparable)) {
				if (((Comparable)(this.max)).compareTo(rawValue) < 0) {
					this.max = rawValue;
				}
			}
		}
		if (this.min == null) {
			this.min = rawValue;
		} else {
			if ((this.min instanceof Comparable) && (rawValue instanceof Comparable)) {
				if (((Comparable)(this.min)).compareTo(rawValue) > 0) {
					this.min = rawValue;
				}
			}
		}
		if (NumberUtil.isNumber(rawValue)) {
			if (this.sum == null) {
				this.sum = NumberUtil.parseBigDecimal(rawValue);
			} else {
				this.sum = this.sum.add(NumberUtil.parseBigDecimal(rawValue));
			}
		}
	}
	
	public BigDecimal getSum() {
		return sum;
	}
	
	public void setSum(Object rawValue) {
		this.sum = NumberUtil.parseBigDecimal(rawValue);
	}

	public Object getMax() {
		return max;
	}

	public void setMax(Object rawValue) {
		this.max = rawValue;
	}

	public Object getMin() {
		return min;
	}

	public void setMin(Object rawValue) {
		this.min = rawValue;
	}
	
	public Object getLastRowVal() {
		return lastRowVal;
	}
	
	public Object getFirstRowVal() {
		return firstRowVal;
	}

	public void setLastRowVal(Object rawValue) {
		this.lastRowVal = rawValue;
	}

	/**
	 * Clears sum, min and max only; the first and last row values are kept.
	 */
	public void reset() {
		this.sum = null;
		this.min = null;
		this.max = null;
	}
	
}
