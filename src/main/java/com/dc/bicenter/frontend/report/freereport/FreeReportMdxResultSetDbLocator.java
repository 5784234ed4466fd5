/*
 * Stores and loads free-report result sets as UTF-8 XML in the content BLOB of a reports table.
 * Rows are keyed by the report definition id plus those parameters whose names match a fixed
 * template for report date and branch. buildParamMap builds an ordered column-to-value map that
 * find turns into WHERE conditions and save turns into INSERT columns. Connections come from the
 * report's writeback data source and are closed after each call.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.util.XmlUtil;

import java.beans.PropertyVetoException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.BLOB;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

/**
 * 获取、设置自由报表数据
 */
public class FreeReportMdxResultSetDbLocator extends
		FreeReportMdxResultSetFileLocator {

	public FreeReportMdxResultSetDbLocator(String defFileName,
			Map<String, String> paramValues, int sectionIdx, int pageNo) {
		super(defFileName, paramValues, sectionIdx, pageNo);
	}

	/**
	 * Number parameters become a Double if the text holds a dot and an Integer otherwise, so
	 * "12.5" gives 12.5 and "12" gives 12. Other data types are passed through as the raw string.
	 */
	private Object getParamValue(ParamDefine pd) {
		String strValue = paramValues.get(pd.getVarName());
		if (pd.dataType.equalsIgnoreCase("number")) {
			if (strValue.indexOf(".") >= 0) {
				return Double.parseDouble(strValue);
			} else {
				return Integer.parseInt(strValue);
			}
		} else {
			return strValue;
		}
	}

	private Map<String, Object> buildParamMap() {
		ReportDefine reportDefine = ReportTemplatesManager.getReportDefine(getDefFileName());
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		String definTemplate[] = new String[] { 
				"报表日期(reportDate)", "机构名称(branch)" };
		// Only parameters that were given a value are kept, and each is matched to the template by
		// display name. A parameter named 报表日期 maps to column reportDate, one named 机构名称 maps to
		// branch, and any other name is dropped.
		for (ParamDefine pd : reportDefine.getParams().values()) {
			String varName = pd.getVarName();
			if (!paramValues.containsKey(varName)) {
				continue;
			}
			for (String key : definTemplate) {
				// 去掉圆括号类辅助信息，只取报表参数名
				String name = key.replaceAll("[(（].*[)）]", "").trim();
				if (name.equalsIgnoreCase(pd.getName())) {
					// 取English名称,作为数据库字段名
					String column = StringUtil.grep(key, "[(（].*[)）]");
					// For 报表日期(reportDate) the match is (reportDate), and substring cuts the outer
					// brackets to leave reportDate.
					params.put(column.substring(1, column.length() - 1),
							getParamValue(pd));
				}
			}
		}
		return params;
	}
	
	private TimestampedValue<ReportResultSet> wrapWithTimestamp(ReportResultSet rs, Date timestamp) {
		return new TimestampedValue<ReportResultSet>(rs, timestamp);
	}

	@Override
	public TimestampedValue<ReportResultSet> find() {
		Connection conn = null;
		StringBuilder sb = new StringBuilder();
		List<Object> objArr = new ArrayList<Object>();
		// With both template parameters present, the query becomes "... reportType=? and
		// reportDate=? and branch=?". The LinkedHashMap keeps insertion order, so placeholders and
		// values line up.
		sb.append("select * from reports where reportType=?");
		objArr.add(getDefFileId());
		Map<String, Object> params = buildParamMap();
		for (String key : params.keySet()) {
			sb.append(String.format(" and %s=? ", key));
			objArr.add(params.get(key));
		}
		String sqlStr = sb.toString();
		try {
			conn = getConnection();
			QueryRunner qr = new QueryRunner();
			FreeReportDefineResultSet rs = qr.query(conn, sqlStr, 
					new ResultSetHandler<FreeReportDefineResultSet>() {
				public FreeReportDefineResultSet handle(ResultSet rs)
						throws SQLException {
					// Only the first row is parsed and returned. An encoding failure moves on to
					// the next row, and no rows at all gives null.
					while (rs.next()) {
						BLOB blob = (BLOB) rs.getBlob("content");
						try {
							String rdf = new String(OracleBlobHelper.readData(blob), "UTF-8")
									.trim();
							LoggerAgent.debug(FreeReportMdxResultSetDbLocator.class, rdf);
							FreeReportDefineResultSet re = new FreeReportDefineResultSet();
							re.readXml(XmlUtil.toXmlElement(rdf));
							return re;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					return null;
				}
			}, objArr.toArray(new Object[objArr.size()]));
			// No timestamp is read from the table, so the wrapper holds null.
			return wrapWithTimestamp(rs, null);
		} catch (Exception e) {
			throw new BicenterException(e);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void save(TimestampedValue<ReportResultSet> tv) {
		Connection conn = null;
		StringBuilder sb1 = new StringBuilder("reportType");
		StringBuilder sb2 = new StringBuilder("?");
		Map<String, Object> params = buildParamMap();
		List<Object> objArr = new ArrayList<Object>();
		objArr.add(getDefFileId());
		
		for (String key : params.keySet()) {
			// sb1 and sb2 start non-empty, so every key gets a leading comma, giving for example
			// reportType,reportDate,branch and ?,?,?.
			if (sb1.length() > 0) {
				sb1.append(",");
			}
			sb1.append(key);
			if (sb2.length() > 0) {
				sb2.append(",");
			}
			sb2.append("?");
			objArr.add(params.get(key));
		}
		boolean savedAutoCommit = true;
		try {
			conn = getConnection();
			savedAutoCommit = conn.getAutoCommit();
			ReportResultSet rs = tv.getValue();
			final byte[] data = rs.toXml().toXML().getBytes("UTF-8");
			
			QueryRunner qr = new QueryRunner();
			BigDecimal reportId = (BigDecimal) qr.query(conn,
					"select reportsSeq.nextVal from dual",
					new ScalarHandler());
			// The sequence id and page number go into the SQL text directly. EMPTY_BLOB() creates
			// the locator that the later SELECT ... FOR UPDATE locks and fills with data.
			String sqlStr = String.format("INSERT INTO reports (%s,reportId,page,content) VALUES (%s,%s,%d,EMPTY_BLOB()) ", sb1, sb2, reportId, getPageNo());
			// Auto-commit is off so the insert and the BLOB write commit together, or are rolled
			// back together on any exception.
			conn.setAutoCommit(false);
			qr.update(conn, sqlStr, objArr.toArray(new Object[objArr.size()]));
			qr.query(conn, String.format("select content from reports where reportid = %s for update", reportId), new ResultSetHandler<Object>() {
				public Object handle(ResultSet rs) throws SQLException {
					while (rs.next()) {
						BLOB blob = (BLOB) rs.getBlob("content");
						OracleBlobHelper.writeData(blob, data);
					}
					return null;
				}
			});
			conn.commit();
		} catch (Exception e) {
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				LoggerAgent.error(FreeReportMdxResultSetDbLocator.class, "", e1);
			}
			throw new BicenterException(e);
		} finally {
			try {
				if (conn != null) {
					// The caller's auto-commit setting is restored before the connection is
					// closed.
					conn.setAutoCommit(savedAutoCommit);
				}
				DbUtils.close(conn);
			} catch (SQLException e) {
				LoggerAgent.error(FreeReportMdxResultSetDbLocator.class, "", e);
			}
		}
	}

	protected Connection getConnection() throws ClassNotFoundException,
			SQLException, PropertyVetoException {
		ReportDefine reportDefine = ReportTemplatesManager.getReportDefine(getDefFileName());
		String connId = reportDefine.getWritebackDef().getDataSrc();
		return DataSrcManager.getConnection(reportDefine.getPackageName(), connId);
	}

}
