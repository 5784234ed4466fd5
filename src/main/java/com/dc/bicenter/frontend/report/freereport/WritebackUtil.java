/*
 * Writes a report section back to a database table as one transaction: a delete of matching rows,
 * then one insert per result row that holds data. Fixed columns come from report variables and
 * constants in the WritebackDefine. They give the leading insert columns and, when flagged for
 * query use, the delete filter. Mapped columns are read from the result set's cells, converted by
 * each MapDefine, and executed through commons-dbutils on a connection from DataSrcManager.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.freereport.WritebackDefine.MapDefine;
import com.dc.bicenter.frontend.report.result.ContextAwareDataCell;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.FormulaDataCell;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.frontend.report.result.UnitConverter;
import com.dc.bicenter.util.NumberUtil;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;

public class WritebackUtil {
    public static void writeback(ReportDefine reportDefine, int sectionIdx, ReportResultSet resultSet, IContext ctx) throws SQLException, ClassNotFoundException, PropertyVetoException{
        // Report variable values are taken from the local-scope parameters holder, which must be
        // present before writeback runs.
        ParametersHolder paramsHolder=(ParametersHolder)ctx.getAttribute("globleParams", IContext.ContextScope.local);
        ArrayList<ClauseAndParams> statements=new ArrayList();
        StringBuilder whereCaluse=new StringBuilder();
        ArrayList whereParams=new ArrayList();
        StringBuilder colName=new StringBuilder();
        List colValues=new ArrayList();
        WritebackDefine writebackDefine=reportDefine.getWritebackDef();
        
        //组装删除语句，取固定值与报表变量值作为过滤条件
        Map<String, MapDefine> fixedFieldsMap=writebackDefine.getFieldViarableMap();
        for(String field:fixedFieldsMap.keySet()){
            colName.append(field);
            colName.append(",");
            MapDefine mapDefine=fixedFieldsMap.get(field);
            String literalOrVar=mapDefine.getVal();
            // Variable references in the mapped value are passed through the parameters holder
            // before conversion.
            String val=paramsHolder.setParameters(literalOrVar, false);
            colValues.add(convertValue(mapDefine, val));
            if(mapDefine.isUseAsQuery()){
                whereCaluse.append(field + "=? and ");
                whereParams.add(convertValue(mapDefine, val));
            }
        }
        
        // Constants are converted as written, with no variable substitution.
        Map<String, MapDefine> constanceMap=writebackDefine.getConstanceMap();
        for(String field:constanceMap.keySet()){
            colName.append(field);
            colName.append(",");
            MapDefine mapDefine=constanceMap.get(field);
            String literalOrVar=mapDefine.getVal();
            colValues.add(convertValue(mapDefine, literalOrVar));
            if(mapDefine.isUseAsQuery()){
                whereCaluse.append(field + "=? and ");
                whereParams.add(convertValue(mapDefine, literalOrVar));
            }
        }
        
        // With no query fields the delete has no filter and so clears the whole table before the
        // inserts.
        String deleteClause=String.format("delete %s", writebackDefine.getTableName());
        if(whereParams.size()>0){
            // Cutting four characters drops the final "and ", e.g. "a=? and b=? and " becomes "a=?
            // and b=? ".
            whereCaluse.setLength(whereCaluse.length()-4);
            deleteClause=String.format("delete %s where %s", writebackDefine.getTableName(), whereCaluse);
        }
        ClauseAndParams deleteSql=new ClauseAndParams(deleteClause, whereParams);
        
        //组装insert语句
        Map<String, MapDefine> colFiledMap=writebackDefine.getColFiledMap();
        for(int rowIdx=0;rowIdx<resultSet.getDataRowCount();rowIdx++){
            StringBuilder colList=new StringBuilder();
            ArrayList params=new ArrayList();
            boolean hasData=false;
            for(String columnName : colFiledMap.keySet()){
                MapDefine mapDefine=colFiledMap.get(columnName);
                // A column that cannot be mapped to the section gives an index below zero and
                // leaves the value null.
                int colIdx=reportDefine.getSections().get(sectionIdx).convertCellColumnIdx(columnName);
                Object value = null;
                if(colIdx>=0){
                    DataCell cell = resultSet.getCells().getCell(colIdx, rowIdx);
                    // The converter and formula context are attached before any value is read, so
                    // formatted and computed values reflect them.
                    cell.setNumberConverter(UnitConverter.getConverter(ctx));
                    if (cell instanceof ContextAwareDataCell) {
                        FormulaDataCell.attachCalculateContext(cell, colIdx, rowIdx, ctx);
                    }
                    if("number".equalsIgnoreCase(mapDefine.getValType())){
                        // The raw cell value is used only when the policy equals this exact label;
                        // otherwise the formatted text is parsed.
                        if("取原始值".equalsIgnoreCase(mapDefine.getGetValPolicy())){
                            value=cell.getLiteralValue();
                        }else{
                            String valueStr=cell.getFormatedValue().trim();
                            if(StringUtil.isNullOrBlank(valueStr)){
                                // Blank formatted text becomes an empty string, which convertValue
                                // then hands to parseValue.
                                value="";
                            }else{
                                if(NumberUtil.isNumber(valueStr)){
                                    value=NumberUtil.parseNumber(valueStr);
                                }else{
                                    // This throws while statements are still being built, so no
                                    // SQL runs and the table is left unchanged.
                                    throw new BicenterException("单元格为非数值类型，与回写数据表类型不匹配！");
                                }
                            }
                        }
                    }else{
                        value=cell.getFormatedValue();
                    }
                }
                // Only columns flagged as data decide whether a row is written: non-blank text or
                // any non-String value, null included, marks the row.
                if(mapDefine.isUseAsData()){
                    if(value instanceof String){
                        if(((String)value).trim().length()>0){
                            hasData=true;
                        }
                    }else{
                        hasData=true;
                    }
                }
                colList.append(mapDefine.getField());
                colList.append(",");
                params.add(convertValue(mapDefine, value));
            }
            if(hasData){
                // Fixed values are put first so parameter order matches colName followed by
                // colList.
                params.addAll(0, colValues);
                StringBuilder placeHolders=new StringBuilder();
                for(int i=0;i<params.size();i++){
                    placeHolders.append("?");
                    if(i<params.size()-1){
                        placeHolders.append(",");
                    }
                }
                // The trailing comma is removed from colList, or from colName when there are no
                // mapped columns, e.g. "org,period," plus "amt," becomes "org,period,amt".
                if(colList.length()>0){
                    colList.setLength(colList.length()-1);
                }else{
                    colName.setLength(colName.length()-1);
                }
                String insertSql=String.format("insert into %s (%s%s) values (%s)", writebackDefine.getTableName(), colName, colList, placeHolders);
                ClauseAndParams oneRow=new ClauseAndParams(insertSql, params);
                statements.add(oneRow);
            }
        }
        executeUpdates(reportDefine.getPackageName(), writebackDefine.getDataSrc(), deleteSql, statements);
    }
    
    /**
     * Strings are parsed by the MapDefine; numbers and other objects pass through unchanged.
     */
    private static Object convertValue(MapDefine mapDefine, Object obj){
        if(obj instanceof String){
            return mapDefine.parseValue((String)obj);
        }else{
            return obj;
        }
    }
    
    /**
     * Runs the delete and then every insert on one connection and commits once, so either all of
     * them apply or, on SQLException, none do.
     */
    private static void executeUpdates(String packName, String dataSrc, ClauseAndParams deleteSql, ArrayList<ClauseAndParams> statements) throws SQLException, ClassNotFoundException, PropertyVetoException {
        Connection cn = null;
        boolean autoCommit = true;
        try{
            cn=DataSrcManager.getConnection(packName, dataSrc);
            autoCommit=cn.getAutoCommit();
            // The original auto-commit flag is kept so it can be restored before the connection is
            // closed.
            cn.setAutoCommit(false);
            QueryRunner queryRunner = new QueryRunner();
            queryRunner.update(cn, deleteSql.getClause(), deleteSql.getParams());
            for(ClauseAndParams oneRow:statements){
                queryRunner.update(cn, oneRow.getClause(), oneRow.getParams());
            }
            cn.commit();
        }catch(SQLException e){
            // The rollback is followed by rethrowing the original exception to the caller.
            DbUtils.rollback(cn);
            throw e;
        }finally{
            if(cn!=null){
                try{
                    // Failure to restore auto-commit is ignored so the connection is still closed.
                    cn.setAutoCommit(autoCommit);
                }catch(SQLException ignore){
                }
            }
            DbUtils.close(cn);
        }
    }
}
