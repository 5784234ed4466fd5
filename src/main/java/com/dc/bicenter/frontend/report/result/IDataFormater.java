/*
 * Classifies, formats and parses report cell values, formatting numbers through a converter.
 */
package com.dc.bicenter.frontend.report.result;

public interface IDataFormater {
	boolean isText(Object value);

	String format(Object value, INumberConverter converter);

	FormatInfo getFormatInfo(Object value);
	
	Number parseNumber(String number);
}
