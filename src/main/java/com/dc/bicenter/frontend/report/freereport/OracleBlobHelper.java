/*
 * Copies byte arrays into and out of Oracle BLOB columns through the driver's LOB streams, and
 * stores a new report row by inserting an empty BLOB, reselecting it FOR UPDATE and streaming the
 * bytes in through a DbUtils result-set handler, all in one transaction.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Oracle Blob操作助手类，封装Blob类的通用操作
 */
public class OracleBlobHelper {
	
	/**
	 * 将二进制数组写入Blob字段
	 * 
	 * @param blob
	 *            LOB数据对象句柄
	 * @param data
	 *            二进制数组
	 * @throws SQLException
	 */
	public static void writeData(BLOB blob, byte[] data) throws SQLException {
		// Stream errors are rethrown wrapped in BicenterException, while an error on close is only
		// printed.
		BufferedOutputStream bos = new BufferedOutputStream(
				blob.getBinaryOutputStream());
		try {
			bos.write(data);
			bos.flush();
		} catch (Exception e) {
			throw new BicenterException("写Blob字段出错！", e);
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读LOB数据库二进制数组
	 * 
	 * @param blob
	 *            LOB对象句柄
	 * @return 读取的数组
	 * @throws SQLException
	 */
	public static byte[] readData(BLOB blob) throws SQLException {
		BufferedInputStream bis = new BufferedInputStream(blob.getBinaryStream());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buffer = null;
			int bufferSize = 1024, bytesRead = -1;
			buffer = new byte[bufferSize];
			// Copies in 1024-byte chunks until read returns -1; a 2500-byte BLOB reads as 1024,
			// 1024 and 452 bytes, and an empty BLOB yields a zero-length array.
			while ((bytesRead = bis.read(buffer, 0, bufferSize)) != -1) {
				bos.write(buffer, 0, bytesRead);
			}
			bos.flush();
			return bos.toByteArray();
		}catch(Exception e){
			throw new BicenterException("读Blob字段出错！", e);
		}finally {
			try {
				bos.close();
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 插入一条记录，并通过DbUtils的ResultSetHandler回调写入其Blob字段
	 * 
	 * @param connection
	 *            数据库连接
	 * @param reportId
	 *            记录的reportid
	 * @param data
	 *            待写入的二进制数据
	 * @throws Exception
	 */
	public void blobInsert(Connection connection, Object reportId, byte[] data) throws Exception {
		// 首先设置自动提交为否
		boolean autoCommit = connection.getAutoCommit();
		// Auto-commit is off so the insert, the locking select and the write commit or roll back
		// together.
		connection.setAutoCommit(false);

		// The insert stores an EMPTY_BLOB locator, and the FOR UPDATE select locks that row so its
		// locator can be written before the commit.
		QueryRunner queryRunner = new QueryRunner();
		try {
			// 插入记录
			queryRunner.update(connection,
					"INSERT INTO reports (reportid,content) VALUES (?, EMPTY_BLOB())", reportId);

			// 用DbUtils的回调接口写BLOB字段
			queryRunner.query(
					connection,
					"select content from reports where reportid = ? for update",
					new BlobColumnWriter("content", data), reportId);

			// 这里提交事务
			connection.commit();
		} catch (Exception e) {
			// 如果有错则回滚
			connection.rollback();
			throw e;
		}

		// 恢复自动提交状态
		connection.setAutoCommit(autoCommit);
	}

	/**
	 * Writes the same bytes into the named BLOB column of every row it is handed; with no rows
	 * nothing is written, and it always returns null.
	 */
	class BlobColumnWriter implements ResultSetHandler {
		private String columnName;

		private byte[] blobData;

		public BlobColumnWriter(String columnName, byte[] blobData) {
			this.columnName = columnName;
			this.blobData = blobData;
		}

		@Override
		public Object handle(ResultSet rs) throws SQLException {
			while (rs.next()) {
				BLOB blob = (BLOB) rs.getBlob(columnName);
				writeData(blob, blobData);
			}
			return null;
		}
	}
}
