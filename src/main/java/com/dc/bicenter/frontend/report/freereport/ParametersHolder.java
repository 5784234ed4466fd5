/*
 * Holds a package name and a parameter map, and replaces "$name" references in strings with the
 * map's values, URL-encoding them when asked. The sorted key array is built on the first
 * substitution and then cached, so keys added to the map afterwards are never substituted by
 * setParameters.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;

public class ParametersHolder {
	
	private String packName;
	private Map<String, String> paramsMap;
	private String[] sortedParamNames;
	
	public ParametersHolder(String packName, Map<String, String> paramsMap) {
		this.paramsMap = paramsMap;
		this.packName = packName;
	}

	public String getPackName() {
		return packName;
	}

	public Map<String, String> getParamsMap() {
		return paramsMap;
	}
	
	/**
	 * 将要解析为参数的字符串对参数进行赋值，然后输出
	 * 例如，类似".$province.XXXX..$city.xifkl$Dic.dd...$city.$province...."
	 * 则它会尝试在参数集合map中进行替换
	 * 
	 * 
	 * @param origString
	 * @param encode
	 * @return
	 */
	public String setParameters(String origString, boolean encode) {
		String[] terms;
		String param;

		Map<String, String> map = paramsMap;

		if (map != null && map.size() > 0 && origString.indexOf("$") >= 0) {

			if (sortedParamNames == null) {

				SortedSet<String> sortedParam = new TreeSet<String>(map
						.keySet());

				sortedParamNames = sortedParam
						.toArray(new String[sortedParam.size()]);

			}

			terms = sortedParamNames;

			// 倒序替换，使较长的参数名先于其前缀被替换
			for (int i = terms.length - 1; i >= 0; i--) {

				param = terms[i].trim();

				if ((!StringUtil.isNullOrBlank(param)) && map.containsKey(param) && map.get(param) != null) {
					
					origString = origString.replaceAll("\\$" + param,
									Matcher.quoteReplacement(encode ? URLEncoder.encode(map.get(param)) : map.get(param)));

				}

			}
			
		}
		
		return origString;

	}
	
	public boolean exist(String paramName) {
		return paramsMap.containsKey(paramName);
	}
	
	public String get(String paramName) {
		return paramsMap.get(paramName);
	}
	
}
