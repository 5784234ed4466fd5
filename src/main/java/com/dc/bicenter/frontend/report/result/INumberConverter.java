/*
 * Converts BigDecimal values and rewrites the matching number format string.
 */
package com.dc.bicenter.frontend.report.result;

import java.math.BigDecimal;

public interface INumberConverter 
{
	public BigDecimal convert(BigDecimal value);
	public String convertFormatStr(String formatStr);
}
