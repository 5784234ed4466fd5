/*
 * Finds "sqlName!fieldName" references in captions and splits them into their two names.
 */
package com.dc.bicenter.frontend.report.freereport;

public class RowsetValueRef {

	/**
	 * An optional sql name, '!', then a non-empty field name, with no commas, '?', '=', '&' or
	 * spaces.
	 */
	public static final String NoConditionPattern = "[^,，?=&  ]*![^,，?=&  ]+";
	public static final String BoundPattern = "[{]([^,，?=&  {}]*![^,，?=&  {}]+){1}?[}]";

	public static boolean isMatch(String caption) {
		return caption.matches(NoConditionPattern);
	}

	public static DataDef getDataDef(String caption) {
		String exp = StringUtil.grep(caption, NoConditionPattern);
		if (exp.length() > 0) {
			String[] sg = exp.split("!");
			// "ds1!amt" gives sqlName "ds1" and fieldName "amt"; "!amt" gives an empty sqlName.
			return new DataDef(sg[0], sg[1]);
		} else {
			return null;
		}
	}

	public static class DataDef {
		public String sqlName;
		public String fieldName;

		public DataDef(String name, String field) {
			this.sqlName = name;
			this.fieldName = field;
		}

	}
}
