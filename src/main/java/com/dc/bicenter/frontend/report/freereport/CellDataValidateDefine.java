/*
 * Holds a cell coordinate, its validation expressions and a name-keyed map of referenced report
 * managers, and renders the references and the expressions as JSON-like fragments.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CellDataValidateDefine implements Serializable{
	private static final long serialVersionUID = 1L;
    String cellCoordinate;
    List<String> expressions;
    /**
     * Created eagerly, so callers can fill it through the map that getRefReports returns.
     */
    Map<String,FreeReportResultSetManager> refReports = new HashMap<String,FreeReportResultSetManager>();
    
    public CellDataValidateDefine(){}
    
    public CellDataValidateDefine(String cellCoordinate,List<String> expressions){
        this.cellCoordinate = cellCoordinate;
        this.expressions = expressions;
    }

    public String getCellCoordinate() {
        return cellCoordinate;
    }

    public void setCellCoordinate(String cellCoordinate) {
        this.cellCoordinate = cellCoordinate;
    }

    public List<String> getExpression() {
        return expressions;
    }

    public void setExpression(List<String> expression) {
        this.expressions = expression;
    }
    
    public Map<String,FreeReportResultSetManager> getRefReports(){
    	return this.refReports;
    }

    public String getRefsJsonArray() {
    	StringBuilder sb = new StringBuilder();
    	// Each entry becomes {name:"...",file:...}, followed by a comma, and the comma after the
    	// last entry is kept too.
    	for(String name : refReports.keySet() ){
    		sb.append("{name:\""+name+"\",");
    		sb.append("file:"+refReports.get(name).toJson()+"},");
    	}
    	return sb.toString();
	}

	public String getExpressionsJsonArray() {
    	StringBuilder sb = new StringBuilder();
    	// Each expression is wrapped in double quotes and followed by a comma, e.g. a and b give
    	// "a","b", with no brackets.
    	for(String expr:expressions){
    		sb.append(String.format("\"%s\",", expr));
    	}
    	// Trims the final comma only when something was appended, so an empty list yields an empty
    	// string.
    	if( sb.length()>0 ){
    		sb.setLength(sb.length()-1);
    	}
		return sb.toString();
	}
}
