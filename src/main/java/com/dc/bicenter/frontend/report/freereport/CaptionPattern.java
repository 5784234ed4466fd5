/*
 * Fills {id} and {name} in a caption pattern with a field name and alias, and recovers the alias
 * from such a caption.
 */
package com.dc.bicenter.frontend.report.freereport;

public class CaptionPattern {
	public static String getCaption(String fieldName,String fieldAlias,String pattern){
		String caption;
		if( StringUtil.isNullOrBlank(pattern) || StringUtil.isNullOrBlank(fieldName) ){
			caption = fieldAlias;
		}else if( StringUtil.isNullOrBlank(fieldAlias) ){
			caption = fieldName;
		}else{
			// With the pattern "{id}-{name}", "F1" and "Sales" give "F1-Sales".
			caption = pattern.replace("{id}", fieldName).replace("{name}", fieldAlias);
		}
		return caption;
	}
	
	public static String parseNameFromCaption(String caption,String fieldName,String pattern){
		String fieldAlias;
		if( StringUtil.isNullOrBlank(pattern)){
			fieldAlias = caption;
		}else{
			// Drops {name} and fills {id}, leaving "F1-", which is then removed from the caption
			// to leave "Sales".
			fieldAlias = pattern.replace("{name}", "").replace("{id}", fieldName);
			fieldAlias = caption.replace(fieldAlias, "");
		}
		return fieldAlias;
	}
}
