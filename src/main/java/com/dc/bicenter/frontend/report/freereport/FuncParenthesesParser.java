/*
 * Recognizes text shaped like name(arg), with ASCII or full-width parentheses and optional quotes,
 * and returns the argument lowercased with quotes and spaces removed.
 */
package com.dc.bicenter.frontend.report.freereport;

public class FuncParenthesesParser {

	static final String funcPattern = "\\s*%s\\s*[(（]\\s*[\"'“＂]?\\S+\\s*[\"'”＂]?\\s*[)）]\\s*";
	
	public static String tryContent(String funcValue, String funcName) {
		if (isFuncParentheses(funcValue, funcName))
			return getContent(funcValue, funcName);
		
		return null;
	}
	
	public static String getContent(String funcValue, String funcName) {
		String content = funcValue.trim().toLowerCase().substring(
				funcName.length()).trim();
		// E.g. "sum" with " SUM（'A1'） " leaves "（'a1'）", then "'a1'", then "a1".
		return content.substring(1, content.length()-1).trim()
					.replaceAll("[\"'“”＂]", "").trim();
	}

	public static boolean isFuncParentheses(String funcValue, String funcName) {
		if (StringUtil.isNullOrBlank(funcValue))
			return false;
		
		return funcValue.toLowerCase().matches(
			String.format(funcPattern, funcName.toLowerCase()));
	}
}
