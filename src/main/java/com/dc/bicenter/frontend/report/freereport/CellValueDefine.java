/*
 * Parses a definition of the form name!(col=val,...)field, which also accepts the full-width bang
 * and parentheses, into a result set name, equality conditions and a value field. isMatch checks
 * the name and a row against the conditions, and calValue then reads the value field from that
 * row. parse returns null for text that does not fit the pattern.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过扫描数据集取单元格定义，
 * 
 * 格式如：结果集名!(字段1=值1,字段2=值2)取值字段，表示：从该结果集中查找满足条件的记录，
 * 取其取值字段的值，填充在构造此对象的单元格
 *
 */
public class CellValueDefine {

    static class ValueCondition{
        String  column;
        String  expectedValue;
    }
    /**
     * Requires text before the bang, one or more col=val pairs in parentheses, then a field;
     * braces are excluded from both ends.
     */
    public final static String regFullPattern = "[^{]+[!！][(（]([,]?[^+-/*()（）,]+=[^+-/*()（）,]+)+[)）][^}]+";
    final static String PARENS_PATTERN = "[(（].+[)）]";
    final static String DOLLAR_CALL_PATTERN = "[$][(（].*[)）]";

    String defString;
    String resultSetName;
    String valueField;
    List<ValueCondition> fieldConditions = new ArrayList<ValueCondition>();

    public static boolean isCalcExpression(String value) {
    	return FunctionUtil.isCalcExpression(value.trim());
    }

    public boolean isCalcExpression() {
        // Definitions built by parse are never treated as calculation expressions.
        return false;
    }

    public boolean isMatch(String resultBookName){
        if( !resultBookName.equalsIgnoreCase(resultSetName) ) return false;
        return true;
    }

    public boolean isMatch(String resultBookName,ResultSet rs) throws SQLException{
    	if( !isMatch(resultBookName) ) return false;
    	try {
    		for(ValueCondition vc : fieldConditions){
    			// A null column matches only an expected "null"; otherwise the column's text must
    			// equal the expected value, ignoring case and surrounding quotes.
    			if( rs.getObject(vc.column)==null && !"null".equalsIgnoreCase(stripQuotes(vc.expectedValue)) ) return false;
    			if( rs.getObject(vc.column)!=null && !rs.getObject(vc.column).toString().equalsIgnoreCase(stripQuotes(vc.expectedValue)) ) return false;
    		}
    	}catch(Exception e){
    		// Any failure, such as an unknown column, is rethrown with the definition text in the
    		// message.
    		throw new BicenterException(String.format("%s 定义有错！详细信息：<br/> %s",getDefString(),e.getMessage()),e);
    	}
    	return true;
    }

    private String stripQuotes(String str) {
    	if( StringUtil.isNullOrBlank(str) ) return str;
    	// Leading and trailing quotes are stripped independently, so 'x" also becomes x.
    	if( str.startsWith("\"") || str.startsWith("'") ) str = str.substring(1);
    	if( str.endsWith("\"") || str.endsWith("'") ) str = str.substring(0,str.length()-1);
		return str;
	}

	public String getDefString() {
        return defString;
    }

    public Object calValue(String resultBookName, ResultSet rs) throws SQLException {
        try {
            return CellValueSetter.getFieldValue(rs,valueField);
        } catch (Exception e) {
            throw new BicenterException(String.format("从查询 %s 中取字段  %s 的值时出错！",resultBookName,valueField),e);
        }
    }

    public static CellValueDefine parse(String cellValues) {
        if( !cellValues.matches(regFullPattern)) return null;
        CellValueDefine defineObj = new CellValueDefine();
        // E.g. "sales!(region='N')amount" gives the name "sales".
        defineObj.resultSetName = cellValues.split("[!！]")[0].trim();
        String expr = cellValues.substring(defineObj.resultSetName.length()+1).trim();
        String condExpr = StringUtil.grep(expr, PARENS_PATTERN).trim();
        // The value field is the text after the condition part, here amount.
        defineObj.valueField = expr.substring(condExpr.length()).trim();
        String condExpr2 = condExpr.replaceAll("[(（]","").replaceAll("[)）]","");
        for(String entry : condExpr2.split(",") ){
            ValueCondition value = new ValueCondition();
            // Expected values keep their quotes here and are stripped only when matching.
            String[] pair = entry.split("=");
            value.column = pair[0].trim();
            value.expectedValue= pair[1].trim();
            defineObj.fieldConditions.add(value);
        }
        validate(defineObj);
        defineObj.defString = cellValues;
        return defineObj;
    }

    private static void validate(CellValueDefine defineObj) {
        if( defineObj.resultSetName == null ){
            throw new BicenterException("取值单元格定义出错, 未指定结果集名称！");
        }

        for(ValueCondition vc : defineObj.fieldConditions){
            // Rejects pairs whose column trims to empty, such as "( =x)".
            if(vc.column == null || vc.column.length()==0 ) {
                throw new BicenterException("取值单元格定义出错, 未定义字段名！");
            }
        }
    }

}
