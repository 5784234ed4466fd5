/*
 * Exports a report to an Excel file at this task's output path, choosing the route from the report
 * definition stored in the context. Non-expanding reports are filled into their template. POI
 * engines hand this to ExportExcelByPoi through a temporary file, while the jxl route copies the
 * template workbook, keeps only layout sheets, writes each result cell at the template position in
 * its "pos" property, and resolves ${...} text through ExpressionString. Expanding reports either
 * write gzipped HTML from ReportExporter or generate xls/xlsx through ExportExcelByPoi. Failures
 * surface as BicenterException, with any other exception wrapped together with its message.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.FormulaDataCell;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.frontend.report.result.UnitConverter;
import com.dc.bicenter.frontend.web.RegularReportServlet;
import com.dc.bicenter.util.NumberUtil;
import com.dc.bicenter.util.XlsEngineUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Blank;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFeatures;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * The task's product is the file at the output path; doTask itself returns null on every path.
 */
public class ExportXlsTask extends ExportTask {

	public ExportXlsTask(IContext context, String outputFileName) {
		super(context, outputFileName);
	}

	@Override
	public String doTask() {

		// Whether this definition expands decides between template filling and list export below.
		ReportDefine reportDefine = (ReportDefine) context.getAttribute("tmpleFile", IContext.ContextScope.local);

		if (!reportDefine.isNeedExpand()) {
			try {
				writeExcelByTemplate();
			} catch (Exception ex) {
				// A BicenterException is rethrown unchanged so its message is not wrapped twice;
				// anything else is wrapped with the cause attached.
				if (ex instanceof BicenterException)
					throw (BicenterException) ex;
				else
					throw new BicenterException(String.format("导出Excel出错 : %s", ex.getMessage()), ex);
			}

		} else {
			ServletContext servletContext = (ServletContext) this.context.getAttribute("servletContext");
			try {
				// An unset algorithm gives null, which fails the equalsIgnoreCase check, so such
				// reports take the POI branch.
				String algorithm = (String) reportDefine.getBaseInfo().get("清单型报表导出Excel算法");
				if ("格式优先".equalsIgnoreCase(algorithm)) {
					ReportExporter exporter = new ReportExporter(context);
					OutputStream os = null;
					// This option writes the report's HTML as UTF-8 bytes, GZIP-compressed, into
					// the output file rather than a native workbook.
					os = new GZIPOutputStream(new FileOutputStream(this.getOutputFile()));
					try {
						String html = exporter.exportHtml(servletContext);
						os.write(html.getBytes("UTF-8"));
						os.flush();
					} catch (Exception ex) {
						LoggerAgent.error(RegularReportServlet.class, "导出Excel出错！", ex);
						if (ex instanceof BicenterException) {
							throw (BicenterException) ex;
						} else {
							throw new BicenterException(String.format("导出Excel出错 : %s", ex.getMessage()), ex);
						}
					} finally {
						// Closing the GZIP stream writes its trailer, so the file is complete only
						// after this close.
						os.close();
						os = null;
					}
				} else {
					// The file type defaults to xlsx and switches to xls only for the xlsPoi
					// engine; jxl and any other engine produce xlsx here.
					String engin = DomainSettingManager.getSetting(null, "read.engin");
					ExportExcelByPoi exporter = new ExportExcelByPoi(context, this.getOutputFile());
					XlsEngineUtil.XlsEngine xlsEngine = XlsEngineUtil.getRightWriteEngine(engin);
					exporter.setFileType("xlsx");
					if (XlsEngineUtil.XlsEngine.xlsPoi == xlsEngine)
						exporter.setFileType("xls");
					exporter.generateExcel("");
					System.out.println("==export xls use poi engin");
				}
			} catch (Exception ex) {
				if (ex instanceof BicenterException)
					throw (BicenterException) ex;
				else
					throw new BicenterException(String.format("导出Excel出错 : %s", ex.getMessage()), ex);
			}
		}

		return null;
	}

	/**
	 * Fills the report template with the first report's result cells and evaluated expressions,
	 * writing straight to the output file.
	 */
	private void writeExcelByTemplate() throws Exception {
		String engin = DomainSettingManager.getSetting(null, "read.engin");
		XlsEngineUtil.XlsEngine xlsEngine = XlsEngineUtil.getRightWriteEngine(engin);
		// jxl 读不了 xlsx 表样，与读表样时一样改用 POI
		String tmpleFileName = (String) this.context.getAttribute("tmpleFileName", IContext.ContextScope.local);
		if (xlsEngine == XlsEngineUtil.XlsEngine.jxl && tmpleFileName.toLowerCase().endsWith(".xlsx"))
			xlsEngine = XlsEngineUtil.XlsEngine.xlsxPoi;
		// Both POI engines return here, so only the remaining engines, in practice jxl with a
		// non-xlsx template, reach the jxl code below.
		if (xlsEngine == XlsEngineUtil.XlsEngine.xlsPoi) {
			exportPoiTemplate("xls");
			return;
		} else if (xlsEngine == XlsEngineUtil.XlsEngine.xlsxPoi) {
			exportPoiTemplate("xlsx");
			return;
		}

		String tmpExcelName = (String) this.context.getAttribute("tmpleFileName", IContext.ContextScope.local);
		ReportDefine define = (ReportDefine) this.context.getAttribute("tmpleFile", IContext.ContextScope.local);

		String defFileId = define.getDefFileId();
		// The manager is sized by the definition's section count; only the report at index (0, 0)
		// is read for the cells.
		FreeReportResultSetManager resultSetMan = new FreeReportResultSetManager(defFileId,
				(Map) this.context.getAttribute("locatorParams"), define.getSections().size());

		ReportResultSet reportRs = resultSetMan.getReport(0, 0, define, this.context).getValue();

		Workbook tmpBook = null;
		WritableWorkbook tmpWb = null;
		boolean isClose = false;
		OutputStream os = null;
		InputStream inputStream = null;
		try {
			// jxl writes the copied workbook into this stream only when write() is called near the
			// end.
			os = new FileOutputStream(this.getOutputFile());
			inputStream = ReportTemplatesManager.getReportAsStream(tmpExcelName);
			tmpBook = Workbook.getWorkbook(inputStream);
			// 不沿用读表样时的设置：jxl 把表样的 WRITEACCESS 读成56个乱码字符，按 UTF-8 写回时超出记录长度
			tmpWb = Workbook.createWorkbook(os, tmpBook, new WorkbookSettings());

			WritableSheet modelSheet = null;
			// Walking from the last sheet to the first keeps unvisited indexes valid while sheets
			// are removed. If several layout sheets exist, each is renamed "target" and modelSheet
			// ends as the lowest-indexed one.
			for (int sheetIdx = tmpWb.getNumberOfSheets() - 1; sheetIdx >= 0; sheetIdx--) {
				WritableSheet sheet = tmpWb.getSheet(sheetIdx);
				if (!ReportDefine.isLayoutDefine(sheet.getName())) {
					tmpWb.removeSheet(sheetIdx);
				} else {
					sheet.setName("target");
					modelSheet = sheet;
				}
			}
			// With no layout sheet, the workbook is still written, with every sheet removed.
			if (modelSheet != null) {
				int r, c;
				for (r = 0; r < reportRs.getDataRowCount(); r++) {
					for (c = 0; c < reportRs.getDataColCount(); c++) {
						DataCell cell = reportRs.getCells().getCell(c, r);
						// A "pos" of "3,5" puts the value at column 3, row 5 of the template
						// sheet.
						int[] pos = parsePosition(cell.getProperty("pos"));
						int col = pos[0];
						int row = pos[1];
						WritableCell tmpWc = modelSheet.getWritableCell(col, row);
						// Formula cells are skipped, so the template's own content stays in place
						// at their positions.
						if (cell instanceof FormulaDataCell) {
							continue;
						}
						// The converter is set before getFormatedValue is read so unit scaling
						// reaches the written value.
						cell.setNumberConverter(UnitConverter.getConverter(context));
						WritableCell targetWc = null;
						// Empty text becomes Blank and text values become Label. Other formatted
						// values that parse as numbers, such as "12.5", become Number cells so
						// Excel treats them as numbers; the rest stay Label.
						if (cell.getFormatedValue().length() <= 0) {
							targetWc = new Blank(col, row);
						} else if (cell.isText(cell.getValue())) {
							targetWc = new Label(col, row, cell.getFormatedValue());
						} else {
							if (NumberUtil.isNumber(cell.getFormatedValue())) {
								double dValue = NumberUtil.parseNumber(cell.getFormatedValue());
								targetWc = new jxl.write.Number(col, row, dValue);
							} else {
								targetWc = new Label(col, row, cell.getFormatedValue());
							}
						}
						// Copying the template cell's format keeps its styling on the replacement
						// cell.
						if (tmpWc.getCellFormat() != null) {
							targetWc.setCellFormat(tmpWc.getCellFormat());
						}
						modelSheet.addCell(targetWc);
					} // end for c
				} // end for r

				// 处理表头。
				if (reportRs.getColHeader() != null) {
					// Header cells that have a "pos" get their template text re-evaluated. Labels
					// are edited in place; other cell types are replaced by a Label that keeps the
					// format.
					for (r = 0; r < reportRs.getColHeader().getRowNum(); r++) {
						DataCell[] columns = reportRs.getColHeader().getCellRow(r);
						for (DataCell cell : columns) {
							String pos = cell.getProperty("pos");
							if (pos != null) {
								int[] _pos = parsePosition(pos);
								WritableCell sourcewc = modelSheet.getWritableCell(_pos[0], _pos[1]);
								String value = ExpressionString.parse(sourcewc.getContents()).getText(context, true);

								if (sourcewc instanceof Label) {
									((Label) sourcewc).setString(value);
								} else {
									Label targetWc = new Label(_pos[0], _pos[1], value);
									if (sourcewc.getCellFormat() != null) {
										targetWc.setCellFormat(sourcewc.getCellFormat());
									}
									modelSheet.addCell(targetWc);
								}
							}

						}
					}
				}

				// Sheet size is read after the data cells are added, so cells added beyond the
				// template are also scanned.
				int iLastColcnt = modelSheet.getColumns();
				int iLastRowCnt = modelSheet.getRows();

				// 剩余单元格内容。
				for (r = 0; r < iLastRowCnt; r++) {
					for (c = 0; c < iLastColcnt; c++) {
						WritableCell sourcewc = modelSheet.getWritableCell(c, r);

						// Template cell comments are stripped from every scanned cell, including
						// cells without expressions.
						WritableCellFeatures cf = sourcewc.getWritableCellFeatures();
						if ((cf != null) && (cf.getComment() != null)) {
							cf.removeComment();
						}

						// Only text containing "${" is evaluated; everything else is left as the
						// data or template wrote it.
						if (sourcewc.getContents().indexOf("${") < 0) {
							continue;
						}
						String value = ExpressionString.parse(sourcewc.getContents()).getText(this.context, true);

						if (sourcewc instanceof Label) {
							((Label) sourcewc).setString(value);
						} else {
							Label targetWc = new Label(c, r, value);
							if (sourcewc.getCellFormat() != null) {
								targetWc.setCellFormat(sourcewc.getCellFormat());
							}
							modelSheet.addCell(targetWc);
						}
					}
				}
			}
			// isClose records the successful close so the finally block does not close the
			// workbook a second time.
			tmpWb.write();
			tmpWb.close();
			isClose = true;

			os.flush();
			os.close();
		} finally {
			// Cleanup closes the template book, the output workbook if it was not closed yet, and
			// the template stream. Close errors are printed, not thrown.
			if (tmpBook != null) {
				tmpBook.close();
			}
			try {
				if (tmpWb != null) {
					if (!isClose)
						tmpWb.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Writes to the output path plus ".tmp", for example "r.xls.tmp", and renames it to the real
	 * path only after the export succeeds. On failure the partial temp file is deleted and the
	 * exception is rethrown.
	 */
	private void exportPoiTemplate(String fileType) throws Exception {
		ExportExcelByPoi exporter = new ExportExcelByPoi(this.context, null);
		exporter.setFileType(fileType);
		OutputStream os = null;

		String outputFile = this.getOutputFile() + ".tmp";
		try {
			os = new FileOutputStream(outputFile);
			exporter.exportExcelTemplete(os);
		} catch (Exception ex) {
			File file = new File(outputFile);
			if (file.exists())
				file.delete();
			throw ex;
		} finally {
			// Flush and close errors are ignored; the rename below still runs if the temp file
			// exists.
			if (os != null)
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
				}
		}

		File file = new File(outputFile);
		if (file.exists()) {
			File targetFile = new File(this.getOutputFile());
			file.renameTo(targetFile);
		}
	}

	/**
	 * confirmFolder is called on every access, before the path is returned.
	 */
	private String getOutputFile() {
		confirmFolder(this.outputFilePath);
		return this.outputFilePath;
	}

	/**
	 * Expects "col,row" with no spaces; "2,7" gives {2, 7}. Fewer than two parts throws
	 * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
	 */
	private int[] parsePosition(String pos) {
		int col = 0;
		int row = 0;
		String[] ss = pos.split(",");
		col = Integer.parseInt(ss[0]);
		row = Integer.parseInt(ss[1]);
		return new int[] { col, row };
	}
}
