/*
 * Runs SQL against a named data source of a domain with commons-dbutils and returns whatever the
 * result handler builds. Each doQuery overload opens a connection through DataSrcManager, builds a
 * runner with createRunner and runs the query. Any failure is wrapped in BicenterException, and
 * the connection is closed in finally. The overload without a handler passes rows to
 * handleResultSet, which subclasses override and which by default yields null.
 */
package com.dc.bicenter.frontend.report;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.DecodeResultSet;
import com.dc.bicenter.frontend.report.freereport.DataSrcManager;
import com.dc.bicenter.frontend.report.freereport.DomainSettingManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;

public class QueryTemplate<T> {
	
	/**
	 * When the data source needs decoding, the runner wraps every ResultSet with DecodeResultSet
	 * using "iso-8859-1"; otherwise a plain QueryRunner is used.
	 */
	public static QueryRunner createRunner(String domain, String datasource){
		if (needDecode(domain, datasource)){
			return new QueryRunner(){
				@Override
				protected ResultSet wrap(ResultSet resultSet){
		            return DecodeResultSet.wrap(resultSet, "iso-8859-1"); 
		        }
			};
		}
		else{
			return new QueryRunner();
		}
	}
	
	/** 数据源的字符编码为US7ASCII时，需要对查询结果进行解码*/
	public static boolean needDecode(String domain, String datasource){
		// The setting key is "<datasource>.charEncoding", so datasource "sales" reads
		// "sales.charEncoding". A missing setting gives false, because equalsIgnoreCase treats
		// null as unequal.
		return "US7ASCII".equalsIgnoreCase(DomainSettingManager.getSetting(domain, String.format("%s.%s", datasource, "charEncoding")));
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public List<Object[]> doQuery(String domain, String datasource, String sql, ArrayListHandler handler){
		// The raw cast lets an ArrayListHandler reach the generic four-argument overload whatever
		// T is.
		return (List<Object[]>)doQuery(domain, datasource, sql, (ResultSetHandler)handler);
	}

	public T doQuery(final String domain, final String datasource, final String sql, ResultSetHandler<T> handler, Object[] params) {
		LoggerAgent.debug(this.getClass(),sql);
		
		Connection conn = null;
		try {
			conn = DataSrcManager.getConnection(domain, datasource);
			QueryRunner runner = createRunner(domain, datasource);
			return (T)runner.query(conn, sql, handler, params);
		} catch (Exception e) {
			LoggerAgent.trace(this.getClass(),"查询出错",e);
			throw new BicenterException("查询出错", e);
		} finally{
			if (conn!=null)
				try {
					// A failure to close is only printed, so it never replaces the query result or
					// a BicenterException already being thrown.
					DbUtils.close(conn);
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
	}
	
	
	public T doQuery(final String domain, final String datasource, final String sql, ResultSetHandler<T> handler) {
		LoggerAgent.debug(QueryTemplate.class,sql);
		
		Connection conn = null;
		try {
			conn = DataSrcManager.getConnection(domain, datasource);
			QueryRunner runner = createRunner(domain, datasource);
			return (T)runner.query(conn, sql, handler);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BicenterException("查询出错", e);
		} finally{
			if (conn!=null)
				try {
					DbUtils.close(conn);
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
	}
	
	
	
	/** 使用本对象中的handleResultSet函数进行处理ResultSet */
	public T doQuery(final String domain, final String datasource, final String sql) {
		return doQuery(domain, datasource, sql, new ResultSetHandler<T>(){
			@Override
			public T handle(ResultSet rs) throws SQLException {
				return handleResultSet(rs);
			}
			
		});
	}
	
	protected T handleResultSet(ResultSet resultSet) throws SQLException{
		return null;
	}
}
