/*
 * Builds a report header tree from a parent-child table: it reads the database product name to
 * pick the query dialect, runs the query, and turns each row into a HeaderCell. Rows with no
 * parent, or whose parent is the root member, become top-level cells. The rest are linked under
 * their parents in repeated passes, and the tree depth is stored in levelsCount.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.frontend.report.QueryTemplate;
import com.dc.bicenter.frontend.report.result.Header;
import com.dc.bicenter.frontend.report.result.HeaderCell;
import com.dc.bicenter.interact.fintelligen.FsdDataSrcManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;

public class PCHierarchyDefine extends HierarchyDefine {

	private String uniqueNameColumn;
	private String captionColumn;
	private String parentNameColumn;
	private String rootMemberName;
	
	protected PCHierarchyDefine(String uniqueNameColumn, String captionColumn, String parentNameColumn, String rootMemberName) {
		this.uniqueNameColumn = uniqueNameColumn;
		this.captionColumn = captionColumn;
		this.parentNameColumn = parentNameColumn;
		this.rootMemberName = rootMemberName;
	}

	@Override
	public Header getHierarchy() {
		// 取出数据源类型
		Connection conn = null;
		
		final String prodName;
		// The connection is opened only to read the product name. It is closed in finally, and any
		// failure is rethrown unchecked, so prodName is set whenever execution continues.
		try {
			conn = DataSrcManager.getConnection(pack, dataSrcName);
			prodName = conn.getMetaData().getDatabaseProductName();
		}catch(Exception e){
			throw new RuntimeException("", e);
		}finally{
			if (conn != null && conn != null){
				try {
					DbUtils.close(conn);
				} catch (SQLException e1) {
					LoggerAgent.error(FsdDataSrcManager.class, "", e1);
				}
			}
		}
		
		// build sql
		String sql = buildSql(prodName);
		
		// query
		Header root = new QueryTemplate<Header>(){
	
			@Override
			protected Header handleResultSet(ResultSet rs) throws SQLException {
				Header root = new Header();
				// Maps each pending child to its parent's unique name; a null value marks a child
				// that is already attached.
				Map<HeaderCell, String> parentMap = new LinkedHashMap<HeaderCell, String>();
				
				String pName;
				while(rs.next()){
					HeaderCell cell = buildCell(rs, captionColumn, uniqueNameColumn); 
					pName = rs.getString(parentNameColumn);
					if (shouldAddCell(pName))
						parentMap.put(cell, pName);
					else
						root.addCell(cell);
				}
				
				// add children to parent until nothing more can be attached
				boolean finished = false;
				// Each pass matches pending children only against the cells getLowestCells
				// returned at its start, so a child attached in this pass can take its own
				// children only in a later pass. The loop stops after a pass that attaches
				// nothing, and rows whose parent never matched stay out of the tree.
				while (!finished) {
					finished = true;

					HeaderCell[] cells = root.getLowestCells();
					for (HeaderCell child : parentMap.keySet()) {
						String parentName = parentMap.get(child);
						if (parentName == null)
							continue;//this one has already been inserted

						for (HeaderCell parent : cells) {
							if (parentName.equals(parent.getMemberUniqueName())) {
								parent.addCell(child);
								// mark the cell inserted
								parentMap.put(child, null);
								finished = false;
							}
						}
					}
				}
				
				return root;
			}
			
			// True means the row waits for its parent. Without rootMemberName, a null or blank
			// parent makes the row top-level. With rootMemberName "ALL", a parent of null or "all"
			// does the same.
			private boolean shouldAddCell(String parentMemberName) {
				if (StringUtil.isNullOrBlank(rootMemberName))
					return !StringUtil.isNullOrBlank(parentMemberName);
				
				return parentMemberName != null && !parentMemberName.equalsIgnoreCase(rootMemberName);
			}
			
			private HeaderCell buildCell(ResultSet rs, String caption, String memberUnique) throws SQLException {
				String strCaption = rs.getString(caption);
				String strUniqueName = rs.getString(memberUnique);
				
				if (!StringUtil.isNullOrBlank(captionPattern))
					strCaption = CaptionPattern.getCaption(strUniqueName, strCaption, captionPattern);
				
				HeaderCell cell = new HeaderCell();
				cell.setCaption(strCaption);
				cell.setMemberUniqueName(strUniqueName);
				cell.setMemberName(strUniqueName);
				
				members.put(strUniqueName, cell);
				
				return cell;
			}
		}.doQuery(pack, dataSrcName, sql);
		
		this.levelsCount = root.getMaxDepth();
		
		return root;
	}

	private String buildSql(String prodName) {
		// A tableName that isSql accepts is run as given; otherwise every row is read, ordered by
		// the unique-name column.
		if (isSql(tableName)) {
			return tableName;
		} else {
			// HSQL下表名和字段名加双引号
			if (prodName.toLowerCase().indexOf("hsql") >= 0)
				return String.format(
						"select * from \"%s\" order by \"%s\"", tableName,
						uniqueNameColumn);
			else
				return String.format("select * from %s order by %s",
						tableName, uniqueNameColumn);
		}
	}
}
