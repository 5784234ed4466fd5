/*
 * Converts between a comma-separated value list and a quoted, delimited form, both set by one
 * definition string. The constructor splits the pipe-enclosed part into a prefix and a suffix and
 * keeps the rest as the separator. format wraps and joins the items, and deformat strips them back
 * to commas.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;

public class MultiValueFormat {
	private String[] quoters=null;
	private String spliter=null;
	
	public MultiValueFormat(String def) {
		String mvdef = StringUtil.grep(def, "[|].*[|]");
		if(!isMultiValueFormat(mvdef))
			throw new BicenterException("多选控件格式串定义有错！");
		// Strips the enclosing pipes and splits on '*'; only the first two pieces serve as prefix
		// and suffix.
		quoters = mvdef.substring(1,mvdef.length()-1).split("[*]");
		if(quoters.length<2)
			throw new BicenterException("多选控件格式串定义有错！");
		// Everything outside the pipes becomes the separator placed between wrapped items.
		spliter = def.replaceAll("[|].*[|]","");
	}
	public static boolean isMultiValueFormat(String def){
		String mvdef = StringUtil.grep(def, "[|].*[|]");
		return !StringUtil.isNullOrBlank(mvdef);
	}
	public String format(String v) {
		if(StringUtil.isNullOrBlank(v.trim()))
			return v;
		// Example: quoters ' and ' with separator ',' turn "a, ,b" into 'a','b', dropping the
		// blank item.
		String tpl = quoters[0]+"%s"+quoters[1];
		String[] items = v.split(",");
		StringBuilder sb = new StringBuilder();
		for(String item:items){
			item = item.trim();
			if(!StringUtil.isNullOrBlank(item)){
				sb.append(String.format(tpl, item));
				sb.append(spliter);
			}
		}
		// Removes the separator appended after the last item.
		sb.setLength(sb.length()-spliter.length());
		return sb.toString();
	}
	public String deformat(String val) {
		String[] items = val.split(spliter);
		StringBuilder sb = new StringBuilder();
		for(String item:items){
			// Assumes each piece still carries the prefix and suffix that format added.
			sb.append(item.substring(quoters[0].length(),item.length()-quoters[1].length()));
			sb.append(",");
		}
		sb.setLength(sb.length()-1);
		return sb.toString();
	}
	public String[] getQuoters() {
		return quoters;
	}

	public void setQuoters(String[] quoters) {
		this.quoters = quoters;
	}

	public String getSpliter() {
		return spliter;
	}

	public void setSpliter(String spliter) {
		this.spliter = spliter;
	}
	
	
}
