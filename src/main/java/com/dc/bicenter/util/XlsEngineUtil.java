/*
 * Chooses the spreadsheet library for reading templates and for exporting. Settings are compared
 * ignoring case, and null or unknown settings fall back to jxl, except that an xlsx template is
 * always read with POI.
 */
package com.dc.bicenter.util;

public class XlsEngineUtil {
	public enum XlsEngine {
		jxl, xlsPoi, xlsxPoi
	}

	/**
	 * 读模板的引擎：xlsx只能用POI；xls按设置(poi|jxl)，缺省jxl
	 */
	public static XlsEngine getRightReadEngine(String readEngineSetting, String fileExt) {
		if ("xlsx".equalsIgnoreCase(fileExt))
			return XlsEngine.xlsxPoi;
		return "poi".equalsIgnoreCase(readEngineSetting) ? XlsEngine.xlsPoi : XlsEngine.jxl;
	}

	/**
	 * 导出Excel的引擎：设置为poi时导出xlsx，xls时用POI导出xls，其它用jxl
	 */
	public static XlsEngine getRightWriteEngine(String setting) {
		if ("poi".equalsIgnoreCase(setting) || "xlsx".equalsIgnoreCase(setting))
			return XlsEngine.xlsxPoi;
		if ("xls".equalsIgnoreCase(setting))
			return XlsEngine.xlsPoi;
		return XlsEngine.jxl;
	}
}
