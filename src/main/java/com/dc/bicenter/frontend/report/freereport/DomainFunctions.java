/*
 * Static helpers that test comma-separated tokens, format dates and numeric strings, expand
 * hierarchy members into their descendants, read member properties, convert compact period codes
 * between granularities, and build SQL WHERE fragments. Inputs with several members are
 * comma-separated strings, and results are joined the same way. Hierarchy data comes through
 * HierarchyManager and dictionary data through DictionaryManager. The SQL helpers double single
 * quotes in values, and their templates pass through applyPlaceholders before FunctionUtil.iif
 * chooses between the filled fragment and an empty string.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.FunctionUtil;
import com.dc.bicenter.expression.IllegalExpressionException;
import com.dc.bicenter.frontend.report.result.HeaderCell;
import com.dc.bicenter.util.NumberUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DomainFunctions {
	
	public static boolean contains(Object src, String pattern){
		return contains(src, pattern, false);
	}
	
	/**
	 * Only a String source can match: it is split on commas and each trimmed token is compared
	 * with the trimmed pattern, so "a, B" contains "b" when the check is not case sensitive; any
	 * other type returns false.
	 */
	public static boolean contains(Object src, String pattern, boolean caseSensitive){
		if(src instanceof String){
			pattern = pattern.trim();
			for(String srcToken : ((String)src).split(",")){
				if(caseSensitive){
					if(srcToken.trim().equals(pattern) ) return true;
				}
				else{
					if(srcToken.trim().equalsIgnoreCase(pattern) ) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Dates use the format as a SimpleDateFormat pattern. Strings go through MultiValueFormat when
	 * the format is one, or are formatted as numbers when the format looks like "#,##0.00" or
	 * "0.0%" and the value is numeric. Everything else falls back to toString, so a null val
	 * throws there.
	 */
	public static String format(Object val, String format){
		if(val instanceof Date){
			return new SimpleDateFormat(format).format((Date)val);
		}
		else if(val instanceof String){
			if(MultiValueFormat.isMultiValueFormat(format)){
				return new MultiValueFormat(format).format((String)val);
			}
			else if(format.matches("[-+]?([#0]+,?)*[#0]+[.]?[#0]*[%]?") && NumberUtil.isNumber(val)){
				//数字
				DecimalFormat df = new DecimalFormat(format);
				df.applyPattern(format);
				
				int maxFractionDigits = df.getMaximumFractionDigits();
				int minFractionDigits = df.getMinimumFractionDigits();
				// A percent pattern multiplies the value by 100 when printing, so two more digits
				// are kept before rounding; for example, "0.0%" with 0.12345 rounds to 0.123 at
				// scale 3 and prints 12.3%.
				if(format.endsWith("%")) maxFractionDigits+=2;
				
				BigDecimal num = NumberUtil.parseBigDecimal(val);
				// Rounds HALF_UP here instead of relying on DecimalFormat's default HALF_EVEN
				// rounding.
				num = num.setScale(maxFractionDigits, RoundingMode.HALF_UP);
				
				return df.format(num);
			}
		}
		return val.toString();
	}
	
	public static int getLevelDepth(String dw, String hierarchyName, Boolean includeCumu){
		return getLevelDepth("", dw, hierarchyName, includeCumu);
	}
	
	/**
	 * Each name in a comma-separated list is measured on its own; the result is the smallest depth
	 * when includeCumu is true and the largest otherwise, so depths 2 and 4 give 2 or 4. A comma
	 * at index 0 does not count as a separator.
	 */
	public static int getLevelDepth(String packName, String dw, String hierarchyName, Boolean includeCumu){
		if(hierarchyName.indexOf(",") > 0){
			int maxVal = 0;
			int minVal = Integer.MAX_VALUE;
			for(String tmp : hierarchyName.split(",")){
				int levelDepth = getLevelDepth(packName,dw, tmp, includeCumu);
				if (levelDepth < minVal){
					minVal = levelDepth;
				}
				if(levelDepth > maxVal){
					maxVal = levelDepth;
				}
			}
			return 	includeCumu	? minVal : maxVal ;
		}
		HierarchyDefine hierarchy = HierarchyManager.getHierarchyDefine(packName, dw);
		
		return hierarchy.getMemberLevelDepth(hierarchyName);
	}
	
	
	public static String decendants(String dw, String member, String level, String selectMode){
		return decendants("", dw, member, level, selectMode);
	}
	
	/**
	 * For a single member, lists its descendants at the given level and select mode and joins
	 * their unique names with commas, trimming the trailing comma; an empty list gives "".
	 */
	public static String decendants(String packName, String dw, String member, String level, String selectMode){
		if(member.indexOf(",") > 0){
			return decendants(packName, dw, member.split(","), level, selectMode);
		}
		HierarchyDefine hierarchy = HierarchyManager.getHierarchyDefine(packName, dw);
		List<HeaderCell> list = hierarchy.descendants(member, level,selectMode);
		
		StringBuilder res = new StringBuilder();
		for(HeaderCell cell : list){
			res.append(cell.getMemberUniqueName()).append(",");
		}
		if(res.length()>0){
			res.setLength(res.length() - 1);
		}
		
		return res.toString();
	}
	
	/**
	 * 合并多个成员的后代，返回以,分割的成员唯一名
	 */
	public static String decendants(String packName, String dw, String[] members, String level, String selectMode){
		
		// Gathers the descendants of every member into a HashSet, so a cell reached from two
		// members appears once; the output follows the set's iteration order, not the order of the
		// members.
		HierarchyDefine hierarchy = HierarchyManager.getHierarchyDefine(packName, dw);
		
		Set<HeaderCell> set = new HashSet<HeaderCell>();
		for(String member:members){
			set.addAll(hierarchy.descendants(member, level, selectMode));
		}
		
		StringBuilder res = new StringBuilder();
		for(HeaderCell cell : set){
			res.append(cell.getMemberUniqueName()).append(",");
		}
		if(res.length()>0){
			res.setLength(res.length() - 1);
		}
		return res.toString();
	}
	
	/**
	 * 获取维度/字典 指定成员的属性值，如果存在多个成员用,分割开
	 */
	public static String getMemberProperty(String packName, String dw, String member, String property){
		// The hierarchy is tried first, and when it is non-null it answers every member; in the
		// multi-member case each value is appended as returned.
		HierarchyDefine hierarchy = HierarchyManager.getHierarchyDefine(packName, dw);
		String[] members = member.split(",");
		if(hierarchy!=null ){
			if(members.length > 1){
				StringBuilder  res = new StringBuilder();
				for(String memberTmp : members){
					res.append(hierarchy.getMemberProperty(memberTmp, property)).append(",");
				}
				res.setLength(res.length()-1);
				return res.toString();
			}
			return hierarchy.getMemberProperty(member, property);
		}
		
		// Without a hierarchy the dictionary is used: null values are skipped in the joined list,
		// and a single member with no value returns null.
		DictionaryDefine dictionary = DictionaryManager.getDictionaryDefine(packName, dw);
		if(dictionary != null){
			Map<String, Map<String,Object>> dic = DictionaryManager.getDictionary(packName, dw);
			if(members.length > 1){
				StringBuilder res = new StringBuilder();
				for(String tmp : members){
					Object obj = dic.get(tmp).get(property);
					if(obj!=null){
						res.append(obj.toString()).append(",");
					}
				}
				if(res.length()>0){
					res.setLength(res.length()-1);
				}
				return res.toString();
			}
			Object obj = dic.get(member).get(property);
			if(obj!=null){
				return obj.toString();
			}
			return null;
		}
		else{
			throw new BicenterException(String.format("维度或字典:%s 不存在！", dw));
		}
	}
	
	/**
	 * 将年、季度/半年、月、旬或日格式的字符串转换为日期
	 */
	public static Date dcToDate(String dateStr) {
		// The calendar starts at the current time, so milliseconds are never cleared, and the
		// branches that pass five arguments also keep the current seconds. The length of dateStr
		// picks the period: 4 is a year, 5 a quarter (1-4) or half (5, 6), 6 a month, 7 a month
		// plus ten-day part, and 8 a full date. For example, "20232" becomes June 1, 2023.
		GregorianCalendar tmp = new GregorianCalendar();
		String year = dateStr.substring(0,4);
		int yearInt = Integer.parseInt(year);
		
		int length = dateStr.length();
		if (length == 4) {
			// Months are zero-based, so 11 here is December, the first day of the year's last
			// month.
			tmp.set(yearInt, 11, 1, 0, 0,0);
		}else if (length ==5) {
			String quarter = dateStr.substring(4,5);
			if (quarter.equalsIgnoreCase("1")) {
				tmp.set(yearInt, 2, 1, 0, 0,0);
			}else if (quarter.equalsIgnoreCase("2")) {
				tmp.set(yearInt, 5, 1, 0, 0,0);
			}else if (quarter.equalsIgnoreCase("3")) {
				tmp.set(yearInt, 8, 1, 0, 0,0);
			}else if (quarter.equalsIgnoreCase("4")) {
				tmp.set(yearInt, 11, 1, 0, 0,0);
			}else if (quarter.equalsIgnoreCase("5")) {
				tmp.set(yearInt, 5, 1, 0, 0,0);//上半年
			}else if (quarter.equalsIgnoreCase("6")) {
				tmp.set(yearInt, 11, 1, 0, 0,0);//下半年
			}
		}else if (length == 6) {
			String month = dateStr.substring(4,6);
			tmp.set(yearInt, Integer.parseInt(month) - 1, 1, 0, 0);
		}else if (length == 7) {
			String month = dateStr.substring(4,6);
			String flag= dateStr.substring(6,7);
			int monthint= Integer.parseInt(month);
			// Ten-day parts 1, 2 and 3 map to days 1, 11 and 21; for example, "2023052" becomes
			// May 11, 2023.
			if (flag.equalsIgnoreCase("1")) {
				tmp.set(yearInt, monthint - 1, 1, 0, 0);
			}else if (flag.equalsIgnoreCase("2")) {
				tmp.set(yearInt, monthint - 1, 11, 0, 0);
			}else if (flag.equalsIgnoreCase("3")) {
				tmp.set(yearInt, monthint - 1, 21, 0,0,0);
			}
		}else if (length == 8) {
			String month = dateStr.substring(4,6);
			String day = dateStr.substring(6,8);
			
			tmp.set(yearInt, Integer.parseInt(month) - 1, Integer.parseInt(day), 0, 0,0);
		}
		return tmp.getTime();
	}
	
	/**
	 * 转化日期为指定的格式
	 * y:年
	 * ym:年月
	 * ymt:年月＋旬
	 * ys:年＋变形上半年（1-6月）下（7-12月）
	 * yq:年＋季度
	 * @param dateStr
	 * @return
	 */
	public static String dcConvertDate(String dateStr,String cycle) {
		//先转换成date类型
		Date date = dcToDate(dateStr);
		
		if ("y".equalsIgnoreCase(cycle)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy");
			return df.format(date);
		}else if ("ym".equalsIgnoreCase(cycle)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
			return df.format(date);
		}else if ("ymt".equalsIgnoreCase(cycle)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
			int day = date.getDate();
			// Days 1-10 give 1 and days 11-20 give 2; day 31 gives 1+30/10=4, which is clamped to
			// 3.
			int flag = 1 +(day - 1)/10;
			if (flag > 3) {
				flag = 3;
			}
			return String.format("%s%s", df.format(date),flag);
		}else if ("ys".equalsIgnoreCase(cycle)) {
			// getMonth is zero-based, so January to June (0-5) give 5 and July to December give 6.
			int month = date.getMonth();
			SimpleDateFormat df = new SimpleDateFormat("yyyy");
			int rtn = 5;
			if (month >= 6) {
				rtn = 6;
			}
			return String.format("%s%s", df.format(date),rtn);
		}else if ("yq".equalsIgnoreCase(cycle)) {
			int month = date.getMonth();
			// For example, August is month 7, so the quarter is 1+7/3=3.
			int flag = 1+ month / 3;
			SimpleDateFormat df = new SimpleDateFormat("yyyy");
			return String.format("%s%s", df.format(date),flag);
		}
		throw new RuntimeException("未知的数据格式：" + cycle);
	}
	
	/**
	 * Placeholders in trueStr are filled from params before FunctionUtil.iif chooses, based on
	 * src, between the filled text and "".
	 */
	public static String sqlWhereIf(Object src, String trueStr,Object params) throws IllegalExpressionException{
		trueStr = applyPlaceholders(trueStr, params);
		//将其转成if表达式
		return (String) FunctionUtil.iif(src, trueStr,"");
	}
	
	/**
	 * 值非空时返回以该值替换占位符后的模板，否则返回空串
	 * @throws IllegalExpressionException 
	 */
	public static String sqlWhereIfNotNull(Object src, String template) throws IllegalExpressionException{
		template = applyPlaceholders(template, src);
		// The template is filled first, and "" is returned when src is blank; for example, "a"
		// with "and f = '{*}'" gives "and f = 'a'".
		return (String) FunctionUtil.iif(FunctionUtil.isBlank(src),"",template);
	}
	
	private static String applyPlaceholders(String template, Object params){
		//1、占位符替换
		String key = "[{][^}{]*[}]";
		String val = template;
		String[] tokens = StringUtil.greps(template, key);
		
		for(String token : tokens){
			val = token.substring(1, token.length() - 1);
			if(MultiValueFormat.isMultiValueFormat(val)){
				val = new MultiValueFormat(val ).format(params==null?null:((String)params).replace("'", "''"));
			 	template = template.replace(token, val);
			}
			else{
				val = val.replaceAll("[*]", params==null?"":params.toString().replace("'", "''"));
				
				template = template.replace(token, val);
			}
		}
		
		return template;
	}
	
	public static String sqlWhereHierarchyIn(){
		return null;
	}
	
	/**
	 * Below 1000 tokens, a single list is built that skips blank tokens and doubles quotes: "f"
	 * with "a,,b" gives f in ('a','b'), and all-blank input gives f in ().
	 */
	public static String sqlWhereIn(String fieldName, String val){
		String format = "%s in (%s)";
		String[] tokens = val.split(",");
		
		if(tokens.length < 1000){
			StringBuilder sb = new StringBuilder();
			for(String t : tokens){
				if(StringUtil.isNullOrBlank(t)){
					continue;
				}
				sb.append(String.format("'%s'",t.replace("'", "''")));
				sb.append(",");
			}
			if(sb.length() > 0){
				sb.setLength(sb.length() -1);
			}
			return String.format(format, fieldName, sb);
		}
		else{
			//每901个成员生成一个sql片段
			int count = 0;
			// At 1000 tokens or more, the groups are joined by " or " inside parentheses; for
			// example, 2000 non-blank values give groups of 901, 901 and 198.
			StringBuilder sqlFrag = new StringBuilder();
			sqlFrag.append("(");
			StringBuilder items = new StringBuilder();
			for(String t : tokens){
				if(StringUtil.isNullOrBlank(t)){
					continue;
				}
				items.append(String.format("'%s'",t.replace("'", "''")));
				items.append(",");
				count++;
				if(count > 900){
					count = 0;
					items.setLength(items.length() -1);
					String item = String.format(format, fieldName, items);
					items.setLength(0);
					
					sqlFrag.append(item);
					sqlFrag.append(" or ");
				}
			}
			if(items.length() > 0){
				items.setLength(items.length() -1);
				sqlFrag.append(String.format(format, fieldName, items));
				sqlFrag.append(" or ");
			}
			// Removes the final 4-character " or "; when no group was added the result is "()".
			if(sqlFrag.length() > 4)
				sqlFrag.setLength(sqlFrag.length() - 4);
			sqlFrag.append(")");
			return sqlFrag.toString();
		}
	}
	
	/**
	 * Prints four sample templates filled for sample values, the first of them using a
	 * MultiValueFormat token.
	 */
	public static void main(String[] args){
		try{
			String res = sqlWhereIfNotNull("a,b,c", "and fieldi in ({|'*'|,})");
			System.out.println(res);
			res =  sqlWhereIfNotNull("a", "and fieldi = {*}");
			System.out.println(res);
			res =  sqlWhereIfNotNull("a", "and fieldi = '{*}'");
			System.out.println(res);
			res =  sqlWhereIfNotNull("a", "and fieldi = {'*'}");
			System.out.println(res);
		}
		catch(IllegalExpressionException e){
			e.printStackTrace();
		}
	}
}
