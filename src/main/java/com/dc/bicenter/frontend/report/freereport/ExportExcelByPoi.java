/*
 * Builds an Excel report by copying a template workbook's "define" sheet into a new workbook and
 * filling its data area with paged report result sets read through the shared context.
 * generateExcel is the main path. It copies the define sheet and records the template's cell
 * styles by "col,row". It clears the template rows from the data start down, renders the header
 * expressions, and keeps a spare copy of that header sheet. It then writes data rows page by page
 * with merging, starting a new sheet from the spare every 60000 rows. Finally it appends the
 * template's footer rows and a status row, drops the spare, and saves to outputPath. exportExcel
 * only streams that saved file, so generateExcel must succeed first. exportExcelTemplete instead
 * fills the template cells from the first page and writes straight to a stream.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.IContext.ContextScope;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.FormulaDataCell;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.frontend.report.result.UnitConverter;
import com.dc.bicenter.frontend.web.RegularReportServlet;
import com.dc.bicenter.util.NumberUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.SheetUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class ExportExcelByPoi {
	
	/**
	 * Source of the template name ("tmpleFileName"), the report define ("tmpleFile"),
	 * "locatorParams", "globleParams", and the place where the current page is stored as
	 * "resultSet".
	 */
	private IContext context;
    /**
     * Random UUID set at construction. It is used only to build resultFileName; generateExcel
     * returns its own parameter instead.
     */
    private String runId;// 生成的excel临时表文件名称
    private String resultFileName;
    /**
     * "xls", compared case-insensitively, selects an HSSF workbook; any other value selects a
     * streaming SXSSF workbook.
     */
    private String fileType = "xlsx";
    /**
     * Row window for SXSSFWorkbook: rows older than this many are flushed to disk and are no
     * longer returned by getRow.
     */
    private int streamWindowSize = 1000;
    private int reserved = 0;

    private final int maxExportRows = 110000;// excel导出表格最大行数
    private final int sheetRowLimit = 60000;// 单个sheet的最大数据行数

    /**
     * Gates both width measuring in updateColumnWidth and applying those widths in finishSheet.
     */
    private boolean  autoWidth = true;
    /**
     * Column index to the widest estimated text width in characters, capped at maxColumnWidth. It
     * is never cleared, so each later sheet gets widths at least as wide as the earlier ones.
     */
    private Map<Integer, Integer> columnWidths = new HashMap<Integer, Integer>();
    /**
     * Link cells blanked by renderCellExpressions, mapped to their original text. finishSheet
     * writes the text back by row and column into whichever sheet it finishes, if that cell is
     * still blank.
     */
    private Map<Cell, String> cellLinks = new HashMap<Cell, String>();

    /**
     * Upper bound, in characters, on any width stored in columnWidths.
     */
    private int maxColumnWidth = 30;
    /**
     * Characters added to every measured width before capping.
     */
    private int widthPadding = 1;

    /**
     * File path written by generateExcel and read back by exportExcel.
     */
    private String outputPath;
    
    public ExportExcelByPoi(IContext context, String targetPath){            
        this.context = context;
      //该导出文件的输出位置
        this.outputPath = targetPath;
    	UUID uid = UUID.randomUUID();
		this.runId = uid.toString();
	}

	/**
	 * Needs context attributes "tmpleFileName", "tmpleFile" (a ReportDefine), "locatorParams" and
	 * "globleParams". Any Throwable is logged and rethrown as a RuntimeException, and
	 * resultFileName is then left unchanged. On success the workbook is saved at outputPath and
	 * the caller's runId argument is returned.
	 */
	public String generateExcel(String runId) {
		/**
		 * 创建模板文件对象
		 */
		String resultFileName = "";
		String tmpleFilePath = FreeReportMdxResultSetFileLocator
				.getDefFileFullPathName((String) context.getAttribute(
						"tmpleFileName", ContextScope.local));
		ReportDefine declareFile = (ReportDefine) context.getAttribute(
				"tmpleFile", ContextScope.local);
		String defFileUid = declareFile.getDefFileId();
		Workbook tmpleWb = null;
		Workbook target = null;
		OutputStream os = null;
		try {
			/**
			 * 创建取数对象
			 */
			FreeReportResultSetManager rsMgr = new FreeReportResultSetManager(
					defFileUid,
					(Map) context.getAttribute("locatorParams"), declareFile.getSections().size());

			//加载表样文件
			tmpleWb = WorkbookFactory.create(new FileInputStream(tmpleFilePath));
			// HSSF keeps every row in memory; SXSSF keeps only streamWindowSize rows, which
			// matters for later getRow lookups on older rows.
			if ("xls".equalsIgnoreCase(fileType)) {
				target = new HSSFWorkbook();
			} else {
				target = new SXSSFWorkbook(streamWindowSize);
			}

			// Creates sheet "target" at index 0 of the new workbook and returns the define sheet
			// of the template itself, which later supplies the footer rows.
			Sheet defineSheet = copyDefineSheet(tmpleWb, target);
			
			/*
			 * 获取表样中数据区删除的开始行
			 */
			Sheet datRgnSheet = target.getSheetAt(0);
			// Captured before the data rows are removed, so the keys are template positions in the
			// same "col,row" form as each data cell's "pos" property.
			HashMap<String,CellStyle> styleMap = collectCellStyles(datRgnSheet);
			List<CellRangeAddress> regionList = ReportPoiDefine.getMergedRegions(defineSheet);
			// Row of the template's bottom-right marker; define-sheet rows below it are the footer
			// that copyRowsTo appends after the data.
			Integer bottomRightRow =  (Integer) ReportSectionPoiDefine.getBottomRightPos(defineSheet,regionList,0).getY();

			if (datRgnSheet != null) {
				boolean isLastPaging = false;
				int sectionId = 0;
				int pnum=0;
				// Page 0 of section 0. It is put in the context so that later expression rendering
				// through the context can see it.
				ReportResultSet rsForOneSection = rsMgr.getReport(sectionId, pnum, declareFile, context).getValue();//获取第0个section的数据
				context.setAttribute("resultSet", ContextScope.local, rsForOneSection);
				int declaredTitleRow = -1;
				//渲染列标题，并判断判断标题高度，得到标题表样中的实际行
				if (rsForOneSection.getColHeader() != null) {
					// Writes header values into the template cells named by the header "pos"
					// properties; returns the row of the last such cell, or -1.
					declaredTitleRow = this.writeColumnHeader(rsForOneSection, datRgnSheet);
				}			
				// The first data cell's position fixes where data starts. For example, "2,5" means
				// column 2 and row 5, and each result column c then lands in sheet column 2+c.
				String pos = rsForOneSection.getCells().getCell(0, 0).getProperty("pos");
				int[] dataPos = parsePosition(pos);
			    int dataStartRow  = dataPos[1];
			    int datetStartCol = dataPos[0];
			    int titleRow =  -1;
			    if (declaredTitleRow < 0) {
			    	titleRow =  dataStartRow;
			    }else {
				    titleRow = declaredTitleRow;
			    }
			    
				/*
				 * 删除表样数据区位置,重点注意合并单元格区域的删除
				 * 对于合并单元格区域其实是一个集合
				 * 每次删除一个区域之后,这个区域会自动从数据集中删除，后续的索引-1,所以这里采用了往前删除
				 */
				//注意合并单元格区域的删除
				for (int rowNum = datRgnSheet.getLastRowNum(); rowNum >= dataStartRow; rowNum--) {
		   			 // Removes every row from the last one up to dataStartRow, together with the
		   			 // merged regions whose first row is that row, so the data area starts empty.
		   			 Row row =  datRgnSheet.getRow(rowNum);
		   			 int f = 0;
		   			 // Read fresh for each row because earlier removals shift the live indexes.
		   			 // Within one snapshot, each removal shifts later regions down by one, which v
		   			 // - f corrects. For example, if snapshot regions 2 and 5 both start on this
		   			 // row, removing 2 leaves the other at live index 4 = 5 - 1.
		   			 List<CellRangeAddress> rangeAddressList = ReportPoiDefine.getMergedRegions(datRgnSheet);
		   			 for(int v = 0;v < rangeAddressList.size();v ++ )
		   			 {
		   				 if(rangeAddressList.get(v).getFirstRow() == rowNum)
		   				 {
		   					datRgnSheet.removeMergedRegion(v - f++);
		   				 }
		   				
		   			 }
		   			 if(row != null){
		   				datRgnSheet.removeRow(row);
		   			 }
		   			 
				 }
				 
				 //渲染表样中非预定义的单元格，非数据区的其他位置
				this.renderCellExpressions(datRgnSheet, 0, dataStartRow, context);
				// Appends a copy of the header-only sheet as a spare. Each sheet switch moves onto
				// the spare and makes a new one, and the unused spare is removed before saving.
				copySheetAt(target, target.getNumberOfSheets() - 1);
	        
				// Per sheet column: merge value to the open vertical range for that column. Ranges
				// are added to the sheet only when flushed.
				Map<Integer,Map<String, CellRangeAddress>> mergeRegions = new LinkedHashMap<Integer,Map<String, CellRangeAddress>>();
	        
				// Data rows from all finished pages; exportRowCnt + r is the global row index used
				// for sheet switching and the export limit.
				int exportRowCnt = 0;

				/*
				 * 开始填充数据区
				 */
				while (rsForOneSection != null) {
					// Declared per page but read by the catch blocks below as the last data row
					// written.
					int dataRowIdx = 0;
					// Prepares formula evaluation for this page using the hidden columns of
					// section 0.
					FormulaDataCell.prepareContext(rsForOneSection, declareFile.getHideColIdxs(0,
                    (ParametersHolder) context.getAttribute("globleParams")),context);
					// A sheet switch happens at global rows 60000, 120000 and so on; the "> 1"
					// test excludes row 0. At 60000 the old sheet holds global rows 0 to 59999, so
					// its footer is copied starting at dataStartRow + 60000.
					for (int r = 0; r < rsForOneSection.getDataRowCount(); r++) {
                    
                    //达到单个sheet的行数上限时，换到新的sheet
                    if (exportRowCnt + r > 1
                            && (exportRowCnt + r) % sheetRowLimit == 0) {
                        // Pending merges belong to the sheet being left; a new map keeps them from
                        // being applied to the next sheet.
                        mergeAllRegions(datRgnSheet, mergeRegions);
                        mergeRegions = new HashMap<Integer, Map<String, CellRangeAddress>>();
                        
                        this.copyRowsTo(tmpleWb, target, defineSheet,
                                datRgnSheet, bottomRightRow, dataStartRow+this.sheetRowLimit);
                        finishSheet(datRgnSheet);
                        datRgnSheet = target.getSheetAt(target.getNumberOfSheets()-1);
                        
                        copySheetAt(target, target.getNumberOfSheets() - 1);
                    }
                    
                    Row row=null;
                    // Row within the current sheet. For example, with dataStartRow 5, global row
                    // 60003 goes to sheet row 5 + 3 = 8.
                    dataRowIdx = dataStartRow + (exportRowCnt + r) % sheetRowLimit;
                    row = datRgnSheet.createRow(dataRowIdx);
                    
					for (int c = 0; c < rsForOneSection.getDataColCount(); c++) {

						DataCell dataCell = rsForOneSection.getCells().getCell(c, r);
						String dataCellPos = dataCell.getProperty("pos");
						CellStyle cellStyle = null;
						if (!StringUtil.isNullOrBlank(dataCellPos)) {
						    // The template style for this position is a shared object, so turning
						    // wrap off here changes every cell that uses it.
						    cellStyle = styleMap.get(dataCellPos);
						    if (cellStyle != null) {
						        cellStyle.setWrapText(false);
						    }
						}
						int colspan = getColspan(dataCell);
						int rowspan = getRowspan(dataCell);
						boolean mergeRow = isMergeRow(dataCell);
						int mergeRowCount = getMergeRowCount(dataCell);
						int currCol = datetStartCol+c;
						// The converter must be set before getFormatedValue, which is read next.
						dataCell.setNumberConverter(UnitConverter.getConverter(context));
						Cell excelCell = row.createCell(currCol);
						String formatedValue = dataCell.getFormatedValue();
						
						// Vertical merging: consecutive rows in this column with the same merge
						// value share one range. The merge value is this cell's value, or, when
						// mergeRow is a nonzero number, the value of the cell that many result
						// columns to the right.
						if (mergeRow){
							Map<String, CellRangeAddress> rowRegions = mergeRegions.get(currCol);
							
							if(rowRegions == null){
								rowRegions = new HashMap<String, CellRangeAddress>();
								mergeRegions.put(currCol,  rowRegions);									
							}
							String mergeValue = formatedValue;
							if(mergeRowCount != 0)
							{
								DataCell mergeDataCell = rsForOneSection.getCells().getCell(c + mergeRowCount, r);
								mergeDataCell.setNumberConverter(UnitConverter.getConverter(context));	
								mergeValue =  mergeDataCell.getFormatedValue();
							}
							CellRangeAddress mergeRegion = rowRegions.get(mergeValue);
							
							// A new value closes the column's open range by adding it to the
							// sheet, then opens a range covering this cell's span. Columns to the
							// right that pass the mergeRow check are flushed and cleared as well,
							// so a change in an outer group also ends the inner groups.
							if(mergeRegion == null ){
								mergeRegions(datRgnSheet, rowRegions);
								rowRegions.clear();
								rowRegions.put(mergeValue, 
										new CellRangeAddress(dataRowIdx, dataRowIdx + rowspan - 1,currCol, currCol + colspan-1 ));								
								// merge rows after
								Iterator<Integer> it = mergeRegions.keySet().iterator();
								while(it.hasNext()){
									int currMergeCol = it.next();
									if(currMergeCol > currCol){
										// Reads the mergeRow count of the result cell under column
										// currMergeCol, reached by offsetting c by the column
										// distance.
										int mergeCellCount = getMergeRowCount(rsForOneSection.getCells().getCell(c + currMergeCol - currCol, r));	
										if(currMergeCol + mergeCellCount > currCol){
											rowRegions = mergeRegions.get(currMergeCol);
											mergeRegions(datRgnSheet, rowRegions);
											rowRegions.clear();
										}
									}
								}
								
							}else{
								// Same value as the open range, so the range is stretched down to
								// cover this cell's rows.
								mergeRegion.setLastRow(dataRowIdx + rowspan - 1);
							}
							
						}
						
						// When the cell has an access.id and the access controller denies it for
						// this template, the value is replaced by "#########".
						String accessId = dataCell.getProperty("access.id");
						if (!StringUtil.isNullOrBlank(accessId)
								&& !DomainSettingManager
									.getAccessController()
									.hasRight(
											(String) context.getAttribute("tmpleFileName",
													ContextScope.local),
											accessId, (com.dc.bicenter.interact.IContext)context)) {
								excelCell.setCellValue("#########");
						} else if (dataCell instanceof FormulaDataCell) {
							FormulaDataCell.attachCalculateContext(dataCell, c,
									r, context);
							dataCell.setNumberConverter(UnitConverter
									.getConverter(context));
							FormulaDataCell fCell = (FormulaDataCell) dataCell;
							formatedValue = fCell.getFormatedValue();
							excelCell.setCellValue(fCell.getFormatedValue());
						} else {
							// Empty text gives an empty string and text values stay strings.
							// Numeric strings become numeric cells, except when moneyFormat is
							// "chineseNumber", where they become Chinese uppercase text via
							// MoneyUtil. Anything else is written as a string.
							if (dataCell.getFormatedValue().length() <= 0) {
								excelCell.setCellValue("");
							} else if (dataCell.isText(dataCell.getValue())) {
								excelCell.setCellValue(dataCell.getFormatedValue());
							} else if (NumberUtil.isNumber(dataCell
									.getFormatedValue())) {
								if(this.isChineseNumberFormat(dataCell)){
									String formatNumber = MoneyUtil.toChinese(
											NumberUtil.parseNumber(dataCell
											.getFormatedValue()));
									excelCell.setCellValue(formatNumber);
								}else{
									excelCell.setCellType(Cell.CELL_TYPE_NUMERIC);
									excelCell.setCellValue(NumberUtil.parseNumber(
											dataCell.getFormatedValue())
											.doubleValue());
								}
							} else
								excelCell.setCellValue(dataCell.getFormatedValue());
						}
						
						// Measured as a single cell, without dividing across merged columns.
						updateColumnWidth(datRgnSheet, excelCell, false);
						if(cellStyle!=null)
						{
							excelCell.setCellStyle(cellStyle);
						}
						// colspan,rowspan
						//merge rows spanned
						
						if(colspan > 1 || rowspan > 1)
						{
							// An empty cell whose upper neighbour has the same rowspan and colspan
							// is treated as part of that neighbour's block, so no new merged
							// region is added for it.
							boolean addMergeForRows = true;
					        if (r > 0) {
					            DataCell dataCell_up = rsForOneSection.getCells().getCell(c, r - 1);
					            int upRowspan = this.getRowspan(dataCell_up);
					            int upColspan = this.getColspan(dataCell_up);
					            if("".equals(formatedValue) && upRowspan == rowspan && upColspan == colspan)
					            	addMergeForRows = false;
					        }
					        if (addMergeForRows)
						 	datRgnSheet.addMergedRegion(new CellRangeAddress(dataRowIdx, dataRowIdx + rowspan - 1,currCol, currCol + colspan-1 ));
						
							//merge cols spanned
							c += colspan-1;
							
							// Fills the spanned area with blank cells styled like the template.
							// Only rows already present are filled; rows below the current one do
							// not exist yet in this iteration.
							for(int x = dataRowIdx; x <= dataRowIdx + rowspan - 1;x++)
							{
								Row row_colpsan = datRgnSheet.getRow(x);
								if(row_colpsan != null)
								{
									for(int y = currCol; y <= currCol + colspan - 1;y++)
									{
										Cell cell = row_colpsan.getCell(y);
										// c has already been advanced to the span's last result
										// column. For example, c=0 with colspan 2 becomes 1, and
										// pos row 5 with rowspan 3 gives the key "1,7".
										int styleCol = c;
										int posRow = Integer.parseInt(dataCellPos.split(",")[1]);
										int styleRow = rowspan + posRow - 1;
										String styleKey = String.format("%s,%d",styleCol,styleRow);
										if(!StringUtil.isNullOrBlank(styleKey)){
											cellStyle = styleMap.get(styleKey);
											if(cellStyle!=null)
											{
												cellStyle.setWrapText(false);
											}
										}
										if(cell == null)
										{
											cell = row_colpsan.createCell(y);
											cell.setCellType(Cell.CELL_TYPE_BLANK);
											cell.setCellStyle(cellStyle);
										}
									}
								}
							}
						}// colspan rowspan end
					}// one column end
					// judge total export data
					if (exportRowCnt + r > this.maxExportRows) {
						Row exportRow  = datRgnSheet.createRow(dataRowIdx + 1);
						Cell c = exportRow.createCell(0);
						c.setCellValue("超出最大导出数据条数限制，与此处截断！");
						isLastPaging = true;
						break;
					}
				}
				
					if (isLastPaging)
						break;
					// Added only after a whole page is written; within a page r supplies the
					// offset.
					exportRowCnt += rsForOneSection.getDataRowCount();
	            
					try {
						// Pages are requested with increasing pnum until the manager throws
						// NomoreDataPageException.
						pnum++;
						TimestampedValue<ReportResultSet> tsRsEx =  rsMgr.getReport(sectionId, pnum, declareFile, context);
						if(tsRsEx !=null)
							rsForOneSection = tsRsEx.getValue();
					} 
					catch (NomoreDataPageException ex1) 
					{
						//判断是不是最后一页
						dataRowIdx++;

						// End of data: pending merges are flushed and the footer is copied one row
						// below the last data row. copyRowsTo returns the next free row, so the
						// "all exported" note goes below the footer.
						mergeAllRegions(datRgnSheet, mergeRegions); // last rows
						/*
						 * 拷贝定义区中的结束行
						 */						
						int copyRow = this.copyRowsTo(tmpleWb, target, defineSheet,
		                          datRgnSheet, bottomRightRow, dataRowIdx);
		                  
		                  if(copyRow > dataRowIdx)
		                  {
		                	  dataRowIdx = copyRow;
		                  }

		                  finishSheet(datRgnSheet);
							Row exportRow  = datRgnSheet.createRow(dataRowIdx);
							Cell c = exportRow.createCell(0);
							c.setCellValue("全部数据已导出！");
						rsForOneSection = null;
						break;				  
					}catch(Exception e){
					    // Any other failure while fetching a page closes the sheet in the same
					    // way, but the note carries the exception message.
					    dataRowIdx++;
					    mergeAllRegions(datRgnSheet, mergeRegions); // last rows
		                int copyRow = this.copyRowsTo(tmpleWb, target, defineSheet,
                                datRgnSheet, bottomRightRow, dataRowIdx);
		                if (copyRow > dataRowIdx) {
		                    dataRowIdx = copyRow;
		                }

		                finishSheet(datRgnSheet);
                        Row exportRow = datRgnSheet.createRow(dataRowIdx);
                        Cell c = exportRow.createCell(0);
                        c.setCellValue("由于如下原因导出数据条被截断：" + e.getMessage());
		                rsForOneSection = null;
		                break;
					}
	         }
			}
				// Drops the spare sheet made by the last copySheetAt call.
				target.removeSheetAt(target.getNumberOfSheets()-1);
				String newPath_tmp = this.outputPath;
				// Built from the field runId; exportExcel uses only whether this value is
				// non-empty, while the bytes go to outputPath.
				resultFileName = this.runId + "." + fileType;
					os = new FileOutputStream(newPath_tmp);
					target.write(os);
					os.flush();
					os.close();

        } catch (Throwable e) {
			// Logged under the RegularReportServlet class before being wrapped.
			LoggerAgent.error(RegularReportServlet.class, "导出Excel出错！", e);
			throw new RuntimeException("导出Excel出错！", e);
		} finally {

			try {
				if (os != null) {
					os.flush();
					os.close();
				}

				if (tmpleWb != null) {
					tmpleWb.close();
				}
				if (target != null) {
					// dispose removes the temporary files that SXSSF uses to hold flushed rows.
					if (target instanceof SXSSFWorkbook) {
						((SXSSFWorkbook) target).dispose();
					}
					target.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when nothing was thrown, which is what allows exportExcel to run.
		this.resultFileName = resultFileName;
		return  runId;
	}
	
	/**
	 * Copies the bytes of the file at outputPath to os in 10 KB blocks. It throws if generateExcel
	 * has not completed, and leaves os open for the caller.
	 */
	public void exportExcel(OutputStream os)throws Exception
	{
	   if(this.resultFileName == null || "".equals(this.resultFileName.trim()))
		   throw new Exception("please generate excel first!");
       
	   String path = this.outputPath;							
       FileInputStream fis = new FileInputStream(path);
       byte[] b = new byte[10240];   
       int n;   
       while((n=fis.read(b))>0){
     	  os.write(b, 0, n);    	  
       }     
       fis.close();
       return ;
	}

	/**
	 * One-shot export of the template filled with page 0 of section 0, written straight to os,
	 * which the caller keeps open. Formula cells are skipped, header cells are replaced by their
	 * evaluated expression text, and every other cell containing "${" is evaluated.
	 */
	public void exportExcelTemplete(OutputStream os) {
		Workbook tmpleWb = null;
		Workbook target = null;
		ReportDefine declareFile = (ReportDefine) context.getAttribute(
				"tmpleFile", ContextScope.local);
		String defFileUid = declareFile.getDefFileId();
		FreeReportResultSetManager rsMgr = new FreeReportResultSetManager(
				defFileUid, (Map) context
						.getAttribute("locatorParams"),declareFile.getSections().size());
		try {
			ReportResultSet resultSet = rsMgr.getReport(0, 0, declareFile, context).getValue();			
			String tmpleFilePath = FreeReportMdxResultSetFileLocator
					.getDefFileFullPathName((String) context.getAttribute(
							"tmpleFileName", ContextScope.local));
			tmpleWb = WorkbookFactory.create(new FileInputStream(tmpleFilePath));
			if ("xls".equalsIgnoreCase(fileType)) {
				target = new HSSFWorkbook();
			} else {
				target = new SXSSFWorkbook(streamWindowSize);
			}
			copyDefineSheet(tmpleWb, target);

			Sheet dataRgnSheet = target.getSheetAt(0);
			if (dataRgnSheet != null) {
				for (int r = 0; r < resultSet.getDataRowCount(); r++) {
					for (int c = 0; c < resultSet.getDataColCount(); c++) {
						DataCell dataCell = resultSet.getCells().getCell(c, r);
						String posStr = dataCell.getProperty("pos");
						Cell excelCell = this.getOrCreatePosCell(dataRgnSheet,
								posStr);
						// A null cell comes from a negative row in pos; formula cells keep the
						// template's content.
						if (excelCell == null || dataCell instanceof FormulaDataCell)
							continue;
						dataCell.setNumberConverter(UnitConverter.getConverter(context));
						if (dataCell.getFormatedValue().length() <= 0) {
							excelCell.setCellValue("");
						} else if (dataCell.isText(dataCell.getValue())) {
							excelCell.setCellValue(dataCell.getFormatedValue());
						} else if (NumberUtil.isNumber(dataCell
								.getFormatedValue())) {
							excelCell.setCellValue(NumberUtil.parseNumber(
									dataCell.getFormatedValue())
									.doubleValue());
						} else
							excelCell.setCellValue(dataCell.getFormatedValue());

					}
				}
				int dataRowIdx = 1;

				// 渲染列标题头
				if (resultSet.getColHeader() != null) {
					for (int r = 0; r < resultSet.getColHeader().getRowNum(); r++) {
						DataCell[] cells = resultSet.getColHeader().getCellRow(r);
						for (DataCell dataCell : cells) {
							String posStr = dataCell.getProperty("pos");
							if (posStr == null)
								continue;
							else {
								Cell cell = this.getOrCreatePosCell(
										dataRgnSheet, posStr);								
								if (cell != null) {
									// Hidden columns come from section 0 and the global
									// parameters.
									if (isColumnHidden(cell.getColumnIndex())) 
										dataRgnSheet.setColumnHidden(cell
												.getColumnIndex(), true);
									
									ExpressionString ex = ExpressionString
											.parse(cell.toString());									
									cell.setCellValue(ex.getText(context, true));
								}
							}

						}// one row of cells
						dataRowIdx = 0;

					}// get cells by row

				}// col header
				// 渲染非数据区域的内容
				for (int rowIdx = 0; rowIdx <= dataRgnSheet.getLastRowNum(); rowIdx++) {
					Row r = dataRgnSheet.getRow(rowIdx);
					if (r == null)
						continue;
					for (int col = 0; col < r.getLastCellNum(); col++) {
						Cell cell = r.getCell(col);
						if (cell == null)
							continue;

						// Only cells whose text contains "${" are treated as expressions;
						// everything else is left as written.
						int i = cell.toString().indexOf("${");
						if (i >= 0) {
							ExpressionString ex = ExpressionString.parse(cell.toString());
							cell.setCellValue(ex.getText(context, true));
						}

					}
				}
			}
			// write to out
			target.write(os);
			os.flush();
		} catch (Exception e) {
			LoggerAgent.error(ExportExcelByPoi.class, "导出Excel出错！", e);
			throw new RuntimeException("导出Excel出错！", e);
		} finally {
			if (tmpleWb != null) {
				try {
                    tmpleWb.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
			}
			if (target != null) {
				try {
					if (target instanceof SXSSFWorkbook) {
						((SXSSFWorkbook) target).dispose();
					}
                    target.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
			}

		}
	}


    /**
     * Adds every range in the map to the sheet without clearing it; callers clear the map or
     * replace it afterwards.
     */
    private void mergeRegions(Sheet sheet, Map<String, CellRangeAddress> regions) {

		Iterator<CellRangeAddress> it = regions.values().iterator();
		while (it.hasNext()) {
			sheet.addMergedRegion(it.next());
		}
	}

    /**
     * Adds every pending range of every column; the caller replaces the map afterwards so the
     * ranges are not added twice.
     */
    private void mergeAllRegions(Sheet sheet,
            Map<Integer, Map<String, CellRangeAddress>> allRegions) {
        Iterator<Map<String, CellRangeAddress>> it = allRegions.values().iterator();
        while (it.hasNext()) {
            Iterator<CellRangeAddress> rows = it.next().values().iterator();
            while (rows.hasNext()) {
                sheet.addMergedRegion(rows.next());
            }
        }
    }

	/**
	 * Width is the byte length of the text in the platform default charset plus indention, divided
	 * by the merged column count, plus padding, and capped. For example, under UTF-8, "合计" is 6
	 * bytes; with indention 0 and a 2-column merge that gives 6/2 + 1 = 4. Only the widest value
	 * per column is kept.
	 */
	private void updateColumnWidth(Sheet sheet, Cell cell, boolean countMergeRows) {
		if (autoWidth) {
			if (sheet.isColumnHidden(cell.getColumnIndex()))
				return;
			String text = cell.toString();
			short indention = cell.getCellStyle().getIndention();

			int mergeCount = 1;
			if(countMergeRows){
				// When several regions contain the cell, the last one found decides the width and
				// the text measured.
				for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
					CellRangeAddress range = sheet.getMergedRegion(i);
					if( SheetUtil.containsCell(range, cell.getRowIndex(), cell.getColumnIndex())){
						mergeCount = 1 + range.getLastColumn() - range.getFirstColumn();
						Cell rangeFirstCell = cell.getRow().getCell(range.getFirstColumn());
						if( rangeFirstCell != null){
						text = rangeFirstCell.toString();
						indention = rangeFirstCell.getCellStyle().getIndention();
						}
					}
				}				
			}
			int width = (text.getBytes().length + indention)
					/mergeCount + this.widthPadding;
			
			if (width > this.maxColumnWidth)
				width = this.maxColumnWidth;
			Integer exWidth = columnWidths.get(cell.getColumnIndex());
			if (exWidth == null)
				columnWidths.put(cell.getColumnIndex(), width);
			else {
				if (width > exWidth)
					columnWidths.put(cell.getColumnIndex(), width);
			}
		}
	}

	/**
	 * Applies the collected widths and restores link text. It is called once per sheet, just
	 * before moving on or saving.
	 */
	private void finishSheet(Sheet sheet) {
		if (autoWidth)
			applyColumnWidths(sheet);
		if (cellLinks != null && cellLinks.size() > 0) {
			for (Entry<Cell, String> e : cellLinks.entrySet()) {
				Cell cell = e.getKey();
				Row r = sheet.getRow(cell.getRowIndex());
				if (r == null)
					continue;
				Cell curCell = r.getCell(cell.getColumnIndex());
				// Only cells that are still blank get their link text back, so values written over
				// a link cell are kept.
				if (curCell != null && "".equals(curCell.toString().trim())) {
					curCell.setCellValue(e.getValue());
					curCell.getCellStyle().setWrapText(false);
				}

			}
		}
	}

	/**
	 * POI column widths are in 1/256 of a character; one extra character is added, so 10 becomes
	 * 11 * 256 = 2816.
	 */
	private void applyColumnWidths(Sheet sheet) {
		if (sheet == null)
			return;
		for (Entry<Integer, Integer> e : this.columnWidths.entrySet()) {
			sheet.setColumnWidth(e.getKey(), (e.getValue()+1) * 256);
		}
	}

    /**
     * Creates a sheet named after sheet 0 plus the new sheet count (with one sheet, "target2") and
     * copies the merged regions, values and column widths. Styles are shared, since source and
     * copy are in the same workbook.
     */
    private Sheet copySheetAt(Workbook workbook, int sheetIdx) {
        Sheet src = workbook.getSheetAt(sheetIdx);
        
        Sheet newSheet = workbook.createSheet(workbook.getSheetAt(0).getSheetName() + (workbook.getNumberOfSheets()+1));
        copyMergedRegions(src, newSheet);	
        newSheet.setDisplayGridlines(false);
       
		for (int r = 0; r <= src.getLastRowNum(); r++) {
			Row srcRow = src.getRow(r);
			if (srcRow == null)
				continue;
			Row row = newSheet.createRow(r);
			boolean needWidthCount = true;
			for (int c = 0; c < srcRow.getLastCellNum(); c++) {
				Cell srcCell = srcRow.getCell(c);
				if (srcCell != null) {
				    // Reset on each row, so every row with a cell copies widths for the columns up
				    // to that row's last cell.
				    if (needWidthCount) {
                        for(int cidx = 0; cidx < srcRow.getLastCellNum(); cidx++)
                        {
                            // 单独给列设定宽度
                            newSheet.setColumnWidth(cidx, src.getColumnWidth(cidx));
                        }
                        needWidthCount = false;
                    } 
					Cell destCell = row.createCell(c);
					copyCellValue(srcCell, destCell);
					destCell.setCellStyle(srcCell.getCellStyle());
				}
			}
		}
		return newSheet;
	}

	/**
	 * Rows firstRow to lastRow-1. Link cells are blanked and stored in cellLinks, text containing
	 * "$" is evaluated as an ExpressionString, and every cell's width is measured with merge
	 * accounting.
	 */
	private void renderCellExpressions(Sheet datRgnSheet, int firstRow,
            int lastRow, IContext context) {
        boolean isTitle = true;
        for (int rowIdx = firstRow; rowIdx < lastRow; rowIdx++) {
            Row r = datRgnSheet.getRow(rowIdx);
            if (r == null) {
                continue;
            }
            for (int col = 0; col < r.getLastCellNum(); col++) {
                Cell cell = r.getCell(col);
                if (cell == null) {
                    continue;
                }
                //仅在第一个非空行中隐藏需要隐藏的列
                if(isTitle && isColumnHidden(col)) {
                    datRgnSheet.setColumnHidden(col, true);
                }
                String content = cell.toString();
                // Cells with both an anchor tag and the template-download text are blanked now and
                // restored by finishSheet.
                if( content != null &&
                        content.indexOf("<a") > -1
                        && content.indexOf("点击下载表样文件") > -1) {
                  cell.setCellValue("");
                  this.cellLinks.put(cell, content);
                }
	            else if(content.indexOf("$")>=0)
	            {
	            	// Any "$" in the text makes the whole cell content be parsed and replaced by
	            	// the evaluated text.
	            	ExpressionString ex = ExpressionString.parse(content);
	                cell.setCellValue(ex.getText(context, true));
	            }
                else if (StringUtil.greps(content,
                        "[$][{](([^}\"\\\\]|([\\\\][}]))*([\"]([^\"]|[\\\\][\"])*[\"])*)*[}]").length > 0) {
                    ReportHtmlRender browerRender = new ReportHtmlRender();
                    cell.setCellValue(browerRender.queryCellContent(content,context));
                }
                updateColumnWidth(datRgnSheet, cell, true);

            }
            isTitle = false;
        }
    }

    /**
     * For each header cell that has a pos, only template cells whose current text matches the
     * pattern given to StringUtil.greps receive the header's formatted value; others keep their
     * template text. Returns the row of the last header pos seen, even when that row is missing in
     * the sheet, or -1 if there was none.
     */
    private int writeColumnHeader(ReportResultSet rsForOneSection, Sheet datRgnSheet) {
        int lastPos = -1;
        if (rsForOneSection.getColHeader() != null) {
            for (int r = 0; r < rsForOneSection.getColHeader().getRowNum(); r++) {
                DataCell[] cells = rsForOneSection.getColHeader().getCellRow(r);
                for (DataCell dataCell : cells) {
                    String posStr = dataCell.getProperty("pos");
                    if (posStr == null) {
                        continue;
                    }
                    else {
                        int[] pos = parsePosition(posStr);
                        lastPos = pos[1];
                        Row row  = datRgnSheet.getRow(pos[1]);
                        if (row != null) {
                            Cell cell = row.getCell(pos[0]);
                            if (cell != null) {
                                String currentVal = cell.toString();
                                String [] values = StringUtil.greps(currentVal,
                                        "[^{]+[!\uff01][(\uff08]([,]?[^+-/*()\uff08\uff09,]+=[^+-/*()\uff08\uff09,]+)+[)\uff09][^}]+");
                                if(values.length>0)//如果计算区域有表达式那么需要将其值放到表样中,否则不需要
                                {
                                    cell.setCellValue(dataCell.getFormatedValue());
                                }
                                this.updateColumnWidth(datRgnSheet, cell, true);
                            }
                        }

                    }

                }// one row of cells

            }// get cells by row

        }// col header
        return lastPos;
    }


    /**
     * 复制电子表样中的定义区域和结束行
     */
    private int copyRowsTo(Workbook workbook, Workbook target, Sheet src, Sheet datRgnSheet, int endRow, int startRow) {
        // Copies define-sheet rows after endRow to datRgnSheet starting at startRow; missing
        // source rows still take a row, so spacing is kept. For example, endRow 10, define last
        // row 12 and startRow 50 copy rows 11 and 12 to 50 and 51 and return 52. With no footer
        // rows it returns startRow.
        int endRowIdx = startRow;
        for (int rowIdx = endRow + 1 ; rowIdx <= src.getLastRowNum(); rowIdx++) {
            Row srcRow = src.getRow(rowIdx);
            Row destRow = datRgnSheet.createRow(endRowIdx++);
            if (srcRow != null) {
            	// Missing and blank-type source cells are skipped; each copied cell gets a new
            	// style and font in the target workbook.
            	copyRowCells(workbook, target, srcRow, destRow, false, false);
            }
        }
        this.renderCellExpressions(datRgnSheet, startRow, datRgnSheet.getLastRowNum() + 1,
                this.context);

        return endRowIdx;
    }

    /**
     * Keys use the same "col,row" form as a data cell's pos, so template position "3,7" maps to
     * the style of column 3, row 7.
     */
    private HashMap<String,CellStyle> collectCellStyles(Sheet datRgnSheet) {
        HashMap<String,CellStyle> styleMap = new HashMap<String,CellStyle>();
        for (int r = 0; r <= datRgnSheet.getLastRowNum(); r++) {
            Row row = datRgnSheet.getRow(r);
            if (row != null) {
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    if (cell != null) {
                        styleMap
                                .put(
                                        String.format("%s,%s",c,r),
                                        cell.getCellStyle());
                    }
                }
            }
        }
        return styleMap;
    }
    /**
     * 复制电子表样中的定义区域
     */
    private Sheet copyDefineSheet(Workbook src, Workbook target) {
        Sheet defSheet = null;
        for (int sheetIdx = 0; sheetIdx < src.getNumberOfSheets(); sheetIdx++) {
            Sheet sheet = src.getSheetAt(sheetIdx);
            if (sheet != null
                    && ("define".equalsIgnoreCase(sheet.getSheetName()) || "表样定义"
                            .equalsIgnoreCase(sheet.getSheetName()))) {
                copyDefineSheetContent(sheet, src, target);
                defSheet = sheet;
            }
        }
        return defSheet;
    }
    private void copyDefineSheetContent(Sheet src, Workbook workbook, Workbook target) {
    	Sheet dest = target.createSheet("target");
        copyMergedRegions(src, dest);	
        dest.setDisplayGridlines(false);
        // count columns
	    int columnWidthCount = this.countDataColumns(src);
	       boolean  neeWidthCount = true;
		for (int r = 0; r <= src.getLastRowNum(); r++) {
			Row srcRow = src.getRow(r);
			if (srcRow == null)
				continue;
			Row row = dest.createRow(r);
			// Widths are set once, on the first non-null row, for all counted columns.
			if(neeWidthCount)
			{
				for(int c = 0; c < columnWidthCount; c++)
				{
					// 单独给列设定宽度
					dest.setColumnWidth(c, src.getColumnWidth(c));
				}
				neeWidthCount = false;
			}
			// fillBlank and copyBlank are both true, so every column up to the count gets a cell.
			// Missing cells are created in the template row itself first.
			this.copyRow(workbook, target, srcRow, row, columnWidthCount);
		}
    }

	/**
	 * 计算数据列数量
	 * @param sheet 源sheet
	 */
	private int countDataColumns(Sheet sheet){
		return countColumns(sheet,true);
	}

	/**
	 * 获取表样中的数据列
	 * @param s 源sheet
	 * @param tracks 是否先按bottomRight标注查找最右列
	 * @return 列数
	 */
	private int countColumns(Sheet s, boolean tracks) 
	{
		int track=-1;
		//求出标识的最右边的列数位置
		if (tracks) 
		{
			track = this.findBottomRightColumn(s);
		}
		if( track >-1)
		{
			track++;
			return track;
		}else
		{
			// Fallback: for each row, steps left from its last cell to the last non-null one,
			// stopping early once it reaches the widest column found so far.
			for (int rowIdx = 0; rowIdx <= s.getLastRowNum(); rowIdx++) 
			{			
				Row row = s.getRow(rowIdx);
				if (row == null)
					continue;
				int trcol = row.getLastCellNum() - 1;
				if (trcol >= 0) 
				{
					Cell cell = row.getCell(trcol);
					//最后面全是空的
					while (cell == null && trcol > track) 
					{
						cell = row.getCell(--trcol);
					}
					// find the maximum col.
					if (trcol > track)
						track = trcol;
				}
			}
		}   
		track++;
		return track;
	}

	/**
	 * Scans rows from the bottom up and cells from right to left for the first cell whose comment
	 * contains "bottomRight". Returns its column, or the last column of the merged region holding
	 * it, and -1 when no marker exists.
	 */
	private Integer findBottomRightColumn(Sheet sheet) {
		List<CellRangeAddress> rangeAddress = ReportPoiDefine.getMergedRegions(sheet);
		int maxCol=-1;
		int lastRowNum = sheet.getLastRowNum();
		int maxCol1=-1;
		for(int rowIdx=lastRowNum;rowIdx>=0;rowIdx--)
		{
			Row row = sheet.getRow(rowIdx);
			if(row==null)continue;
			int maxCellCol = row.getLastCellNum()-1;			
			for(int c = maxCellCol;c>=0;c--)
			{
				Cell cell=row.getCell(c);
				if(cell==null || cell.getCellComment()==null)continue;			
				if(cell.getCellComment().getString().getString().indexOf("bottomRight")>-1)
				{
					maxCol1 = c;
					CellRangeAddress address = ReportPoiDefine.findMergedRegion(rangeAddress, cell);
					if(address!=null)
					{
						maxCol1=address.getLastColumn();
					}
					return maxCol1;
				}	
			}
		}
		return maxCol;
	}

	private void copyRow(Workbook src, Workbook target, Row srcRow,
			Row destRow, int cols) {
		this.copyRowRange(src, target, srcRow, destRow, cols, true, true);

	}

	private void copyRowCells(Workbook src, Workbook target, Row srcRow,
			Row destRow, boolean fillBlank, boolean copyBlank) {
		this.copyRowRange(src, target, srcRow, destRow, -1, fillBlank, copyBlank);

	}

	/**
	 * 拷贝单元格的数据(包括空白数据)
	 * @param cols 拷贝的列数，-1表示源行的全部列
	 * @param fillBlank 源单元格不存在时是否创建空单元格后拷贝
	 * @param copyBlank 是否拷贝空白类型的单元格
	 */
	private void copyRowRange(Workbook src, Workbook target, Row srcRow,
			Row destRow, int cols, boolean fillBlank, boolean copyBlank) {
        if (cols == -1)
            cols = srcRow.getLastCellNum();
        for (int c = 0; c < cols; c++) {
            Cell srcCell = srcRow.getCell(c);
            if (srcCell == null) {
                if (!fillBlank)
                    continue;
                else
                    srcCell = srcRow.createCell(c);
            }else{
            	if(!copyBlank && srcCell.getCellType() == Cell.CELL_TYPE_BLANK)
            		continue;
            }
                
            Cell destCell = destRow.createCell(c);
            this.copyCell(src, target, srcCell, destCell);
        }
    }

	/**
	 * The order matters: copyCellStyle gives destCell a new style, and copyFont then sets the font
	 * on that new style instead of on a shared one.
	 */
	private void copyCell(Workbook src, Workbook target, Cell srcCell, Cell destCell) {
		copyCellValue(srcCell, destCell);
		copyCellStyle(srcCell,destCell,src,target);
		copyFont(srcCell, destCell, src, target);
	}

	/**
	 * Boolean, numeric and string values are written as their toString text through
	 * setCellValue(String); formulas are copied as formula text and errors as error codes.
	 */
	private void copyCellValue(Cell srcCell, Cell destCell) {
		int cellType = srcCell.getCellType();
		destCell.setCellType(cellType);
		String value = srcCell.toString();
		switch (cellType) {
			case Cell.CELL_TYPE_BOOLEAN:
				destCell.setCellValue(value);
				break;
			case Cell.CELL_TYPE_ERROR:
				destCell.setCellErrorValue(srcCell.getErrorCellValue());
				break;
			case Cell.CELL_TYPE_FORMULA:
				destCell.setCellFormula(srcCell.getCellFormula());
				break;
			case Cell.CELL_TYPE_NUMERIC:
				destCell.setCellValue(value);
				break;
			case Cell.CELL_TYPE_STRING:
				destCell.setCellValue(value);
				break;
			default:
				break;
		}
	}

	/**
	 * Creates a new style in the destination for each call. The number format is carried over by
	 * its format string, because format indexes differ between workbooks; borders, alignment,
	 * indention, fill, protection, rotation and wrap are copied too.
	 */
	private CellStyle copyCellStyle(Cell srcCell, Cell destCell, Workbook srcWorkbook, Workbook destWorkbook)
    {
		org.apache.poi.ss.usermodel.CellStyle srcStyle = srcCell.getCellStyle();
		CellStyle destStyle = destWorkbook.createCellStyle();
		DataFormat srcFormat = srcWorkbook.createDataFormat();
		DataFormat destFormat = destWorkbook.createDataFormat();
		destStyle.setDataFormat(destFormat.getFormat(srcFormat.getFormat(srcCell.getCellStyle().getDataFormat())));
		
		//表格边框
	    destStyle.setBorderBottom(srcStyle.getBorderBottom());
	    destStyle.setBorderLeft(srcStyle.getBorderLeft());
	    destStyle.setBorderRight(srcStyle.getBorderRight());	    
	    destStyle.setBorderTop(srcStyle.getBorderTop());
	    destStyle.setTopBorderColor(srcStyle.getTopBorderColor());
	    destStyle.setBottomBorderColor(srcStyle.getBottomBorderColor());
	    destStyle.setLeftBorderColor(srcStyle.getLeftBorderColor());
	    destStyle.setRightBorderColor(srcStyle.getRightBorderColor());
	    destStyle.setAlignment(srcStyle.getAlignment());
	    destStyle.setVerticalAlignment(srcStyle.getVerticalAlignment());
	    destStyle.setIndention(srcStyle.getIndention());
	
	    //表格背景色的处理
	    if (srcStyle instanceof XSSFCellStyle) {
	          // 1: 实心前景填充
	          if (srcStyle.getFillPattern() == 1) {
	            XSSFColor foreColor = ((XSSFColor)srcStyle.getFillForegroundColorColor());
	            if (destStyle instanceof XSSFCellStyle) 
	            	((XSSFCellStyle)destStyle).setFillForegroundColor(foreColor);
	            else if (destStyle instanceof HSSFCellStyle)
	              destStyle.setFillForegroundColor(((HSSFColor)findPaletteColor((HSSFWorkbook)destWorkbook, foreColor)).getIndex());
	          }    
	    }
	    else {
	          if (srcStyle instanceof HSSFCellStyle)
	            destStyle.setFillForegroundColor(srcStyle.getFillForegroundColor());
	    }
	    destStyle.setFillPattern(srcStyle.getFillPattern());
	    
	    destStyle.setHidden(srcStyle.getHidden());
	    destStyle.setLocked(srcStyle.getLocked());
	
	    //表格中字体的旋转。
	    if (srcStyle.getRotation() != 0) {
	    	short rotation = srcStyle.getRotation();
	    	if(destStyle instanceof XSSFCellStyle) {
	    		destStyle.setRotation((short) Math.abs(rotation));
	    	}else {
	    		destStyle.setRotation(rotation);
	    	}
	          
	    }
	    destStyle.setVerticalAlignment(srcStyle.getVerticalAlignment());
	    destStyle.setWrapText(srcStyle.getWrapText());
	    destCell.setCellStyle(destStyle);
	    return destStyle;
    }
	
	/**
	 * Turns the signed ARGB bytes into 0-255 values, so byte -1 becomes 255. It skips the alpha
	 * byte when there are 4 bytes, and returns the most similar custom-palette color, or null for
	 * other lengths.
	 */
	private Color findPaletteColor(HSSFWorkbook wb, XSSFColor xssfColor){

        HSSFColor result = null;
        HSSFPalette customPalette = wb.getCustomPalette();
        byte [] bytes = xssfColor.getARgb();
        int[] rgb = new int[bytes.length];
        for(int i=0;i< bytes.length;i++){
        	int value = bytes[i];
        	if(value < 0)
        		value += 256;
        	rgb[i] = value;
        }
        if( rgb!=null&&rgb.length==3 )
        result = customPalette.findSimilarColor( rgb[0],rgb[1],rgb[2]);
        if( rgb!=null&&rgb.length==4 )
        result = customPalette.findSimilarColor( rgb[1],rgb[2],rgb[3]);
        return result;

    }
	/**
	 * Creates a new font in the destination workbook and copies its properties. The height set in
	 * 1/20 points comes after the height in points, so it decides the final size. XSSF colors are
	 * mapped to the palette for HSSF; indexed colors are copied as they are.
	 */
	private Font copyFont(Cell srcCell, Cell destCell, Workbook srcWorkbook, Workbook destWorkbook) {
		Font srcFont = srcWorkbook.getFontAt(srcCell.getCellStyle().getFontIndex());
		Font destFont = destWorkbook.createFont();
	    destFont.setFontName(srcFont.getFontName());
	    destFont.setFontHeightInPoints(srcFont.getFontHeightInPoints());
	    destFont.setFontHeight(srcFont.getFontHeight());
	    destFont.setBold(srcFont.getBold());
	    destFont.setBoldweight(srcFont.getBoldweight());
	    destFont.setCharSet(srcFont.getCharSet());
	
	    if (srcFont instanceof XSSFFont)
	    {
	    	XSSFColor xssfColor = ((XSSFFont)srcFont).getXSSFColor();
	    	if( xssfColor!=null )
	    	{
	    		if( destFont instanceof XSSFFont )
	    		((XSSFFont)destFont).setColor(xssfColor);
	    		else if( destFont instanceof HSSFFont )
	    		destFont.setColor((( HSSFColor)findPaletteColor((HSSFWorkbook)destWorkbook, xssfColor)).getIndex());
	    	}
	    }else{
	    	destFont.setColor(srcFont.getColor());
	    }
	    destFont.setItalic(srcFont.getItalic());
	    destFont.setStrikeout(srcFont.getStrikeout());
	    destFont.setTypeOffset(srcFont.getTypeOffset());
	    destFont.setUnderline(srcFont.getUnderline());
	    // destCell's style at this point is the one copyCellStyle just created.
	    destCell.getCellStyle().setFont(destFont);
	    return destFont;
    }

	private void zipOutputFile(String runId) throws IOException {
		byte[] b = new byte[1024];
		ZipOutputStream zos = null;
		FileInputStream fis = null;
		//最终导出的输出位置
		String path = this.outputPath;
		try {
			String newPath = path.substring(0,path.lastIndexOf("."))+".zip";
			File newFile = new File(newPath);
			zos = new ZipOutputStream(new FileOutputStream(newFile));
			zos.putNextEntry(new ZipEntry(runId + "." + fileType));
			fis = new FileInputStream(path);
			int n;
			while ((n = fis.read(b)) > 0) {
				zos.write(b, 0, n);
			}
			zos.flush();
			fis.close();
			File oldFile = new File(path);
			oldFile.delete();
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (zos != null) {
					zos.closeEntry();
					zos.close();
				}
				if(fis!=null)
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Splits "x,y" into {column, row}, so "3,7" gives {3, 7}. Text that is not numeric or has no
	 * comma throws.
	 */
	private int[] parsePosition(String pos) {
		String[] posStr = pos.split(",");
		int posX = Integer.parseInt(posStr[0]);
		int posY = Integer.parseInt(posStr[1]);
		return new int[]{posX,posY};
	}
	
	/**
	 * Adds each region of src to dest at the same coordinates.
	 */
	private void copyMergedRegions(Sheet src, Sheet dest) {
		int sheetMergeCount = src.getNumMergedRegions();
	    for (int i = 0; i < sheetMergeCount; i++) {
	      CellRangeAddress address = src.getMergedRegion(i);
	      dest.addMergedRegion(address);
	    }
	}



    /**
     * 当前列是否为中文大写
     * @param cell
     * @return
     */
    private boolean isChineseNumberFormat(DataCell cell) {
        String chineseFormat = cell.getProperty("moneyFormat");
        if (StringUtil.isNullOrBlank(chineseFormat)) {
            return false;
        }
        else if ("chineseNumber"
                .equalsIgnoreCase(chineseFormat)) {
            return true;
        }
        return false;
    }
    /**
     * 获取Pos单元，不存在时创建
     * pos格式为 x,y(col,row)
     */
     private Cell getOrCreatePosCell(Sheet sheet, String posStr) {
         int[] pos = this.parsePosition(posStr);
         int col = pos[0];
         int row = pos[1];
         if (row < 0)
            return null;
         Row r = sheet.getRow(row);
         if (r == null)
            r = sheet.createRow(row);
         Cell cell = r.getCell(col);
	      if (cell == null)
	          cell = r.createCell(col);
        return cell;
    }

     /**
      * Defaults to 1 when the property is missing or blank; a non-numeric value throws
      * NumberFormatException.
      */
     private int getColspan(DataCell dataCell) {
         String colspan =  dataCell.getProperty("colspan");
         if(StringUtil.isNullOrBlank(colspan))
             return 1;
        return Integer.parseInt(colspan);
    }
     private int getRowspan(DataCell dataCell) {
         String rowspan =  dataCell.getProperty("rowspan");
         if(StringUtil.isNullOrBlank(rowspan))
             return 1;
         return Integer.parseInt(rowspan);
     }

     /**
      * Any non-empty mergeRow value enables merging, even one that getMergeRowCount reads as 0.
      */
     private boolean isMergeRow(DataCell dataCell) {
         String mergeRow =  dataCell.getProperty("mergeRow");
         if(mergeRow != null && mergeRow.length() > 0)
             return true;
         return false;
     }

     /**
      * The numeric mergeRow value, or 0 when it is missing or not a number; "2" gives 2, and "yes"
      * gives 0 while isMergeRow is still true.
      */
     private int getMergeRowCount(DataCell dataCell) {
         String mergeRow =  dataCell.getProperty("mergeRow");
         if(mergeRow == null)
             return 0;
         try{
             return Integer.parseInt(mergeRow);
         }catch (Exception e){
             return 0;
         }
     }

     /**
      * Looks the column up in the hidden-column map of section 0, resolved with the global
      * parameters, through the boxed Integer key.
      */
     private boolean isColumnHidden(int col) {
         ReportDefine declareFile = (ReportDefine) context.getAttribute("tmpleFile");
         ParametersHolder globalParams = (ParametersHolder) context.getAttribute("globleParams");
         ReportSectionDefine sd = declareFile.getSections().get(0);
         Map<?, ?> hideColIdxs = sd
                 .getHideColIdxs(globalParams);
         if (hideColIdxs.containsKey(col)) {
             return true;
         }
         return false;
     }

     public String getFileType() {
         return this.fileType;
     }
     /**
      * Must be called before generateExcel or exportExcelTemplete to change the workbook kind and
      * the extension in resultFileName.
      */
     public void setFileType(String type) {
          this.fileType = type;
     }
}
