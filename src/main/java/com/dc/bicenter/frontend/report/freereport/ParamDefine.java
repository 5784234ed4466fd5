/*
 * Serializable description of one report parameter, holding its name, variable name, data type,
 * input control kind, usage and related text settings, each starting as an empty string. The
 * predicates compare the input field case-insensitively with control kinds such as select,
 * calendar or text, and the usage field with two fixed labels. readBracketValues splits an "A(B)"
 * label into its outer and bracketed parts.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.io.Serializable;

public class ParamDefine implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	String name = "";			// 参数名
	String varName = ""; 		// 参数对应变量名
	String varCapName = "";		// 变量显示名
	String dataType = "";		// 参数数据类型
	String dataFormat = "";		// 参数输入格式
	String input = "";			// 参数输入类型
	String inputCtrlAttrs = "";	// InputControl attributes string
	String disableCondition = "";// disable条件
	String inputScope = "";		// 参数输入范围
	String defaultVal = "";		// 参数默认值
	String usage = ""; 			// 参数用途
	String extraText1 = "";

	String inputOption = "";	// 输入选项

	String extraText2 = "";
	
	/**
	 * 将"A(B)"的格式读出为"A"和"B"并插入要返回的字符串数组的0和1号
	 * @param origValue
	 * @return
	 */
	public static String[] readBracketValues(String origValue){
		String first;
		String second;
		String ori = origValue;
		String ret[] = new String[2];
		String tmp = com.dc.bicenter.frontend.report.freereport.StringUtil.grep(ori, "[(\uff08].*[)\uff09]");
		// When no bracketed part is found, the whole value becomes element 1 and element 0 stays
		// null; "Region", for example, gives [null, "Region"].
		if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(tmp)) {
			second = ori;// 没有括号时整个值作为second
		}
		else{
			// Drops the first and last characters, which are the brackets themselves, leaving only
			// the inner text.
			tmp = tmp.substring(1, tmp.length()-1);
			second = tmp;// 括号里的文字

			// The greedy pattern removes everything from the first opening bracket to the last
			// closing one, and either bracket may take either of two forms. So "Sales(Amount)"
			// yields ["Sales", "Amount"], while text after the closing bracket stays in element 0.
			tmp = ori.replaceAll("[(\uff08].*[)\uff09]", "");
			first = tmp.trim();
			
			ret[0] = first;
		}
		ret[1] = second;
		
		return ret;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public String getVarCapName() {
		return varCapName;
	}
	public void setVarCapName(String varCapName) {
		this.varCapName = varCapName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}
		
	public String getInputCtrlAttrs() {
		return inputCtrlAttrs;
	}

	public void setInputCtrlAttrs(String inputCtrlAttrs) {
		this.inputCtrlAttrs = inputCtrlAttrs;
	}

	public String getDisableCondition() {
		return disableCondition;
	}
	public void setDisableCondition(String disableCondition) {
		this.disableCondition = disableCondition;
	}
	
	public String getInputScope() {
		return inputScope;
	}

	public void setInputScope(String inputScope) {
		this.inputScope = inputScope;
	}

	public String getDefaultVal() {
		return defaultVal;
	}

	public void setDefaultVal(String defaultVal) {
		this.defaultVal = defaultVal;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}
	
	/**
	 * Reading depends always throws, and setDepends ignores its argument, so this class keeps no
	 * dependency value.
	 */
	public String getDepends() {
		throw new RuntimeException("not support anymore!");
	}

	public void setDepends(String depends) {
	}

	public String getInputOption() {
		return inputOption;
	}

	public void setInputOption(String inputOption) {
		this.inputOption = inputOption;
	}

	public boolean isOptionInput() {
		// True when the escaped character appears anywhere in inputOption; inputOption must be
		// non-null here because it is dereferenced directly.
		return inputOption.indexOf("\u53ef") >= 0;
	}
	
	/**
	 * 是否是选择列表参数
	 * 
	 */
	public boolean isSelect()
	{
		return "select".equalsIgnoreCase(getInput());
	}

	/**
	 * 是否是多选列表
	 * @return
	 */
	public boolean isMutiSelect(){
		// Matches only "multiSelect" in any letter case; a plain "select" is caught by isSelect
		// instead, so the two never both hold.
		return "multiSelect".equalsIgnoreCase(getInput());
	}
	
	/**
	 * 是否是日历参数
	 */
	public boolean isCalendar()
	{
		return "calendar".equalsIgnoreCase(getInput());
	}
	
	/**
	 * 是否是日期选择器
	 */
	public boolean isDatePicker()
	{
		return "datepicker".equalsIgnoreCase(getInput());
	}

	/**
	 * 是否是字符串输入
	 */
	public boolean isIText()
	{
		return "itext".equalsIgnoreCase(getInput());
	}
	
	/* <p> 是否仅是自由输入文本。</p>
	 */
	public boolean isText()
	{
		return "text".equalsIgnoreCase(getInput());
	}
	
	public boolean isDataConverter()
	{
		return "数据转换".equalsIgnoreCase(getUsage());
	}
	
	/**
	 *<p> 是否是数据精度参数</p>
	 * 
	 */
	public boolean isDataPrecision()
	{
		return "数据精度".equalsIgnoreCase(getUsage());
	}
}
