/*
 * Recognizes text of the form query(name) and extracts the name. Both ASCII and full-width
 * parentheses are accepted, along with several quote styles.
 */
package com.dc.bicenter.frontend.report.freereport;

public class QueryCallParser {
	
	final static String queryCallPattern = "\\s*query\\s*[(（]\\s*[\"'“＂]?\\S+\\s*[\"'”＂]?\\s*[)）]\\s*";
	/**
	 * 尝试读取调用的查询的名称
	 */
	public static String tryQueryName(String text) {
		if(isQueryCall(text)) {
			return getQueryName(text);
		}
		return null;
	}
	
	public static String getQueryName(String queryCallExpr) {
		String qCall = queryCallExpr.trim().toLowerCase();
		String temp = qCall.substring("query".length()).trim();
		// Drops the first and last characters, which are the parentheses, then strips quotes. The
		// name comes back lowercased, so query("Sales") gives sales.
		return temp.substring(1, temp.length() - 1).trim().replaceAll("[\"'“”＂]", "").trim();
	}
	/**
	 * 是否是调用查询，即 query("可开发票信息") 的情形
	 */
	public static boolean isQueryCall(String text) {
		if(StringUtil.isNullOrBlank(text))
			return false;
		
		if(!text.toLowerCase().matches(queryCallPattern))
			return false;
		
		return true;
	}
	
}
