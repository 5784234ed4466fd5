/*
 * Holds a set of boolean validation expressions and a list of aliased report references, and is
 * serializable with them. getExpresions picks the expressions for a section by taking the part of
 * each expression's left side before the first "!". Report references are found by alias, ignoring
 * case, either as an index or as the object itself. ReportInfo.getParsedParams expands its
 * parameter template against a map of values and splits the result into key/value pairs.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidateRuleSet implements Serializable{
    private static final long serialVersionUID = 1L;
    List<BooleanExpression> expressions=new ArrayList<BooleanExpression>();
    List<ReportInfo> reportInfos=new ArrayList<ReportInfo>();
    
    /**
     * The section is the text before the first "!": a left side of "Sales!A1" matches "sales" or
     * "SALES", and a left side with no "!" is compared whole. A null sectionName throws
     * NullPointerException once any expression exists, because equalsIgnoreCase is called on it.
     */
    public List<BooleanExpression> getExpresions(String sectionName){
        List<BooleanExpression> expressionOfSection=new ArrayList<BooleanExpression>();
        for(BooleanExpression expression:expressions){
            if(sectionName.equalsIgnoreCase(expression.left.split("!")[0])){
                expressionOfSection.add(expression);
            }
        }
        return expressionOfSection;
    }
    
    public void addReportInfo(String reportName, String reportalias, String params){
        reportInfos.add(new ReportInfo(reportName, reportalias, params));
    }
    
    /**
     * Returns the first matching index, so with duplicate aliases the earliest added wins; -1
     * means no match.
     */
    public int getReportInfoIdx(String reportAlias){
        for(int i=0;i<reportInfos.size();i++){
            if(reportInfos.get(i).reportAlias.equalsIgnoreCase(reportAlias)){
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Returns null for an index at or beyond the list size.
     */
    public ReportInfo getReportInfo(int idx){
        if(idx<reportInfos.size()){
            return reportInfos.get(idx);
        }else{
            return null;
        }
    }
    
    /**
     * Unlike getReportInfoIdx, a missing alias is not signalled by a return value: it throws
     * BicenterException with the alias in its message.
     */
    public ReportInfo getReportInfo(String reportAlias){
        for(ReportInfo reportInfo:reportInfos){
            if(reportAlias.equalsIgnoreCase(reportInfo.reportAlias)){
                return reportInfo;
            }
        }
        throw new BicenterException(String.format("别名为 %s 的报表不存在！", reportAlias));
    }
    
    public static class ReportInfo implements Serializable{
        private static final long serialVersionUID = 1L;
        String reportName;
        String reportAlias;
        String reportParams;
        public ReportInfo(String name, String alias, String params){
            this.reportName=name;
            this.reportAlias=alias;
            this.reportParams=params;
        }
        public String getReportName() {
            return reportName;
        }
        public void setReportName(String reportName) {
            this.reportName = reportName;
        }
        public String getReportAlias() {
            return reportAlias;
        }
        public void setReportAlias(String reportAlias) {
            this.reportAlias = reportAlias;
        }
        public String getReportParams() {
            return reportParams;
        }
        public void setReportParams(String reportParams) {
            this.reportParams = reportParams;
        }
        /**
         * The template is first expanded against params, then split on "&" and "=". For example,
         * an expanded text "Year=2020&flag" yields {"year":"2020","flag":""}. Keys are trimmed and
         * lowercased, but values are kept as they are. For "k=a=b" only "a" is kept, since text
         * after a second "=" is dropped. A repeated key keeps its last value.
         */
        public Map<String, String> getParsedParams(Map<String, String> params){
            Map<String, String> map=new HashMap<String, String>();
            ExpressionString expression=ExpressionString.parse(reportParams);
            ParametersHolder holder=new ParametersHolder(null, params);
            String parseParms=expression.getText(holder);
            String[] paramAr=parseParms.split("&");
            for(String param:paramAr){
                String[] pair=param.split("=");
                map.put(pair[0].trim().toLowerCase(), pair.length<2?"":pair[1]);
            }
            return map;
        }
    }
}
