/*
 * Stores and reads a report's supplementary data rows in a relational table, keyed by the store
 * definition's field values, the report code and a STATUS column. Every read, delete and update
 * gets its WHERE clause from buildWhereClause, which combines a status set, an optional user id,
 * each store field bound to its locator parameter, and the definition file id. saveModifyData and
 * auditModifyData run their steps in one transaction on a connection from the store's data source,
 * then restore the earlier auto-commit mode and close it.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.report.QueryTemplate;
import com.dc.bicenter.frontend.report.result.ReportResultSet;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;

/**
 * Passes its constructor arguments straight to the parent locator; the inherited save always
 * throws here, so writes go through saveModifyData and auditModifyData.
 */
public class ModifyDataLocator extends FreeReportMdxResultSetDbLocator{
	// 状态：0 暂存，1 审批通过，2 审批退回，5 已提交，6 已审批
	private static final int[] allEditStatuses = new int[]{0,5,6};
	/**
	 * draftStatus and submittedStatus pick the rows deleteModifyDatas removes, modifiableStatuses
	 * and approvedStatus feed readModifyDatas, and waitingAuditStatuses feeds
	 * readWaitingAuditDatas; a one-element set yields a plain "STATUS=n" test.
	 */
	private static final int[] draftStatus = new int[]{0};
	private static final int[] submittedStatus = new int[]{5};
	private static final int[] modifiableStatuses = new int[]{5,6};
	private static final int[] approvedStatus = new int[]{6};
	private static final int[] waitingAuditStatuses = new int[]{1,2,5};
	public ModifyDataLocator(String reportCode,Map<String,String> args,int sidx,int pageIdx) {
		super(reportCode,args,sidx,pageIdx);
	}
	
	/**
	 * 读取补录数据：审核时包括已提交和已审批的数据，否则只读取已审批的数据
	 */
	public List<Object[]> readModifyDatas(ReportDefine define,boolean auditing){
		// Passing null as the user drops the USER_ID filter, so rows of every user come back,
		// oldest first by LAST_MODIFY_DATE.
		if(auditing)
			return queryModifyDatasByStatus(define,null,modifiableStatuses);
		else
			return queryModifyDatasByStatus(define,null,approvedStatus);
	}
	
	/**
	 * Rows come back sorted ascending by LAST_MODIFY_DATE, so the last element is the user's
	 * newest row with status 0, 5 or 6, as DATAS, comments, USER_ID, LAST_MODIFY_DATE, STATUS;
	 * null when there is none.
	 */
	public Object[] readDraft(ReportDefine define, String userId){
		List list = queryModifyDatasByDraft(define,userId,true);
		if(list.size()>0){
			return (Object[]) list.get(list.size()-1);
		}else
			return null;
	}
	
	/**
	 * Returns USER_ID, LAST_MODIFY_DATE, STATUS for statuses 1, 2 and 5 of all users, newest
	 * first; ModifyDataManager.checkRights relies on that order when it scans the rows.
	 */
	public List<Object> readWaitingAuditDatas(ReportDefine define){
		final String dataSrc = define.getModifyDataStoreDef().getDataSrc();
		ClauseAndParams where = buildWhereClause(define,null,waitingAuditStatuses);
		final String sql = String.format("select USER_ID,LAST_MODIFY_DATE, STATUS from %s %s order by LAST_MODIFY_DATE desc",
											getStoreTableName(define),where.clause);
		QueryTemplate<List<Object[]>> qt = new QueryTemplate<List<Object[]>>();
		return (List) qt.doQuery(define.getPackageName(),dataSrc,sql,new ArrayListHandler(),where.params.toArray(new Object[where.params.size()]));
	}
	
	
	/**
	 * A null or blank configured table name falls back to FIN_REPORT_MODIFY; any other name is
	 * trimmed.
	 */
	private String getStoreTableName(ReportDefine define) {
		String storeTableName = define.getModifyDataStoreDef().getTableName();
		if(StringUtil.isNullOrBlank(storeTableName))
			storeTableName = "FIN_REPORT_MODIFY";
		else
			storeTableName = storeTableName.trim();
		return storeTableName;
	}

	private List<Object[]> queryModifyDatasByDraft(ReportDefine define, String userId, boolean draft){
		// draft true selects statuses 0, 5 and 6; false selects only 6.
		return queryModifyDatasByStatus(define,userId,draft?allEditStatuses:approvedStatus);
	}

	/**
	 * Any failure, including getting the connection, is rethrown as BicenterException; the
	 * connection is closed in finally, and a close failure is only printed.
	 */
	private List<Object[]> queryModifyDatasByStatus(ReportDefine define, String userId, final int[] statuses){
		Connection conn = null;
		ClauseAndParams where = buildWhereClause(define,userId,statuses);
		final String sql = String.format("select DATAS,comments,USER_ID,LAST_MODIFY_DATE, STATUS from %s %s order by LAST_MODIFY_DATE",
								getStoreTableName(define),where.clause);
		try {
			conn = getConnection(define);
			QueryRunner query = new QueryRunner();
			return (List<Object[]>) query.query(conn, sql, new ArrayListHandler(),where.params.toArray(new Object[where.params.size()]));
		} catch (Exception e) {
			throw new BicenterException("查询补录数据出错！",e);
		}
		finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	protected Connection getConnection(ReportDefine define) throws ClassNotFoundException, SQLException, PropertyVetoException {
		final String dataSrc = define.getModifyDataStoreDef().getDataSrc();
		return DataSrcManager.getConnection(define.getPackageName(),dataSrc);
	}
	
	/**
	 * Maps each store field to the locator parameter named by the field's variable with every "$"
	 * removed, e.g. variable "$year" reads parameter "year"; an absent parameter gives a null
	 * value.
	 */
	private Map<String,Object> getFieldValues(ReportDefine define){
		Map<String,Object> fieldMap = new HashMap<String,Object>();
		if(define.getModifyDataStoreDef()==null)
			throw new BicenterException("未定义补录数据存储规则！");
		for(String field:define.getModifyDataStoreDef().getFieldNames()){
			String key = define.getModifyDataStoreDef().getVarValue(field).getVarName().replace("$", "");
			fieldMap.put(field, locatorParams.get(key));
		}
		return fieldMap;
	}
	
	/**
	 * draft true removes the user's status-0 rows and false removes status-5 rows, limited to the
	 * same field values and report code; the caller owns the connection and transaction.
	 */
	private void deleteModifyDatas(Connection conn, ReportDefine define, String userId, boolean draft) throws SQLException {
		ClauseAndParams where = buildWhereClause(define,userId,draft?draftStatus:submittedStatus);
		final String sql = String.format("delete from %s %s ", getStoreTableName(define),where.clause);
		QueryRunner query = new QueryRunner();
		query.update(conn, sql,where.params.toArray(new Object[where.params.size()]));

	}
	
	/**
	 * Example: statuses {5,6}, user "u1", one field ORG gives " where ( STATUS=5  or  STATUS=6 )
	 * and  USER_ID=? and  ORG=? and  REPORT_CODE=? " with params [u1, org value, def file id].
	 * Status numbers go into the text and other values are bound. The set needs at least one
	 * entry, since the else branch reads statuses[0].
	 */
	private ClauseAndParams buildWhereClause(ReportDefine define, String userId, final int[] statuses){
		Map<String,Object> flds = getFieldValues(define);
		StringBuilder where = new StringBuilder();
		ArrayList params = new ArrayList();
		where.append(" where ");
		if(statuses.length>1){
			where.append("(");
			for(int s=0;s<statuses.length;s++){
				where.append(String.format(" STATUS=%d ",statuses[s]));
				if(s<statuses.length-1)
					where.append(" or ");
			}
			where.append(") and ") ;
		}else
			where.append(String.format(" STATUS=%d and ",statuses[0]));
		if(!StringUtil.isNullOrBlank(userId))
			{where.append(" USER_ID=? and ");params.add(userId);}
		// Placeholder and value are added in the same iteration, so params stay aligned with the
		// "?" marks whatever order the map yields.
		for(String f:flds.keySet()){
			where.append(String.format(" %s=? and ", f));
			params.add(flds.get(f));
		}
		where.append(" REPORT_CODE=? ");params.add(getDefFileId());
		return new ClauseAndParams(where.toString(),params);
	}
	
	/**
	 * Columns are the store fields followed by the fixed ones. SECTION_IDX and PAGE come from the
	 * locator, CHUNK_IDX is 0, and STATUS and a random UUID as OPERATION_NO are formatted into the
	 * text. The bound values are the field values, then report code, DATAS, COMMENTS and USER_ID,
	 * matching the "?" order. Auto-commit is turned off here, so the caller must commit.
	 */
	private void insertModifyData(Connection conn,ReportDefine define,String jsonDatas,String comments, String userId, int status) throws SQLException {
		Map<String,Object> flds = getFieldValues(define);
		StringBuilder fieldNames = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		ArrayList params = new ArrayList();
		for(String f:flds.keySet()){
			if(fieldNames.length()>0)fieldNames.append(",");
			fieldNames.append(f);
			if(vals.length()>0)vals.append(",");
			vals.append("?");
			params.add(flds.get(f));
		}
		final int idx = sectionIdx;
		final int page = getPageNo();
		QueryRunner query = new QueryRunner();
		final String sqlSysdate = "INSERT INTO %s (%s,REPORT_CODE,SECTION_IDX,PAGE,CHUNK_IDX," +
								  "DATAS,COMMENTS,USER_ID,STATUS,OPERATION_NO,LAST_MODIFY_DATE) VALUES (%s,?,%d,%d,0,?,?,?,%d,'%s',SYSDATE) " ;
		final String sqlNow = "INSERT INTO %s (%s,REPORT_CODE,SECTION_IDX,PAGE,CHUNK_IDX," +
								  "DATAS,COMMENTS,USER_ID,STATUS,OPERATION_NO,LAST_MODIFY_DATE) VALUES (%s,?,%d,%d,0,?,?,?,%d,'%s',NOW()) " ;
		// The product name is matched case-insensitively: a name containing "mysql" gets NOW(),
		// every other database gets SYSDATE.
		final String sql = String.format(conn.getMetaData().getDatabaseProductName().toLowerCase().indexOf("mysql")>=0?sqlNow:sqlSysdate,
								  getStoreTableName(define),fieldNames.toString(),vals.toString(),
								  idx,page,status,UUID.randomUUID().toString());
		params.add(getDefFileId());
		params.add(jsonDatas);
		params.add(comments);
		params.add(userId);
		conn.setAutoCommit(false);
		query.update(conn, sql, params.toArray(new Object[params.size()]));
	}
	
	/**
	 * Approval writes an audit row with status 1 and return writes one with status 2, each with
	 * empty DATAS and the auditor as user. The same transaction then moves the submitted rows of
	 * every user to 6 on approval or back to 0 on return. On any error it rolls back and rethrows.
	 */
	public void auditModifyData(ReportDefine define,String comments, String userId, boolean approve){
		int status = 2;//drop
		if(approve)
			status = 1;//accept
		Connection conn = null;
		boolean prevAutoCommitMode = true;
		try{
			conn = getConnection(define);
			// The earlier mode is kept so the finally block can put it back before the connection
			// is closed.
			prevAutoCommitMode = conn.getAutoCommit();
			conn.setAutoCommit(false);
			insertModifyData(conn,define,"",comments,userId,status);
			//更新已提交数据的状态：通过设为已审批，退回设为暂存
			ClauseAndParams where = buildWhereClause(define,null,submittedStatus);
			String sql = null;
			if(approve)
				sql = String.format("update %s set STATUS=6 %s ",getStoreTableName(define),where.clause);
			else
				sql = String.format("update %s set STATUS=0 %s ",getStoreTableName(define),where.clause);
			QueryRunner query = new QueryRunner();
			query.update(conn, sql,where.params.toArray(new Object[where.params.size()]));
			conn.commit();
		}
		catch(Exception e){
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new BicenterException(e);
		}
		finally{
			try {
				conn.setAutoCommit(prevAutoCommitMode);
				DbUtils.close(conn);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Status is 0 for a draft and 5 for a submission. The user's existing draft rows are deleted
	 * before the new row is inserted, both in one transaction, so submitting also clears the
	 * draft. Earlier submitted rows are not deleted here.
	 */
	public void saveModifyData(ReportDefine define,String jsonDatas, String comments, String userId, boolean draft){
		int status = 0;
		if(!draft)
			status = 5;
		Connection conn = null;
		boolean prevAutoCommitMode = true;
		try{
			conn = getConnection(define);
			prevAutoCommitMode = conn.getAutoCommit();
			conn.setAutoCommit(false);
			deleteModifyDatas(conn,define,userId,true);
			insertModifyData(conn,define,jsonDatas,comments,userId,status);
			conn.commit();
		}
		catch(Exception e){
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new BicenterException(e);
		}
		finally{
			try {
				conn.setAutoCommit(prevAutoCommitMode);
				DbUtils.close(conn);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void save(TimestampedValue<ReportResultSet> value) {
		throw new BicenterException("not support!");
	}
}
