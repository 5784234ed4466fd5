/*
 * Builds a paged report result set from a free-report template by running the report's queries and
 * writing their rows into cloned template cells. genResultSet first runs pre-queries, then expands
 * template columns and then template rows per dataset. Each query's rows go to one of three
 * ResultSetHandler inner classes, passed through queryWithHandler, and each handler changes the
 * shared result set in place. Datasets that never expand are filled into fixed cells before and
 * after the row expansion. Pages are cut during row expansion and stored through the locator.
 * Another thread blocks in getFirstPageResultSet until firstPageResultReady signals a first page,
 * the whole set or an error, and stop() sets a flag that checkNotStopped turns into an exception.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.Expression.ContextFreeDatasetDefine;
import com.dc.bicenter.expression.Expression.DatasetAggrDefine;
import com.dc.bicenter.expression.Expression.DatasetDefine;
import com.dc.bicenter.expression.Expression.DatasetGroupAggrDefine;
import com.dc.bicenter.expression.NotReadyException;
import com.dc.bicenter.expression.ParseException;
import com.dc.bicenter.expression.Variable;
import com.dc.bicenter.expression.Variable.Type;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.IContext.ContextScope;
import com.dc.bicenter.frontend.report.QueryTemplate;
import com.dc.bicenter.frontend.report.result.CellCoordinate;
import com.dc.bicenter.frontend.report.result.ContextAwareDataCell;
import com.dc.bicenter.frontend.report.result.Coordinate;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.DataCellHolder;
import com.dc.bicenter.frontend.report.result.DynaDataCellHolder;
import com.dc.bicenter.frontend.report.result.FormulaDataCell;
import com.dc.bicenter.frontend.report.result.MultiDataCell;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.util.ObjectUtil;
import com.mchange.v2.resourcepool.TimeoutException;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;

/**
 * 自由报表结果集生成器：执行前置查询，按数据集扩展行/列，并分页保存结果集。
 */
public class ResultSetGenerator implements Callable<AsyncResult<String>> {
	/**
	 * Template definition: supplies the package name, the SQL expression manager, sections, hidden
	 * columns and base-info settings for every step.
	 */
	private ReportDefine reportDefine = null;

	/**
	 * Number of pages already cut and saved through the locator; it stays 0 while nothing has been
	 * split off, and genResultSet then treats the whole result as the first page.
	 */
	private int currentPage = 0;

	private IContext context;

	/**
	 * Set either by the row handler when it cuts the first page or by genResultSet at the end;
	 * getFirstPageResultSet waits until it is non-null or an error is flagged.
	 */
	private ReportResultSet firstPageResultSet = null;

	private boolean finished = false; // 无论是否多页，finish 都意味着第一页已就绪

	/**
	 * True only once the row handler has cut at least one page before the end of generation.
	 */
	private boolean multiPage = false;

	/**
	 * Page store keyed by this report request: gives the page size, receives each saved page or
	 * the thrown error, and records the end row.
	 */
	private PagedLocator locator = null;

	/**
	 * Set by run/call when generation throws, so getFirstPageResultSet returns at once instead of
	 * waiting.
	 */
	private boolean errOccurred = false;

	/**
	 * Written by stop() from another thread and polled by checkNotStopped between queries and
	 * rows.
	 */
	private boolean stopped = false;

	private Throwable errInfo;

	/**
	 * Cleared in genResultSet when some dataset still has to fill cells after row expansion,
	 * because those cells may sit in any row and the whole set must stay in memory until then.
	 */
	private boolean pagingEnabled = true; // 置 false 来避免过早将结果集分块保存

	/**
	 * Template result set that run/call hand to genResultSet; it is expanded in place.
	 */
	private FreeReportDefineResultSet defineResultSet;

	/**
	 * Cells of column 0 of every template row, taken before any expansion; leading and trailing
	 * row recalculation treats a row as still a template row while its first cell is in this set.
	 */
	private HashSet<DataCell> firstColCells = new HashSet<DataCell>();

	/**
	 * Future of the task running call(); isAllFinished also consults it, so a failed or cancelled
	 * run counts as finished.
	 */
	private Future<AsyncResult<String>> future = null;

	public ResultSetGenerator(ReportDefine reportDefine, FreeReportDefineResultSet defineResultSet, PagedLocator locator, IContext context) {
		this.reportDefine = reportDefine;
		this.defineResultSet = defineResultSet;
		// Loops over the template's full row count, so the set covers every template row.
		for (int i = 0; i < defineResultSet.getCells().getRowNum(); i++)
			this.firstColCells.add(defineResultSet.getDataCell(0, i));
		this.context = context;
		this.locator = locator;
	}

	public void setFuture(Future<AsyncResult<String>> future) {
		this.future = future;
	}

	public boolean isErrOccur() {
		return errOccurred;
	}

	public Throwable getErrInfo() {
		return errInfo;
	}

	public boolean isAllFinished() {
		// finished is only set on success, so the future's done/cancelled state is what reports
		// completion after a failure.
		return this.finished || (future != null && (future.isDone() || future.isCancelled()));
	}

	public boolean isMultiPage() {
		return this.multiPage;
	}

	public int getCurrentHandlePage() {
		return this.currentPage;
	}

	/**
	 * notifyAll needs this object's monitor, hence synchronized; it wakes every thread parked in
	 * getFirstPageResultSet.
	 */
	public synchronized void firstPageResultReady() {
		notifyAll();
	}

	/**
	 * Waits once on this monitor unless the page or an error is already there; after an error the
	 * returned value can be null, and an interrupt is only printed.
	 */
	public synchronized ReportResultSet getFirstPageResultSet() {
		try {
			if (firstPageResultSet == null && !errOccurred)
				wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return firstPageResultSet;
	}

	/**
	 * Resolves the data source name through DataSrcManager, swaps in a decoding runner when
	 * QueryTemplate asks for it, and runs the SQL with positional sqlArgs so the handler builds
	 * the result from the ResultSet. The connection is closed in finally even when the query
	 * throws; a close failure is only printed.
	 */
	private ReportResultSet queryWithHandler(QueryRunner qr, String dataSrcName, String sql, List<Object> sqlArgs, ResultSetHandler<ReportResultSet> handler)
			throws ClassNotFoundException, SQLException, PropertyVetoException {
		dataSrcName = preHandleDataSrcName(dataSrcName, context);
		LoggerAgent.debug(ResultSetGenerator.class, sql);
		String decodePkgName = reportDefine.getPackageName();
		if (QueryTemplate.needDecode(decodePkgName, dataSrcName)) {
			qr = QueryTemplate.createRunner(decodePkgName, dataSrcName);
		}
		Connection con = null;
		try {
			con = DataSrcManager.getConnection(decodePkgName, dataSrcName);
			// sqlArgs holds the values that getText collected for the placeholders, in placeholder
			// order.
			return qr.query(con, sql, handler, sqlArgs.toArray());
		} finally {
			try {
				DbUtils.close(con);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private static String preHandleDataSrcName(String dataSrcName, IContext context) {
		return DataSrcManager.preHandleDatasourceName(dataSrcName, context);
	}

	/**
	 * Throws an unchecked BicenterException; genResultSet rethrows it unchanged, and run/call then
	 * record it as the generation error.
	 */
	private void checkNotStopped() {
		if (stopped)
			throw new BicenterException("强行中止!");
	}

	/**
	 * Pre-queries may only be a JDBC call escape or an expression ObjectUtil.isCallExpr accepts;
	 * anything else throws. For example "{ call p_init(?, ?) }" runs through QueryRunner.update on
	 * a fresh connection, while an UPDATE statement is rejected.
	 */
	private void executeSql(QueryRunner qr, String dataSrcName, String sql, List<Object> sqlArgs) throws SQLException, ClassNotFoundException, PropertyVetoException {
		dataSrcName = preHandleDataSrcName(dataSrcName, context);
		LoggerAgent.debug(ResultSetGenerator.class, sql);
		sql = sql.trim();
		// Accepts braces around a case-insensitive CALL keyword, a name without braces or
		// parentheses, and at most one parenthesised argument list without nested parentheses.
		if (sql.matches("[{]\\s*[cC][aA][lL][lL]\\s+[^{}()]*(\\s*[(][^{}()]+[)]\\s*)?\\s*[}]")) {
			Connection con = null;
			try {
				con = DataSrcManager.getConnection(reportDefine.getPackageName(), dataSrcName);
				qr.update(con, sql, sqlArgs.toArray());
			} finally {
				try {
					DbUtils.close(con);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} else if (ObjectUtil.isCallExpr(sql)) {
			// Non-SQL call expressions run in process, with no connection and no arguments.
			ObjectUtil.ivokeJavaCall(sql);
		} else
			throw new BicenterException(String.format("前置查询只能执行存储过程！以下语句不符合语法规范：%s ", sql));
	}

	/**
	 * Builds a [row][column] array, while the cell holder is addressed as (column, row);
	 * context-aware cells get null instead of a parsed definition.
	 */
	private static CellValueDefine[][] parseCellValueDefines(FreeReportDefineResultSet reportResultSet) {
		CellValueDefine[][] cellValueDefines = new CellValueDefine[reportResultSet.getDataRowCount()][reportResultSet.getDataColCount()];
		for (int i = 0; i < reportResultSet.getDataRowCount(); i++) {
			for (int j = 0; j < reportResultSet.getDataColCount(); j++) {
				if ((reportResultSet.getCells().getCell(j, i) instanceof ContextAwareDataCell))
					cellValueDefines[i][j] = null;
				else
					cellValueDefines[i][j] = CellValueDefine.parse(reportResultSet.getCells().getCell(j, i).getFormatedValue());
			}
		}
		return cellValueDefines;
	}

	/**
	 * Fills only unset variables of plain var type, from the global parameters under the key
	 * parseVarKey extracts; dataset variables stay untouched for the handlers.
	 */
	private void bindVariables(Expression expr, IContext context) {
		for (Variable var : expr.getVariables()) {
			if (var.isSet())
				continue;
			if (var.getType() == Type.var) {
				var.setValue(getGlobalParams(context).get(Expression.parseVarKey(var.getKey())));
			}
		}
	}

	/**
	 * Only column-header cells are evaluated here, before any query runs. An expression whose
	 * variables are all bound is replaced by its value; one that is still not ready stays an
	 * expression so the fixed-dataset handler can finish it.
	 */
	private void resolveCellExpressions(FreeReportDefineResultSet reportResultSet, IContext context) {
		if (reportResultSet.getColHeader() != null) {
			for (int rowno = 0; rowno < reportResultSet.getColHeader().getRowNum(); rowno++) {
				for (DataCell cell : reportResultSet.getColHeader().getCellRow(rowno)) {
					if (cell instanceof MultiDataCell) {
						// For multi-value cells the list items are replaced in place by index, so
						// the list must be mutable.
						List<Object> fields = (List<Object>) cell.getValue();
						int idx = 0;
						for (Object value : fields) {
							if (value instanceof Expression) {
								Expression expr = (Expression) value;
								bindVariables(expr, context);
								if (expr.isReady()) {
									try {
										fields.set(idx, expr.getValue());
									} catch (NotReadyException e) {
										e.printStackTrace();
									}
								}
							}
							idx++;
						}
					} else {
						Object value = cell.getValue();
						if (value instanceof Expression) {
							Expression expr = (Expression) value;
							bindVariables(expr, context);
							if (expr.isReady()) {
								try {
									cell.setValue(expr.getValue());
								} catch (NotReadyException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Steps run in a fixed order: header expressions, pre-queries, column expansion, fixed
	 * datasets that need no row expansion, repeated row expansion, fixed datasets that need the
	 * expanded rows, and finally publishing the first page and saving the rest. A failure anywhere
	 * is rethrown as BicenterException.
	 */
	public ReportResultSet genResultSet(FreeReportDefineResultSet reportResultSet, IContext context) {
		if (reportDefine.getSections().get(0).needMergeRow())
			;

		ParametersHolder params = getGlobalParams(context);
		resolveCellExpressions(reportResultSet, context);
		int startRowNo;
		QueryRunner qr = new QueryRunner();

		try {

			SqlExpressionManager sqlExpressionMan = reportDefine.getSqlExpressionMan();
			if (sqlExpressionMan != null) {
				// The manager chooses which pre-queries apply for the current parameter map.
				List<SqlExpressionDefine> preSqls = sqlExpressionMan.getPreSqls(params.getParamsMap());
				for (SqlExpressionDefine sqlDef : preSqls) {
					String dataSrcName = sqlDef.getDataSrcName();
					checkNotStopped();
					List<Object> sqlArgs = new ArrayList<Object>();
					// The text rendered while collecting sqlArgs is parsed again as an
					// ExpressionString and rendered once more before it is executed.
					String sql = ExpressionString.parse(sqlDef.getExprStr().getText(context, false, sqlArgs)).getText(context, false);
					executeSql(qr, sqlDef.getDataSrcName(), sql, sqlArgs);
				}
			}

			// 按列扩展
			if (reportDefine.isNeedExpandByCol()) {
				expandByColumns(reportDefine, reportResultSet, params, qr);
			}

			reportResultSet.trace();

			// Names flagged false (used somewhere with an embedded expand query) must wait until
			// row expansion has produced their rows.
			Set<String> matchingRows = collectRowBindNames(reportResultSet, false);
			if (matchingRows.size() > 0)
				pagingEnabled = false;

			// Names flagged true are filled now, once over the whole template, before any row is
			// cloned.
			for (String dsName : collectRowBindNames(reportResultSet, true)) {

				SqlExpressionDefine sqlDef = reportDefine.getSqlExpressionMan().getQuerySql(dsName, params.getParamsMap());

				List<Object> sqlArgs = new ArrayList<Object>();
				// Each of these queries hands every database row to every header and data cell, so
				// cells bound to this dataset take values from the row that matches them.
				queryWithHandler(qr, sqlDef.getDataSrcName(), sqlDef.getExprStr().getText(context, false, sqlArgs), sqlArgs, new FixedHeaderHandler(reportResultSet, sqlDef.getName()));

			}

			// Each pass expands at most one dataset, because of the break below, then rescans from
			// row 0. Expansion shifts row indices and writes binding tags that can make a
			// dependent dataset expandable. For example, a master block expands into 5 rows whose
			// first cells carry the master's field values, and the next pass can then run a detail
			// query for one of those rows.
			while (hasRowExpandable(reportResultSet, reportDefine, params.getParamsMap())) {

				startRowNo = 1;
				checkNotStopped();
				for (int rowno = 0; rowno < reportResultSet.getDataRowCount(); rowno++) {
					checkNotStopped();
					HashSet<String> dsNames = getRowExpandNames(reportResultSet, rowno, reportDefine, params.getParamsMap());
					if (dsNames.size() < 1)
						continue;
					// The name set is a HashSet, so with several candidates in one row the chosen
					// dataset is whichever the set yields first.
					String[] names = dsNames.toArray(new String[1]);
					String dsName = names[0];

					SqlExpressionDefine sqlDef = reportDefine.getSqlExpressionMan().getQuerySql(dsName, params.getParamsMap());
					if (sqlDef == null)
						throw new BicenterException(String.format("查询  %s  未定义！", dsName));
					// Clears state left by an earlier run of the same definition before its
					// variables are rebound for this row.
					sqlDef.reset();

					GenExpandRowHandler handler = null;
					String[] dependencies = reportDefine.getSqlExpressionMan().getQueryDepends(dsName, params.getParamsMap());
					String sql;
					List<Object> sqlArgs = new ArrayList<Object>();
					if (dependencies.length == 0)
						sql = sqlDef.getExprStr().getText(context, false, sqlArgs);
					else {
						// Dependent queries take their dataset variables from the binding map
						// stored on the row's first cell; a missing key aborts the report.
						Map<String, Object> tag = (Map<String, Object>) reportResultSet.getCells().getCellRow(rowno)[0].getTag();
						// 用行首单元格 tag 中的值为依赖的数据集变量赋值
						for (Variable var : sqlDef.getVariables().values()) {
							if (var.getType() == Type.ds_val) {
								if (tag != null && tag.containsKey(var.getKey())) {
									var.setValue(tag.get(var.getKey()));
								} else {
									throw new BicenterException(String.format("%s 未赋值！ sql 查询 无法执行！", var.getKey()));
								}
							}
						}

						sql = sqlDef.getExprStr().getText(context, false, sqlArgs);
					}
					// The row handler works with 1-based row numbers; it passes rowNo - 1 to the
					// template lookup.
					startRowNo = rowno + 1;
					handler = new GenExpandRowHandler(reportResultSet, sqlDef, startRowNo);

					queryWithHandler(qr, sqlDef.getDataSrcName(), sql, sqlArgs, handler);

					// 调整扩展区域以外的公式引用
					adjustFormulas(reportResultSet, rowno, handler.getExpandUnitRowCount(), handler.getHandledRowCount());

					if (false) {
						if (sqlDef.getSelector() != null)
							System.out.println(sqlDef.getSelector().toString());
						System.out.println(sql);
						System.out.println();
						reportResultSet.trace();
					}

					// Stops after the first expansion so that the outer loop re-evaluates every
					// row against the changed layout.
					break;
				}

				reportResultSet.trace();

			}

			// Runs the deferred fixed datasets over the fully expanded rows; paging was disabled
			// for this case, so nothing has been cut away yet.
			if (matchingRows.size() > 0) {

				for (String dsName : matchingRows) {

					SqlExpressionDefine sqlDef = reportDefine.getSqlExpressionMan().getQuerySql(dsName, params.getParamsMap());

					List<Object> sqlArgs = new ArrayList<Object>();
					queryWithHandler(qr, sqlDef.getDataSrcName(), sqlDef.getExprStr().getText(context, false, sqlArgs), sqlArgs, new FixedHeaderHandler(reportResultSet, sqlDef.getName()));
				}
			}

			// Set before publishing, so isAllFinished is already true by the time waiting threads
			// wake.
			finished = true;

			// 未分页时，整个结果集即为第一页
			if (currentPage == 0) {
				multiPage = false;
				firstPageResultSet = reportResultSet;
				firstPageResultReady();
			}

			// 存放最后一页的数据
			locator.setEndRow(currentPage * locator.getPageSize() + reportResultSet.getDataRowCount());
			// The rows still in memory form the last page, or the only one.
			locator.save(new TimestampedValue(reportResultSet, null));

			return reportResultSet;
		} catch (SQLException e) {
			// A connection-pool timeout under the SQL error is reported as a busy database rather
			// than a query error.
			if (e.getCause() instanceof TimeoutException)
				throw new BicenterException("数据库忙！", e);
			e.printStackTrace();
			throw new BicenterException("查询时出错！", e);
		} catch (Exception e) {
			e.printStackTrace();
			// BicenterExceptions, including the one from stop(), pass through unchanged so that
			// their message is kept.
			if (e instanceof BicenterException)
				throw (BicenterException) e;
			throw new BicenterException("查询时出错！", e);
		}
	}

	/**
	 * Same scheme as the row loop, but a pass goes on scanning the remaining columns after an
	 * expansion, against the column count as changed by it. The outer loop repeats until no column
	 * has an expandable dataset. Column names only come from cells that carry an expandByCol
	 * property.
	 */
	private FreeReportDefineResultSet expandByColumns(ReportDefine reportDefine, FreeReportDefineResultSet reportResultSet, ParametersHolder params, QueryRunner qr)
			throws ClassNotFoundException, SQLException, PropertyVetoException {
		while (hasColExpandable(reportResultSet, reportDefine, params.getParamsMap())) {
			for (int colno = 0; colno < reportResultSet.getDataColCount(); colno++) {
				checkNotStopped();
				HashSet<String> dsNames = getColExpandNames(reportResultSet, colno, reportDefine, params.getParamsMap());
				if (dsNames.size() < 1)
					continue;
				String[] names = dsNames.toArray(new String[1]);
				String dsName = names[0];

				SqlExpressionDefine sqlDef = reportDefine.getSqlExpressionMan().getQuerySql(dsName, params.getParamsMap());
				if (sqlDef == null)
					throw new BicenterException(String.format("查询  %s  未定义！", dsName));
				sqlDef.reset();
				ExpandColHandler handler = null;
				String[] dependencies = reportDefine.getSqlExpressionMan().getQueryDepends(dsName, params.getParamsMap());
				String sql;
				List<Object> sqlArgs = new ArrayList<Object>();
				if (dependencies.length == 0)
					sql = sqlDef.getExprStr().getText(context, false, sqlArgs);
				else {
					// Dependent column queries read their dataset variables from the binding map
					// on the column's first cell.
					Map<String, Object> tag = (Map<String, Object>) reportResultSet.getCells().getCellCol(colno)[0].getTag();
					// 用列首单元格 tag 中的值为依赖的数据集变量赋值
					for (Variable var : sqlDef.getVariables().values()) {
						if (var.getType() == Type.ds_val) {
							if (tag != null && tag.containsKey(var.getKey())) {
								var.setValue(tag.get(var.getKey()));
							} else {
								throw new BicenterException(String.format("%s 未赋值！ sql 查询 无法执行！", var.getKey()));
							}
						}
					}

					sql = sqlDef.getExprStr().getText(context, false, sqlArgs);
				}
				// The column handler takes a 0-based column index, unlike the row handler.
				int startColNo = colno;
				handler = new ExpandColHandler(reportResultSet, sqlDef, startColNo);

				queryWithHandler(qr, sqlDef.getDataSrcName(), sql, sqlArgs, handler);

				if (false) {
					if (sqlDef.getSelector() != null)
						System.out.println(sqlDef.getSelector().toString());
					System.out.println(sql);
					System.out.println();
					reportResultSet.trace();
				}
			}

		}
		return reportResultSet;
	}

	// 行扩展后，调整扩展区域以外各公式中的单元格引用
	private void adjustFormulas(FreeReportDefineResultSet reportResultSet, int startRow, int expandRowCount, int extraRows) {
		for (int i = 0; i < reportResultSet.getCells().getRowNum(); i++) {
			if (i >= startRow && i < startRow + extraRows) {
				continue;
			}
			for (DataCell cell : reportResultSet.getCells().getCellRow(i)) {
				if (cell instanceof FormulaDataCell) {
					String formula = ((FormulaDataCell) cell).getFormula();
					// 1. 调整单个行引用的formula
					String coords[] = CellCoordinate.parseCoordinates(formula);
					HashSet<String> coordSet = new HashSet<String>();
					for (String coord : coords)
						coordSet.add(coord);
					for (String coordStr : coordSet) {
						Coordinate<Integer> coord = CellCoordinate.getCoordinate(coordStr);
						// For example, with startRow 3 and extraRows 4, a reference whose row is 5
						// is rendered again with row 9; a reference on startRow itself is kept.
						if (coord.getY() > startRow) {
							coord.setY(coord.getY() + extraRows);
							formula = formula.replace(coordStr, CellCoordinate.getAlphabet(coord));
						} else if (coord.getY() == startRow) { // 起始行
						}
					}

					// 2. 调整 求和 引用
					String reg = "SUM\\s*[(]\\s*[A-Z]+\\d+\\s*[)]";
					String[] sumFormulas = StringUtil.greps(formula.toUpperCase(), reg);
					for (String sumFormula : sumFormulas) {
						coords = CellCoordinate.parseCoordinates(sumFormula);
						// Only SUM calls holding a single cell are handled here; range SUMs are
						// left to the next pass.
						if (coords.length == 1) {
							Coordinate<Integer> coord = CellCoordinate.getCoordinate(coords[0]);
							// A negative difference also passes, so references above startRow
							// count as inside the unit as well.
							if (coord.getY() - startRow < expandRowCount) {
								// With no database rows the whole formula becomes "0", not just
								// the SUM call.
								if (extraRows <= 0)
									formula = "0";
								else {
									// With a one-row unit the cell becomes a range of extraRows
									// more rows, e.g. row 4 and extraRows 3 gives a range from row
									// 4 to row 7.
									if (expandRowCount == 1) {
										coord.setY(coord.getY() + extraRows);
										formula = formula.replace(sumFormula, String.format("SUM(%s:%s)", coords[0], CellCoordinate.getAlphabet(coord)));
									} else {
										StringBuilder coordsStr = new StringBuilder();
										// With a multi-row unit the cell becomes a list stepping
										// by the unit height: row 4, unit height 2 and extraRows 3
										// give rows 5, 7 and 9, joined with commas.
										int startrow = coord.getY() + 1;
										Coordinate<Integer> subCoord;
										for (int j = 0; j < extraRows; j++) {
											subCoord = new Coordinate<Integer>();
											subCoord.setX(coord.getX());
											subCoord.setY(startrow + j * expandRowCount);
											coordsStr.append(CellCoordinate.getAlphabet(subCoord));
											if (j < extraRows - 1)
												coordsStr.append(",");
										}
										formula = formula.replace(sumFormula, String.format("SUM(%s)", coordsStr));
									}
								}

							}

						}
					}

					// 3. 调整 区间求和 引用
					reg = "SUM\\s*[(]\\s*[A-Z]+\\d+\\s*[:]\\s*[A-Z]+\\d+\\s*[)]";
					sumFormulas = StringUtil.greps(formula.toUpperCase(), reg);
					for (String sumFormula : sumFormulas) {
						coords = CellCoordinate.parseCoordinates(sumFormula);
						// Only degenerate ranges whose two ends are the same cell on startRow are
						// widened; with extraRows 0 the formula becomes "0".
						if (coords[0].equalsIgnoreCase(coords[1])) {
							Coordinate<Integer> coord = CellCoordinate.getCoordinate(coords[0]);
							if (coord.getY() == startRow) {
								if (extraRows == 0)
									formula = "0";
								else {
									coord.setY(coord.getY() + extraRows);
									formula = formula.replace(sumFormula, String.format("SUM(%s:%s)", coords[0], CellCoordinate.getAlphabet(coord)));
								}

							}
						}
					}

					((FormulaDataCell) cell).setValue(formula);

				}
			}
		}

	}

	/**
	 * Fills cells from a dataset that does not drive expansion: every database row is offered to
	 * every header and data cell, and each cell takes the values whose context-free dataset
	 * variables match that row. After the rows run out, data cells still waiting on this query get
	 * the empty-value setting.
	 */
	public class FixedHeaderHandler implements ResultSetHandler<ReportResultSet> {
		private FreeReportDefineResultSet reportResultSet;

		/**
		 * Name of the query whose rows are being fed; context-free dataset variables are matched
		 * against it.
		 */
		private String queryName;

		private CellValueDefine[][] cellValueDefine;

		/**
		 * Cells whose href matches DEFERRD_REG, gathered by collectDeferred.
		 */
		private List<DataCell> deferredCells = new LinkedList<DataCell>();

		public FixedHeaderHandler(FreeReportDefineResultSet reportResultSet, String queryName) {
			this.reportResultSet = reportResultSet;
			this.queryName = queryName;
		}

		@Override
		public ReportResultSet handle(ResultSet rs) throws SQLException {
			if (cellValueDefine == null) {
			}
			// Every database row passes over the whole grid, so a cell matching several rows keeps
			// the value from the last match it took.
			while (rs.next()) {
				if (reportResultSet.getColHeader() != null) {
					for (int i = 0; i < reportResultSet.getColHeader().getRowNum(); i++) {
						for (DataCell cell : reportResultSet.getColHeader().getCellRow(i)) {
							this.fillCellValues(cell, rs, context);
							fillHrefProperty(cell, rs);
						}
					}
				}
				for (int rowno = 0; rowno < reportResultSet.getDataRowCount(); rowno++) {
					for (int colno = 0; colno < reportResultSet.getDataColCount(); colno++) {
						DataCell cell = reportResultSet.getCells().getCell(colno, rowno);
						this.fillCellValues(cell, rs, context);
						fillHrefProperty(cell, rs);
					}
				}

			}
			this.fillEmptyValues();
			return reportResultSet;
		}

		/**
		 * Uses "" unless the base info defines a fill value; only data cells are visited, header
		 * cells keep their expressions.
		 */
		private void fillEmptyValues() {
			String emptyVal = "";
			if (reportDefine.getBaseInfo().containsKey("无值单元格填充值"))
				emptyVal = (String) reportDefine.getBaseInfo().get("无值单元格填充值");

			for (int i = 0; i < reportResultSet.getDataRowCount(); i++)
				for (int j = 0; j < reportResultSet.getDataColCount(); j++) {
					DataCell cell = reportResultSet.getCells().getCell(j, i);
					if (cell instanceof MultiDataCell) {
						List<Object> value = (List<Object>) cell.getValue();
						int idx = 0;
						for (Object aValue : value) {
							if (aValue instanceof Expression) {
								Expression expr = (Expression) aValue;
								// Only expressions whose nested variables are all set and which
								// name this query are blanked, so expressions waiting on other
								// queries keep their definition.
								if (hasMatchingContextFreeDs(expr)) { // 含有当前查询的集合字段变量
									value.set(idx, emptyVal);
								}
							}
							idx++;
						}
					} else {
						Object value = cell.getValue();
						if (value instanceof Expression) {
							Expression expr = (Expression) value;
							if (hasMatchingContextFreeDs(expr)) { // 含有当前查询的集合字段变量
								cell.setValue(emptyVal);
							}
						}
					}

				}

		}

		/**
		 * Binds each expression to the current row and replaces it with its value once ready;
		 * expressions that stay unready are left for later rows or queries.
		 */
		private void fillCellValues(DataCell cell, ResultSet rs, IContext context) throws SQLException {
			if (cell instanceof MultiDataCell) {
				List<Object> value = (List<Object>) cell.getValue();
				int idx = 0;
				for (Object aValue : value) {
					if (aValue instanceof Expression) {
						Expression expr = (Expression) aValue;

						fillExpressionValues(expr, rs, context);

						if (expr.isReady()) {
							try {
								value.set(idx, expr.getValue());
							} catch (NotReadyException e) {
								e.printStackTrace();
							}
						}
					}
					idx++;
				}
			} else {
				Object value = cell.getValue();
				if (value instanceof Expression) {
					Expression expr = (Expression) value;
					fillExpressionValues(expr, rs, context);

					if (expr.isReady()) {
						try {
							cell.setValue(expr.getValue());
						} catch (NotReadyException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		/**
		 * True when one context-free dataset variable has no unset nested variables and
		 * ContextFreeDsValue reports a match with this query name.
		 */
		private boolean hasMatchingContextFreeDs(Expression expr) {
			for (Variable var : expr.getVariables()) {
				if (var.getType() == Type.context_free_ds_val) {
					if (var.getValue() instanceof ContextFreeDatasetDefine) {
						ContextFreeDatasetDefine value = (ContextFreeDatasetDefine) var.getValue();
						if (value.getNotSetVariables().size() <= 0)
							if (ContextFreeDsValue.isMatch(value, queryName))
								return true;
					}
				}
			}
			return false;
		}

		/**
		 * Nested plain var variables are looked up first in the global parameters and then in the
		 * package's system variables. If any nested variable is still unset, the define is stored
		 * back unchanged; otherwise the variable takes the computed value, but only when the
		 * current row matches.
		 */
		private void fillExpressionValues(Expression expr, ResultSet rs, IContext context) throws SQLException {
			for (Variable var : expr.getVariables()) {
				if (var.getType() == Type.context_free_ds_val) {
					if (var.getValue() instanceof ContextFreeDatasetDefine) {
						ContextFreeDatasetDefine value = (ContextFreeDatasetDefine) var.getValue();
						for (Variable nestVar : value.getNotSetVariables()) {
							if (nestVar.isSet())
								continue;
							switch (nestVar.getType()) {
							case var:
								ParametersHolder params = getGlobalParams(context);
								String dafaultKey = Expression.parseVarKey(nestVar.getKey());
								if (params.getParamsMap().containsKey(dafaultKey))
									nestVar.setValue(params.get(dafaultKey));
								else if (SystemVariablesManager.exist(reportDefine.getPackageName(), dafaultKey))
									nestVar.setValue(SystemVariablesManager.getValue(reportDefine.getPackageName(), dafaultKey));
								break;
							}
						}
						if (value.getNotSetVariables().size() > 0)
							var.setValue(value);
						else {
							if (ContextFreeDsValue.isMatch(value, queryName, rs))
								var.setValue(ContextFreeDsValue.calValue(value, queryName, rs));
						}
					} else {
						if (!var.isSet() && var.getType() == Type.var) {
							var.setValue(getGlobalParams(context).get(Expression.parseVarKey(var.getKey())));
						}
					}
				}
			}
		}

		private boolean isCalcString(Object aValue) {
			if (aValue instanceof String)
				return CellValueDefine.isCalcExpression((String) aValue);
			else
				return false;
		}

		/**
		 * Parses href as an ExpressionString, binds each embedded expression to the current row
		 * and writes the rendered text back to the property.
		 */
		private void fillHrefProperty(DataCell cell, ResultSet rs) throws SQLException {
			Object value = cell.getProperty("href");
			if (!StringUtil.isNullOrBlank((String) value)) {
				ExpressionString expr = ExpressionString.parse((String) value);
				for (Expression ex : expr.getExprs()) {
					fillExpressionValues(ex, rs, context);
				}
				cell.setProperty("href", expr.getText(null));

			}
		}

		/**
		 * Matches an href holding a ! or full-width ！ marker followed by a parenthesised,
		 * comma-separated list of name=value pairs.
		 */
		private static final String DEFERRD_REG = "[^{]+[!！][(（]([,]?[^+-/*()（）,]+=[^+-/*()（）,]+)+[)）][^}]+";

		private void collectDeferred(DataCell cell) {
			String value = cell.getProperty("href");
			if (value != null)
				if (!StringUtil.isNullOrBlank(StringUtil.grep(value, DEFERRD_REG)))
					deferredCells.add(cell);
		}
	}

	/**
	 * Expands one block of template columns per database row. It clones the block, removes the
	 * template columns from the result, and for every row computes a fresh copy of the block and
	 * merges it in at the block's start. With no rows, the template columns are just removed.
	 */
	public class ExpandColHandler implements ResultSetHandler<ReportResultSet> {

		protected FreeReportDefineResultSet resultSet;

		protected int colIdx;

		protected SqlExpressionDefine sqlDef;

		protected int handledRowCount;

		/**
		 * Width of the cloned template block, i.e. the number of columns added for each database
		 * row.
		 */
		protected int expandUnitColCount;

		public int getHandledRowCount() {
			return this.handledRowCount;
		}

		public int getExpandUnitColCount() {
			return this.expandUnitColCount;
		}

		public ExpandColHandler(FreeReportDefineResultSet resultSet, SqlExpressionDefine sqlDef, int colIdx) {
			this.resultSet = resultSet;
			this.sqlDef = sqlDef;
			this.colIdx = colIdx;
		}

		@Override
		public ReportResultSet handle(ResultSet rs) throws SQLException {
			ParametersHolder params = getGlobalParams(ResultSetGenerator.this.context);

			IndexRange range = new IndexRange();
			// expandCols writes the block bounds into range; these are the columns the fragment
			// came from.
			FreeReportDefineResultSet expandResultSet = ResultSetGenerator.expandCols(reportDefine, this.resultSet, sqlDef.getName(), params.getParamsMap(), colIdx, range);
			expandUnitColCount = expandResultSet.getDataColCount();
			IndexRange indexRange = getExpandTemplateStartEndCol(reportDefine, this.resultSet, this.sqlDef.getName(), getGlobalParams(ResultSetGenerator.this.context).getParamsMap(), colIdx);
			// Removal runs from the high index down so that earlier indices stay valid: a block
			// 2..4 removes 4, then 3, then 2.
			for (int i = indexRange.end; i >= indexRange.start; i--) {
				resultSet.removeCol(i);
			}

			if (!rs.next())
				return resultSet;

			int startColNo = range.start;

			// The context wraps the open ResultSet, so cell values are read from the current row
			// as rs advances.
			RowsetContext context = new RowsetContext(reportDefine.getPackageName(), sqlDef.getName(), rs);

			while (true) {

				DynaDataCellHolder calcedHolder = expandColCells(expandResultSet.getCells(), context, params.getParamsMap(), expandUnitColCount);
				FreeReportDefineResultSet calcedRows = new FreeReportDefineResultSet(null, 0, calcedHolder);
				resultSet.mergeColFragment(calcedRows, startColNo);
				if (!rs.next()) {

					break;
				}
			}

			return this.resultSet;
		}

		/**
		 * Computes every row of the template block against the current database row into a new
		 * holder of the same size.
		 */
		private DynaDataCellHolder expandColCells(DataCellHolder expandResultSet, RowsetContext context, Map<String, String> paramsMap, int rows2Cal) throws SQLException {
			DynaDataCellHolder tmpCells = new DynaDataCellHolder(expandResultSet.getColNum(), expandResultSet.getRowNum());

			for (int i = 0; i < expandResultSet.getRowNum(); i++) {
				calcOneRowData(i, context, expandResultSet, tmpCells);
			}
			return tmpCells;
		}

		/**
		 * Merged cells, i.e. the same object as the left neighbour, reuse the copy computed for
		 * that neighbour. Other cells are cloned, keep their already-bound variables, take values
		 * from the row and then have their expressions substituted so they no longer read the live
		 * row. A substitution failure in a multi-value item keeps that item; in a single value it
		 * aborts.
		 */
		protected void calcOneRowData(int rowIdx, RowsetContext context, DataCellHolder templateCandidate, DataCellHolder calcedCandidate) throws SQLException {
			DataCellHolder calcedCells = calcedCandidate;

			List<DataCell> calcFormulaCells = new LinkedList<DataCell>();
			List<Integer> calcFormulaColIdxs = new ArrayList<Integer>();

			DataCell cell1, lastCell = null;
			for (int colno = 0; colno < templateCandidate.getColNum(); colno++) {
				cell1 = templateCandidate.getCell(colno, rowIdx);
				// 与左侧为同一（合并）单元格时复用左侧结果
				if (lastCell == cell1)
					calcedCells.setCell(colno, rowIdx, calcedCells.getCell(colno - 1, rowIdx));
				else {

					DataCell cell2 = cell1.clone();
					copyExpressionValues(cell2, cell1);

					// Formula cells get no row values here; they are only collected.
					if (cell2 instanceof FormulaDataCell) {
						calcFormulaCells.add(cell2);
						calcFormulaColIdxs.add(colno);
					} else
						setValueToDataCell(cell2, sqlDef.getName(), context);

					if (cell2 instanceof MultiDataCell) {
						if (CellValueSetter.isContainExpr(cell2)) {
							MultiDataCell multiCell = (MultiDataCell) cell2;
							List<Object> listValue = (List<Object>) multiCell.getValue();
							List<Object> newVal = new ArrayList<Object>();
							for (Object item : listValue) {
								if (item instanceof Expression) {
									Expression subExpr;
									try {
										subExpr = ((Expression) item).substitute();
										newVal.add(subExpr);

									} catch (Exception e) {
										newVal.add(item);
										e.printStackTrace();
									}
								} else
									newVal.add(item);
							}
							multiCell.setValue(newVal);
						}
					} else {
						Object value = cell2.getValue();
						if (value instanceof Expression) {
							try {
								Expression expr = ((Expression) value).substitute();
								cell2.setValue(expr);

							} catch (ParseException e) {
								e.printStackTrace();
								throw new BicenterException("变量替换出错！", e);
							}
						}
					}

					calcedCells.setCell(colno, rowIdx, cell2);
				}
				lastCell = cell1;

			}

		}

		/**
		 * Copies the value of every set variable from the source expression into the variable with
		 * the same key in the destination, so bindings made on the template carry over to the
		 * copy.
		 */
		private void copyExpressionValues(DataCell dest, DataCell src) {
			if ((dest.getValue() instanceof Expression) && (src.getValue() instanceof Expression)) {
				Expression destExpr = (Expression) dest.getValue();
				Expression srcExpr = (Expression) src.getValue();
				for (Variable srcVar : srcExpr.getVariables()) {
					if (srcVar.isSet()) {
						destExpr.getVariable(srcVar.getKey()).setValue(srcVar.getValue());
					}
				}
			}
		}

		protected void setValueToDataCell(DataCell cell, String dataSetName, RowsetContext context) throws SQLException {
			CellValueSetter.setValue(cell, dataSetName, context, getGlobalParams(ResultSetGenerator.this.context));
		}

	}

	// 扩展模板的起止索引
	private static class IndexRange {
		public IndexRange() {

		}

		public IndexRange(int start, int end) {
			this.start = start;
			this.end = end;
		}

		/**
		 * Both bounds are inclusive; every loop over a range uses <= end.
		 */
		public int start;

		public int end;
	}

	/**
	 * Global parameters live in the context under this attribute name; every parameter lookup in
	 * this class goes through it.
	 */
	private static ParametersHolder getGlobalParams(IContext context) {
		return (ParametersHolder) context.getAttribute("globleParams");

	}

	private static ReportDefine getTemplateDefine(IContext context) {
		if (context == null)
			return null;
		return (ReportDefine) context.getAttribute("tmpleFileName");
	}

	protected Map<Integer, String> getHideColIdxs(IContext context) {
		// Hidden columns come from section 0 only, as a map from column index to the text that
		// replaces the cell.
		return reportDefine.getHideColIdxs(0, getGlobalParams(context));
	}

	private static String replaceParameters(IContext context, String sql) {
		return ParametersSetter.setParameter(sql, getGlobalParams(context));
	}

	/**
	 * Drives the row-expansion loop: it ends once every row's first-cell bindings exclude all
	 * datasets the row references.
	 */
	private static boolean hasRowExpandable(ReportResultSet resultSet, ReportDefine reportDefine, Map<String, String> params) {
		for (int i = 0; i < resultSet.getDataRowCount(); i++) {
			HashSet<String> dsNames = getRowExpandNames(resultSet, i, reportDefine, params);
			if (dsNames.size() > 0)
				return true;
		}

		return false;
	}

	private static boolean hasColExpandable(ReportResultSet resultSet, ReportDefine reportDefine, Map<String, String> params) {
		for (int i = 0; i < resultSet.getDataColCount(); i++) {
			HashSet<String> dsNames = getColExpandNames(resultSet, i, reportDefine, params);
			if (dsNames.size() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Looks only at the first name each row yields and returns for the first row that has any
	 * name, or null when a binding map already covers the dataset or its dependency variables.
	 */
	private static String findRowExpandName(ReportResultSet resultSet, ReportDefine reportDefine, Map<String, String> params) {
		for (int i = 0; i < resultSet.getDataRowCount(); i++) {
			Map<String, Object> tag = null;
			DataCell cell = resultSet.getCells().getCellRow(i)[0];
			if (cell.getTag() instanceof Map) // 行扩展条件用嵌套集合字段处理
				tag = (Map<String, Object>) cell.getTag();
			Iterator<String> dsNames = getRowBindNames(resultSet, i).iterator();
			if (dsNames.hasNext()) {
				String dsName = dsNames.next();
				String[] dependencies = reportDefine.getSqlExpressionMan().getQueryDepends(dsName, params);
				if (dependencies.length <= 0) {
					if (tag != null) {
						for (String key : tag.keySet()) {
							DatasetDefine ds = Expression.parseDataset(key);
							if (ds != null && ds.name.equalsIgnoreCase(dsName))
								return null;
						}
					}
					return dsName;
				}
				if (tag != null) {
					for (String dependence : dependencies) {
						for (Variable var : reportDefine.getSqlExpressionMan().getQuerySql(dependence, params).getVariables().values()) {
							if (var.getType() == Type.ds_val && !tag.containsKey(var.getKey()))
								return null;
						}
					}
				}
				return dsName;
			}
		}
		return null;
	}

	/**
	 * Paging uses this to avoid cutting a page while an earlier row still references a dataset,
	 * i.e. still awaits expansion.
	 */
	private static boolean hasBindNamesBefore(ReportResultSet resultSet, int row) {
		for (int i = 0; i < row; i++) {
			if (getRowBindNames(resultSet, i).size() > 0)
				return true;
		}
		return false;
	}

	private static boolean isSkippedRow(ReportResultSet resultSet, int rowno, int i) {
		return false;
	}

	private static HashSet<String> collectAllRowBindNames(ReportResultSet resultSet) {
		HashSet<String> rowBindNames = new HashSet<String>();
		for (int i = 0; i < resultSet.getDataRowCount(); i++)
			for (String dsName : getRowBindNames(resultSet, i))
				rowBindNames.add(dsName);
		return rowBindNames;
	}

	/**
	 * Builds a name-to-flag map over all rows. true returns names whose every use lacks an
	 * embedded expand query, false returns the rest. E.g. dataset a used once plainly and once
	 * with an embedded expand query is flagged false and lands in the second set.
	 */
	private static Set<String> collectRowBindNames(ReportResultSet resultSet, boolean matchExpanded) {
		HashMap<String, Boolean> datasetFlags = new HashMap<String, Boolean>();
		for (int i = 0; i < resultSet.getDataRowCount(); i++) {
			collectDatasetFlags(datasetFlags, resultSet.getCells().getCellRow(i));
		}
		if (matchExpanded) {
			HashSet<String> result = new HashSet<String>();
			for (String name : datasetFlags.keySet()) {
				if (datasetFlags.get(name))
					result.add(name);
			}
			return result;
		} else {
			HashSet<String> result = new HashSet<String>();
			for (String name : datasetFlags.keySet()) {
				if (!datasetFlags.get(name))
					result.add(name);
			}
			return result;
		}
	}

	private static Set<String> collectCellBindNames(DataCell[] cellRow, boolean matchExpanded) {
		HashMap<String, Boolean> datasetFlags = new HashMap<String, Boolean>();
		collectDatasetFlags(datasetFlags, cellRow);
		if (matchExpanded) {
			HashSet<String> result = new HashSet<String>();
			for (String name : datasetFlags.keySet()) {
				if (datasetFlags.get(name))
					result.add(name);
			}
			return result;
		} else {
			HashSet<String> result = new HashSet<String>();
			for (String name : datasetFlags.keySet()) {
				if (!datasetFlags.get(name))
					result.add(name);
			}
			return result;
		}
	}

	/**
	 * Looks at cell values, including each item of multi-value cells, and at href expressions.
	 */
	private static void collectDatasetFlags(HashMap<String, Boolean> datasetFlags, DataCell[] cells) {
		for (DataCell cell : cells) {
			if (cell instanceof MultiDataCell) {
				List<Object> value = (List<Object>) ((MultiDataCell) cell).getValue();
				for (Object aValue : value)
					if (aValue instanceof Expression) {
						Expression expr = (Expression) aValue;
						flagDatasetUsage(datasetFlags, expr);
					}
			} else {
				Object value = cell.getValue();
				if (value instanceof Expression) {
					Expression expr = (Expression) value;
					flagDatasetUsage(datasetFlags, expr);
				}
			}
			Object value = cell.getProperty("href");
			if (!StringUtil.isNullOrBlank((String) value)) {
				ExpressionString expr = ExpressionString.parse((String) value);
				for (Expression ex : expr.getExprs()) {
					flagDatasetUsage(datasetFlags, ex);
				}
			}
		}
	}

	/**
	 * Names are stored lower-cased, and a false flag wins: a name stays true only while every use
	 * seen so far has no embedded expand query.
	 */
	private static void flagDatasetUsage(HashMap<String, Boolean> datasetFlags, Expression expr) {
		for (Variable var : expr.getVariables()) {
			if (var.getType() == Type.context_free_ds_val) {
				ContextFreeDatasetDefine datasetDefine = Expression.parseContextFreeDataset(var.getKey());
				String crtDsName = datasetDefine.getResultSetName();
				boolean expanded = datasetDefine.getEmbedExpandQuery().size() > 0 ? false : true;
				if (!datasetFlags.containsKey(crtDsName.toLowerCase()))
					datasetFlags.put(crtDsName.toLowerCase(), expanded);
				if (datasetFlags.get(crtDsName.toLowerCase()) && !expanded) {
					datasetFlags.put(crtDsName.toLowerCase(), false);
				}
			}
		}

	}

	private static HashSet<String> getRowBindNames(ReportResultSet resultSet, int i) {
		return getCellRowBindNames(resultSet.getCells(), i);
	}

	private static HashSet<String> getColBindNames(ReportResultSet resultSet, int i) {
		return getCellColBindNames(resultSet.getCells(), i);
	}

	private static HashSet<String> getCellRowBindNames(DataCellHolder resultSet, int i) {
		return collectBindNames(resultSet.getCellRow(i));
	}

	/**
	 * Column bind names differ from row bind names: only cells with an expandByCol property count.
	 */
	private static HashSet<String> getCellColBindNames(DataCellHolder resultSet, int i) {
		return collectExpandByColNames(resultSet.getCellCol(i));
	}

	private static HashSet<String> collectBindNames(DataCell[] cellRow) {
		HashSet<String> rowBindNames = new HashSet<String>();
		for (DataCell cell : cellRow) {
			if (cell instanceof MultiDataCell) {
				List<Object> value = (List<Object>) ((MultiDataCell) cell).getValue();
				for (Object aValue : value)
					if (aValue instanceof Expression) {
						Expression expr = (Expression) aValue;
						addDatasetNames(rowBindNames, expr);
					}
			} else {
				Object value = cell.getValue();
				if (value instanceof Expression) {
					Expression expr = (Expression) value;
					addDatasetNames(rowBindNames, expr);
				}
			}
			Object value = cell.getProperty("href");
			if (!StringUtil.isNullOrBlank((String) value)) {
				ExpressionString expr = ExpressionString.parse((String) value);
				for (Expression ex : expr.getExprs()) {
					addDatasetNames(rowBindNames, ex);
				}
			}
		}
		return rowBindNames;
	}

	private static HashSet<String> collectExpandByColNames(DataCell[] cellCols) {
		HashSet<String> colBindNames = new HashSet<String>();
		for (DataCell cell : cellCols) {
			String extraVal = cell.getProperty("expandByCol");
			if (StringUtil.isNullOrBlank(extraVal))
				continue;
			if (cell instanceof MultiDataCell) {
				List<Object> value = (List<Object>) ((MultiDataCell) cell).getValue();
				for (Object aValue : value)
					if (aValue instanceof Expression) {
						Expression expr = (Expression) aValue;
						addDatasetNames(colBindNames, expr);
					}
			} else {
				Object value = cell.getValue();
				if (value instanceof Expression) {
					Expression expr = (Expression) value;
					addDatasetNames(colBindNames, expr);
				}
			}
			Object value = cell.getProperty("href");
			if (!StringUtil.isNullOrBlank((String) value)) {
				ExpressionString expr = ExpressionString.parse((String) value);
				for (Expression ex : expr.getExprs()) {
					addDatasetNames(colBindNames, ex);
				}
			}
		}
		return colBindNames;
	}

	/**
	 * Context-free variables contribute the names of their embedded expand queries as returned;
	 * dataset variables contribute their dataset name in lower case, added at most once.
	 */
	private static void addDatasetNames(HashSet<String> rowBindNames, Expression expr) {
		for (Variable var : expr.getVariables()) {
			String dsName = null;
			if (var.getType() == Type.context_free_ds_val) {
				rowBindNames.addAll(Expression.parseContextFreeDataset(var.getKey()).getEmbedExpandQuery());
			} else if (var.getType() == Type.ds_val) {
				DatasetDefine varDef = Expression.parseDataset(var.getKey());
				dsName = varDef.name;
			}
			if (dsName != null && (!rowBindNames.contains(dsName.toLowerCase())))
				rowBindNames.add(dsName.toLowerCase());
		}
	}

	/**
	 * The first cell's binding map records values an earlier expansion wrote, so any dataset named
	 * in its keys has already produced this row and is excluded. A dataset with no immediate
	 * dependency expands otherwise; a dependent one expands only when the map holds every
	 * dataset-variable key of its SQL. E.g. a detail row cloned by a master qualifies once the
	 * master's values are in its tag.
	 */
	private static HashSet<String> getRowExpandNames(ReportResultSet resultSet, int i, ReportDefine reportDefine, Map<String, String> params) {
		Map<String, Object> tag = null;
		DataCell cell = resultSet.getCells().getCellRow(i)[0];
		if (cell.getTag() instanceof Map) // 行扩展条件用嵌套集合字段处理
			tag = (Map<String, Object>) cell.getTag();

		HashSet<String> fixedExpandCondStyles = new HashSet<String>();
		if (tag != null) {
			for (String key : tag.keySet()) {
				DatasetDefine ds = Expression.parseDataset(key);
				fixedExpandCondStyles.add(ds.name);
			}
		}

		HashSet<String> rowExpandNames = new HashSet<String>();

		HashSet<String> rowBindNames = getCellRowBindNames(resultSet.getCells(), i);

		for (String dsName : rowBindNames) {

			String[] dependencies = reportDefine.getSqlExpressionMan().getQueryImmediatelyDepends(dsName, params);
			if (dependencies.length <= 0) {
				boolean expand = true;
				if (tag != null) {
					for (String key : tag.keySet()) {
						DatasetDefine ds = Expression.parseDataset(key);
						if (ds != null && ds.name.equalsIgnoreCase(dsName))
							expand = false;
					}
				}
				if (expand && !fixedExpandCondStyles.contains(dsName))
					rowExpandNames.add(dsName);
			} else {
				boolean expand = false;
				if (tag != null) {
					expand = true;
					for (String dependence : dependencies) {
						SqlExpressionDefine sqlDef = reportDefine.getSqlExpressionMan().getQuerySql(dsName, params);

						for (Variable var : sqlDef.getVariables().values()) {
							if (var.getType() == Type.ds_val) {
								if (!tag.containsKey(var.getKey()))
									expand = false;
							}
						}
					}
				}
				if (expand && !fixedExpandCondStyles.contains(dsName))
					rowExpandNames.add(dsName);
			}

		}
		return rowExpandNames;
	}

	/**
	 * Same rules as getRowExpandNames, applied to a column and the binding map on its first cell.
	 */
	private static HashSet<String> getColExpandNames(ReportResultSet resultSet, int i, ReportDefine reportDefine, Map<String, String> params) {
		Map<String, Object> tag = null;
		DataCell cell = resultSet.getCells().getCellCol(i)[0];
		if (cell.getTag() instanceof Map) // 列扩展条件用嵌套集合字段处理
			tag = (Map<String, Object>) cell.getTag();

		HashSet<String> fixedExpandCondStyles = new HashSet<String>();
		if (tag != null) {
			for (String key : tag.keySet()) {
				DatasetDefine ds = Expression.parseDataset(key);
				fixedExpandCondStyles.add(ds.name);
			}
		}

		HashSet<String> colExpandNames = new HashSet<String>();

		HashSet<String> colBindNames = getCellColBindNames(resultSet.getCells(), i);

		for (String dsName : colBindNames) {

			String[] dependencies = reportDefine.getSqlExpressionMan().getQueryImmediatelyDepends(dsName, params);
			if (dependencies.length <= 0) {
				boolean expand = true;
				if (tag != null) {
					for (String key : tag.keySet()) {
						DatasetDefine ds = Expression.parseDataset(key);
						if (ds != null && ds.name.equalsIgnoreCase(dsName))
							expand = false;
					}
				}
				if (expand && !fixedExpandCondStyles.contains(dsName))
					colExpandNames.add(dsName);
			} else {
				boolean expand = false;
				if (tag != null) {
					expand = true;
					for (String dependence : dependencies) {
						SqlExpressionDefine sqlDef = reportDefine.getSqlExpressionMan().getQuerySql(dsName, params);
						for (Variable var : sqlDef.getVariables().values()) {
							if (var.getType() == Type.ds_val) {
								if (!tag.containsKey(var.getKey()))
									expand = false;
							}
						}
					}
				}
				if (expand && !fixedExpandCondStyles.contains(dsName))
					colExpandNames.add(dsName);
			}

		}
		return colExpandNames;
	}

	/**
	 * Reads the bindTo property of a row's first cell; a case-insensitive "ds." prefix marks a
	 * dataset binding, e.g. " DS.orders" gives "orders".
	 */
	private static String getBindDsName(ReportResultSet resultSet, int rowNo) {
		String dsName = null;
		String propertyStr = resultSet.getCells().getCell(0, rowNo).getProperty("bindTo");
		if (!StringUtil.isNullOrBlank(propertyStr) && propertyStr.toLowerCase().startsWith("ds."))
			dsName = propertyStr.substring("ds.".length()).trim();
		return dsName;
	}

	private static String getColBindDsName(ReportResultSet resultSet, int colNo) {
		String dsName = null;
		String propertyStr = resultSet.getCells().getCell(colNo, 0).getProperty("bindTo");
		if (!StringUtil.isNullOrBlank(propertyStr) && propertyStr.toLowerCase().startsWith("ds."))
			dsName = propertyStr.substring("ds.".length()).trim();
		return dsName;
	}

	/**
	 * Grows the block around rowno in both directions while a row references dsName, uses a
	 * dataset depending on it, or is bound to it by bindTo. E.g. rows 3 to 5 reference orders and
	 * rows 2 and 6 do not; from rowno 4 the result is 3..5.
	 */
	public static IndexRange getExpandTemplateStartEndRow(final ReportDefine reportDefine, ReportResultSet resultSet, String dsName, Map<String, String> params, int rowno) {
		int endRowNo = rowno;
		for (int i = rowno; i < resultSet.getDataRowCount(); i++) {
			HashSet<String> allrequiredDses = new HashSet<String>();
			HashSet<String> rowBindNames = getRowBindNames(resultSet, i);
			for (String dsNameInRow : rowBindNames) {
				String[] dependsOnLst = reportDefine.getSqlExpressionMan().getQueryDepends(dsNameInRow, params);
				for (String dep : dependsOnLst)
					allrequiredDses.add(dep.toLowerCase());
			}

			String propDsName = getBindDsName(resultSet, i);
			if ((!rowBindNames.contains(dsName.toLowerCase())) && (!allrequiredDses.contains(dsName.toLowerCase())) && (!dsName.equalsIgnoreCase(propDsName)))
				break;
			else
				endRowNo = i;
		}
		int startRowNo = rowno;
		for (int i = rowno - 1; i >= 0; i--) {
			HashSet<String> allrequiredDses = new HashSet<String>();
			HashSet<String> rowBindNames = getRowBindNames(resultSet, i);
			for (String dsNameInRow : rowBindNames) {
				String[] dependsOnLst = reportDefine.getSqlExpressionMan().getQueryDepends(dsNameInRow, params);
				for (String dep : dependsOnLst)
					allrequiredDses.add(dep.toLowerCase());
			}
			String propDsName = getBindDsName(resultSet, i);
			if ((!rowBindNames.contains(dsName.toLowerCase())) && (!allrequiredDses.contains(dsName.toLowerCase())) && (!dsName.equalsIgnoreCase(propDsName)))
				break;
			else
				startRowNo = i;
		}
		return new IndexRange(startRowNo, endRowNo);
	}

	/**
	 * Column version of the block search, using column bind names, column dependencies and bindTo
	 * on row 0 of each column.
	 */
	public static IndexRange getExpandTemplateStartEndCol(ReportDefine reportDefine, ReportResultSet resultSet, String dsName, Map<String, String> params, int colNo) {
		int endcolNo = colNo;

		for (int i = colNo; i < resultSet.getDataColCount(); i++) {
			HashSet<String> allrequiredDses = new HashSet<String>();
			HashSet<String> colBindNames = getColBindNames(resultSet, i);
			for (String dsNameInCol : colBindNames) {
				String[] dependsOnLst = reportDefine.getSqlExpressionMan().getQueryDepends(dsNameInCol, params);
				for (String dep : dependsOnLst)
					allrequiredDses.add(dep.toLowerCase());
			}
			String propDsName = getColBindDsName(resultSet, i);
			if ((!colBindNames.contains(dsName.toLowerCase())) && (!allrequiredDses.contains(dsName.toLowerCase())) && (!dsName.equalsIgnoreCase(propDsName)))
				break;
			else
				endcolNo = i;
		}
		int startColNo = colNo;
		for (int i = colNo - 1; i >= 0; i--) {
			HashSet<String> allrequiredDses = new HashSet<String>();
			HashSet<String> colBindNames = getColBindNames(resultSet, i);
			for (String dsNameInCol : colBindNames) {
				String[] dependsOnLst = reportDefine.getSqlExpressionMan().getQueryDepends(dsNameInCol, params);
				for (String dep : dependsOnLst)
					allrequiredDses.add(dep.toLowerCase());
			}
			String propDsName = getColBindDsName(resultSet, i);
			if ((!colBindNames.contains(dsName.toLowerCase())) && (!allrequiredDses.contains(dsName.toLowerCase())) && (!dsName.equalsIgnoreCase(propDsName)))
				break;
			else
				startColNo = i;
		}
		return new IndexRange(startColNo, endcolNo);
	}

	/**
	 * Clones the column block for every row; within the block a cell that is the same object as
	 * its left neighbour shares that neighbour's clone, so merged areas stay merged. The bounds go
	 * both into the fragment and into the caller's range.
	 */
	private static FreeReportDefineResultSet expandCols(ReportDefine reportDefine, ReportResultSet resultSet, String dsName, Map<String, String> params, int colNo,
			IndexRange range) {
		IndexRange indexRange = getExpandTemplateStartEndCol(reportDefine, resultSet, dsName, params, colNo);

		int startColNo = indexRange.start;
		int endColNo = indexRange.end;
		DynaDataCellHolder holder = new DynaDataCellHolder(endColNo - startColNo + 1, resultSet.getDataRowCount());
		for (int i = 0; i < resultSet.getCells().getRowNum(); i++) {
			DataCell[] dataRow = resultSet.getCells().getCellRow(i);
			int j = 0;
			for (int k = startColNo; k <= endColNo; k++) {
				DataCell sourceCell = dataRow[k];
				if (j > 0 && k > 0 && sourceCell == dataRow[k - 1])
					holder.setCell(k - startColNo, i, holder.getCellRow(i)[k - 1 - startColNo]);
				else
					holder.setCell(k - startColNo, i, sourceCell.clone());
				j++;
			}
		}
		FreeReportDefineResultSet result = new FreeReportDefineResultSet((DynaDataCellHolder) resultSet.getColHeader(), resultSet.getRowHeaderWidth(), holder);
		result.setFragmentColIdxRange(startColNo, endColNo);
		range.start = startColNo;
		range.end = endColNo;
		return result;
	}

	/**
	 * Row version of expandCols: clones rows start..end of the block, sharing clones across
	 * horizontally merged cells, and reports the block bounds through range.
	 */
	private static FreeReportDefineResultSet expandRows(ReportDefine reportDefine, ReportResultSet resultSet, String dsName, Map<String, String> params, int rowno,
			IndexRange range) {

		IndexRange indexRange = getExpandTemplateStartEndRow(reportDefine, resultSet, dsName, params, rowno);

		int startRowNo = indexRange.start;
		int endRowNo = indexRange.end;

		DynaDataCellHolder holder = new DynaDataCellHolder(resultSet.getDataColCount(), endRowNo - startRowNo + 1);
		for (int i = startRowNo; i <= endRowNo; i++) {
			int j = 0;
			DataCell[] dataRow = resultSet.getCells().getCellRow(i);
			for (DataCell sourceCell : dataRow) {
				if (j > 0 && sourceCell == dataRow[j - 1])
					holder.setCell(j, i - startRowNo, holder.getCellRow(i - startRowNo)[j - 1]);
				else
					holder.setCell(j, i - startRowNo, sourceCell.clone());
				j++;
			}
		}
		FreeReportDefineResultSet result = new FreeReportDefineResultSet((DynaDataCellHolder) resultSet.getColHeader(), resultSet.getRowHeaderWidth(), holder);

		result.setFragmentRowIdxRange(startRowNo, endRowNo);
		range.start = startRowNo;
		range.end = endRowNo;
		return result;

	}

	/**
	 * Copies the listed rows in order with fresh clones and no merge sharing, tagging the fragment
	 * with the given row range.
	 */
	private static FreeReportDefineResultSet extractRows(ReportResultSet resultSet, List<Integer> rownos, int startRowNo, int endRowNo) {
		DynaDataCellHolder holder = new DynaDataCellHolder(resultSet.getDataColCount(), rownos.size());
		for (int i = 0; i < rownos.size(); i++) {
			int rowno = rownos.get(i);
			int j = 0;
			for (DataCell sourceCell : resultSet.getCells().getCellRow(rowno))
				holder.setCell(j++, i, sourceCell.clone());
		}
		FreeReportDefineResultSet result = new FreeReportDefineResultSet((DynaDataCellHolder) resultSet.getColHeader(), resultSet.getRowHeaderWidth(), holder);
		result.setFragmentRowIdxRange(startRowNo, endRowNo);
		return result;
	}

	/**
	 * 异步生成结果集
	 */
	public void run() {
		// Runnable entry point with the same handling as call(): an error is logged, saved through
		// the locator, flagged and waiters are woken, and the generator is always deregistered
		// from the manager.
		LoggerAgent.info(ResultSetGenerator.class, String.format("thread : %d  working for %s", Thread.currentThread().getId(), locator.genHashCode()));
		try {
			genResultSet(defineResultSet, context);
		} catch (Throwable e) {
			LoggerAgent.error(ResultSetGenerator.class, "", e);
			locator.save(e);
			errOccurred = true;
			errInfo = e;
			firstPageResultReady();
		} finally {
			FreeReportResultSetManager.removeGenerator(locator);
		}

		LoggerAgent.info(ResultSetGenerator.class, String.format("thread : %d  end for %s", Thread.currentThread().getId(), locator.genHashCode()));
	}

	public void stop() {
		// Only sets the flag; generation stops at the next checkNotStopped and the error path then
		// runs.
		this.stopped = true;
	}

	/**
	 * 异步生成结果集
	 */
	@Override
	public AsyncResult<String> call() throws Exception {
		// Callable entry point: the result carries "done" or the thrown error, so generation
		// failures never leave this method as exceptions.
		LoggerAgent.info(ResultSetGenerator.class, String.format("thread : %d  working for %s", Thread.currentThread().getId(), locator.genHashCode()));

		AsyncResult<String> result = new AsyncResult<String>();

		try {
			genResultSet(defineResultSet, context);
			result.setValue("done");
		} catch (Throwable e) {

			result.setErr(e);

			errOccurred = true;
			errInfo = e;

			// Waiters are woken before logging and saving, so getFirstPageResultSet can return
			// once errOccurred is set.
			firstPageResultReady();

			LoggerAgent.error(ResultSetGenerator.class, "", e);

			locator.save(e);

		} finally {
			FreeReportResultSetManager.removeGenerator(locator);
		}

		LoggerAgent.info(ResultSetGenerator.class, String.format("thread : %d  end for %s", Thread.currentThread().getId(), locator.genHashCode()));

		return result;
	}

	/**
	 * Expands one dataset's template row block. The first database row fills the template rows in
	 * place, and each later row appends a computed copy of the block, preceded by group footers
	 * and headers when the group changes. Pages are cut as rows accumulate, rows before and after
	 * the block are recomputed from the row context, and the count of database rows is recorded
	 * for formula adjustment.
	 */
	public class GenExpandRowHandler implements ResultSetHandler<ReportResultSet> {

		protected FreeReportDefineResultSet resultSet;

		/**
		 * 1-based number of the template row the next fillValuesInTemplet call writes; it advances
		 * once per template row.
		 */
		protected int rowNo;

		protected SqlExpressionDefine sqlDef;

		/**
		 * Number of database rows processed, including the first one filled into the template.
		 */
		protected int handledRowCount;

		protected int expandUnitRowCount;

		public int getHandledRowCount() {
			return this.handledRowCount;
		}

		public int getExpandUnitRowCount() {
			return this.expandUnitRowCount;
		}

		public GenExpandRowHandler(FreeReportDefineResultSet resultSet, SqlExpressionDefine sqlDef, int rowNo) {
			this.resultSet = resultSet;
			this.sqlDef = sqlDef;
			this.rowNo = rowNo;
		}

		protected String getHideColReplaceVal(Integer colno, Map<Integer, String> hideColIdxs) {
			if (hideColIdxs.containsKey(colno))
				return hideColIdxs.get(colno);
			return null;
		}

		@Override
		public ReportResultSet handle(ResultSet rs) throws SQLException {

			int rows;

			Map<Integer, String> hideColIdxs = getHideColIdxs(ResultSetGenerator.this.context);

			Map<String, String> parameters = getGlobalParams(ResultSetGenerator.this.context).getParamsMap();
			IndexRange range = new IndexRange();
			FreeReportDefineResultSet expandResultSet = ResultSetGenerator.expandRows(reportDefine, this.resultSet, sqlDef.getName(), parameters, rowNo - 1, range);
			expandUnitRowCount = expandResultSet.getDataRowCount();
			// Realigns rowNo with the top of the block, which can lie above the row that triggered
			// the expansion.
			rowNo = range.start + 1;

			RowsetContext context = buildRowsetContext(expandResultSet);
			// With no rows the template block is removed, together with every row bound to this
			// dataset's group templates; the remaining rows outside the block are still computed
			// as trailing rows.
			if (!rs.next()) {
				// 查询无数据时删除扩展模板行及对应的分组行
				rows = rowNo - 1;
				range = getExpandTemplateStartEndRow(reportDefine, this.resultSet, this.sqlDef.getName(), getGlobalParams(ResultSetGenerator.this.context).getParamsMap(), rows);
				for (int i = range.end; i >= range.start; i--) {
					this.resultSet.removeRow(i);
				}
				// Deletes from the bottom up so that removals do not shift rows still to be
				// checked.
				for (int i = this.resultSet.getCells().getRowNum() - 1; i >= 0; i--) {
					Object value = this.resultSet.getCells().getCellRow(i)[0].getProperty("bindTo");
					if (value != null && ((String) value).equalsIgnoreCase("group." + this.sqlDef.getName()))
						this.resultSet.removeRow(i);
				}
				context.feedFinished();

				calcTrailingRows(range.start, hideColIdxs, context);

				return this.resultSet;
			} else
				ResultSetGenerator.this.context.setAttribute("resultSet", ContextScope.local, this.resultSet);

			// Alternating background colours apply only when the block's first row references this
			// dataset.
			boolean altColorMask = getRowBindNames(expandResultSet, 0).contains(this.sqlDef.getName().toLowerCase());
			AltBkColors colors = null;
			if (altColorMask)
				colors = new AltBkColors(expandResultSet);
			int rowInBook = 0;

			// Exclusive end of the block: with the block starting at row 3 (rowNo 4) and 2 rows
			// high, new rows go in at 5.
			int endRow = rowNo - 1 + expandResultSet.getDataRowCount();

			while (true) {

				checkNotStopped();

				// The first database row fills the template rows themselves, after computing the
				// rows above the block.
				if (rowInBook == 0) {// 扩展的第0行
					context.feedRow(rs);

					calcLeadingRows(rowNo - 1, hideColIdxs, context);

					for (int i = 0; i < expandResultSet.getDataRowCount(); i++) {

						this.fillValuesInTemplet(context, hideColIdxs, parameters);
						rowNo++;
					}
				} else {

					// Footers are checked against the incoming row before it is fed, so a group
					// closes on the old row's values.
					for (String groupName : context.getGroupFooters().keySet())
						for (RowsetGroupDefine groupDef : context.getGroupDefines())
							if (groupDef.getName().equalsIgnoreCase(groupName))
								if (groupDef.isNewGroupRow(rs)) {
									FreeReportDefineResultSet freeReportDefineResultSet = (FreeReportDefineResultSet) context.getGroupFooters().get(groupName);
									freeReportDefineResultSet = this.expandGroupFragment(freeReportDefineResultSet, context, parameters, hideColIdxs);
									this.resultSet.mergeRowFragment(freeReportDefineResultSet, endRow);
									endRow += freeReportDefineResultSet.getDataRowCount();

								}
					context.feedRow(rs);

					// Headers are checked after feeding, so a new group opens with the new row's
					// values.
					for (String groupName : context.getGroupHeaders().keySet())
						for (RowsetGroupDefine groupDef : context.getGroupDefines())
							if (groupDef.getName().equalsIgnoreCase(groupName))
								if (groupDef.isNewGroup()) {
									FreeReportDefineResultSet freeReportDefineResultSet = (FreeReportDefineResultSet) context.getGroupHeaders().get(groupName);
									freeReportDefineResultSet = this.expandGroupFragment(freeReportDefineResultSet, context, parameters, hideColIdxs);
									this.resultSet.mergeRowFragment(freeReportDefineResultSet, endRow);
									endRow += freeReportDefineResultSet.getDataRowCount();

								}

					DynaDataCellHolder calcedHolder = calcRowsWithColors(expandResultSet.getCells(), context, parameters, hideColIdxs, rowInBook, colors);

					if (altColorMask)
						for (int i = 0; i < calcedHolder.getRowNum(); i++)
							for (int j = 0; j < calcedHolder.getColNum(); j++) {
								colors.setBkColor(calcedHolder.getCell(j, i), rowInBook);
							}

					FreeReportDefineResultSet calcedRowFragment = new FreeReportDefineResultSet((DynaDataCellHolder) expandResultSet.getColHeader(),
							expandResultSet.getRowHeaderWidth(), calcedHolder);
					this.resultSet.mergeRowFragment(calcedRowFragment, endRow);

					endRow += calcedRowFragment.getDataRowCount();

					if (pagingEnabled) {// 分页
						int pageSize = locator.getPageSize();
						// Cuts a page while the result holds more than a page, the insertion point
						// lies past it and no earlier row still awaits expansion. A break marker
						// on the first column moves the cut: with page size 50 and a break on row
						// 39, rows 0..39 are saved.
						while (resultSet.getCells().getRowNum() > pageSize && endRow - pageSize > 0 && !hasBindNamesBefore(resultSet, pageSize)) {
							// 遇到分页标记时在该行之后断页
							for (int i = pageSize - 1; i >= 0; i--) {
								if (!StringUtil.isNullOrBlank(resultSet.getCells().getCell(0, i).getProperty("break"))) {
									pageSize = i + 1;
									break;
								}
							}

							// The cut rows leave the result set, so endRow is moved up by the same
							// count.
							FreeReportDefineResultSet frontPageResult = resultSet.dumpRowsBefore(pageSize);
							if (currentPage == 0) { // 第一页
								firstPageResultSet = frontPageResult;
								multiPage = true;
								firstPageResultReady();
							}
							locator.save(new TimestampedValue(frontPageResult, null));
							currentPage++;
							endRow -= pageSize;
						}
					}
				}

				rowInBook++;

				if (!rs.next()) {
					break;
				}
			}

			context.feedFinished();

			// After the last row the context is closed and the rows from endRow down to the first
			// non-template row are computed, e.g. totals below the block.
			calcTrailingRows(endRow, hideColIdxs, context);

			handledRowCount = rowInBook;

			return this.resultSet;
		}

		/**
		 * Writes the current database row into template row rowNo - 1. Hidden columns get a copy
		 * holding the replacement text, formula cells must be marked calcSameRow and are
		 * calculated after the other cells from that row's values, and a formula error shows as
		 * Err(message). The row's bindings are then stored for dependent queries.
		 */
		protected void fillValuesInTemplet(RowsetContext context, Map<Integer, String> hideColIdxs, Map<String, String> parameters) throws SQLException {
			List<DataCell> formulaCells = new LinkedList<DataCell>();
			List<Integer> formulaCols = new ArrayList<Integer>();
			DataCell[] rowCells = resultSet.getCells().getCellRow(rowNo - 1);
			// set hide values
			int i = 0;
			for (DataCell cell : rowCells) {
				String replaceVal = getHideColReplaceVal(i, hideColIdxs);
				if (replaceVal != null) {
					DataCell copy = new DataCell(cell);
					copy.setValue(replaceVal);
					this.resultSet.setDataCell(i, rowNo - 1, copy);
					rowCells[i] = copy;
				} else {
					if (cell instanceof FormulaDataCell) {
						if (cell.getProperty("calcSameRow") == null)
							throw new BicenterException("表样定义出错！不支持在清单型报表中使用跨行的Excell公式！");
						formulaCells.add(cell);
						formulaCols.add(i);
					} else
						this.setValueToDataCell(cell, this.sqlDef.getName(), context);
				}
				i++;
			}
			int idx = 0;
			for (DataCell tempCell : formulaCells) {
				Object value = null;
				String formula = ((FormulaDataCell) tempCell).getFormula();
				try {
					if (RowCalculator.shouldCal(formula, rowCells)) {
						FormulaDataCell.attachCalculateContext(tempCell, formulaCols.get(idx), rowNo - 1, ResultSetGenerator.this.context);
						value = RowCalculator.calcInRow(formula, rowCells, ResultSetGenerator.this.context);
					}
				} catch (Throwable e) {
					value = String.format("Err(%s)", e.getMessage());
				}
				if (value != null) {
					DataCell copy = new DataCell(tempCell);
					copy.setValue(value);
					this.resultSet.setDataCell(formulaCols.get(idx), rowNo - 1, copy);
				}
				idx++;
			}
			this.refreshRowBindings(resultSet.getCells(), rowNo - 1, context, parameters);
		}

		/**
		 * Makes sure the first cell carries a map tag and fills that map in place; the returned
		 * map is the same object.
		 */
		private void refreshRowBindings(DataCellHolder dataCellHolder, int rowIdx, RowsetContext context, Map<String, String> parameters) {
			DataCell cell0 = dataCellHolder.getCellRow(rowIdx)[0];
			Map<String, Object> tag = null;
			if (cell0.getTag() == null || !(cell0.getTag() instanceof Map)) {
				tag = new HashMap<String, Object>();
				cell0.setTag(tag);
			}
			tag = (Map<String, Object>) cell0.getTag();

			tag = this.fillRowBindings(tag, dataCellHolder, rowIdx, context, parameters);

		}

		/**
		 * For every dataset the row references, stores this query's current field values under the
		 * variable keys its SQL uses for this query. It also stores nested dataset variables of
		 * context-free datasets that name this query. Dependent queries and getRowExpandNames read
		 * these entries later.
		 */
		private Map<String, Object> fillRowBindings(final Map<String, Object> nameValues, DataCellHolder dataCellHolder, int rowIdx, RowsetContext context,
				Map<String, String> parameters) {
			Map<String, Object> result = nameValues;
			HashSet<String> colExpandDsNames = getCellRowBindNames(dataCellHolder, rowIdx);
			for (String dsName : colExpandDsNames) {
				SqlExpressionDefine dsDef = reportDefine.getSqlExpressionMan().getQuerySql(dsName, parameters);
				for (String key : dsDef.getVariablesBySqlName(sqlDef.getName()).keySet()) {
					DatasetDefine ds = Expression.parseDataset(key);
					result.put(key, context.getFieldValue(ds.field));
				}
			}
			for (DataCell cell : dataCellHolder.getCellRow(rowIdx)) {
				if (cell instanceof MultiDataCell) {
					List<Object> value = (List<Object>) ((MultiDataCell) cell).getValue();
					for (Object aValue : value)
						if (aValue instanceof Expression) {
							Expression expr = (Expression) aValue;
							for (Variable var : expr.getVariables()) { // 单元格中集合字段内嵌的本数据集变量
								if (var.getType() == Type.context_free_ds_val) {
									ContextFreeDatasetDefine daDef = Expression.parseContextFreeDataset(var.getKey());
									for (Variable dsVar : daDef.getNotSetVariables()) {
										if (dsVar.getType() == Type.ds_val) {
											DatasetDefine ds = Expression.parseDataset(dsVar.getKey());
											if (ds.name.equalsIgnoreCase(sqlDef.getName()))
												result.put(dsVar.getKey(), context.getFieldValue(ds.field));
										}
									}
								}
							}
						}

				} else {
					Object value = cell.getValue();
					if (value instanceof Expression) {
						Expression expr = (Expression) value;
						for (Variable var : expr.getVariables()) { // 单元格中集合字段内嵌的本数据集变量
							if (var.getType() == Type.context_free_ds_val) {
								ContextFreeDatasetDefine daDef = Expression.parseContextFreeDataset(var.getKey());
								for (Variable dsVar : daDef.getNotSetVariables()) {
									if (dsVar.getType() == Type.ds_val) {
										DatasetDefine ds = Expression.parseDataset(dsVar.getKey());
										if (ds.name.equalsIgnoreCase(sqlDef.getName()))
											result.put(dsVar.getKey(), context.getFieldValue(ds.field));
									}
								}
							}
						}
					}
				}
			}
			return result;
		}

		/**
		 * Recomputes rows in place from the top, stopping at endRowNo or at the first row whose
		 * first cell is no longer a template first-column cell.
		 */
		private void calcLeadingRows(int endRowNo, Map<Integer, String> hideColIdxs, RowsetContext context) throws SQLException {
			int i = 0;
			while (i < endRowNo && firstColCells.contains(resultSet.getCells().getCell(0, i))) {
				int groupLayer = 0;
				calcOneRowData(i, context, groupLayer, hideColIdxs, null, resultSet.getCells(), resultSet.getCells());
				i++;
			}
		}

		/**
		 * Recomputes rows in place from the bottom up, stopping at firstRowidx or at the first row
		 * whose first cell is no longer a template first-column cell.
		 */
		private void calcTrailingRows(int firstRowidx, Map<Integer, String> hideColIdxs, RowsetContext context) throws SQLException {
			int i = resultSet.getCells().getRowNum() - 1;
			while (i >= firstRowidx && firstColCells.contains(resultSet.getCells().getCell(0, i))) {
				int groupLayer = 0;
				this.calcOneRowData(i, context, groupLayer, hideColIdxs, null, resultSet.getCells(), resultSet.getCells());
				i--;
			}
		}

		/**
		 * Computes a group header or footer template against the current row context as a new
		 * fragment.
		 */
		private FreeReportDefineResultSet expandGroupFragment(FreeReportDefineResultSet freeReportDefineResultSet, RowsetContext context, Map<String, String> params, Map<Integer, String> hideColIdxs) throws SQLException {
			DynaDataCellHolder calcedCells = calcRowsWithColors(freeReportDefineResultSet.getCells(), context, params, hideColIdxs, 0, null);
			return new FreeReportDefineResultSet((DynaDataCellHolder) freeReportDefineResultSet.getColHeader(), freeReportDefineResultSet.getRowHeaderWidth(), calcedCells);
		}

		/**
		 * Computes each template row into a new holder and stores bindings for every computed row,
		 * so cloned blocks carry the tags that dependent expansions need.
		 */
		private DynaDataCellHolder calcRowsWithColors(DataCellHolder templateCandidate, RowsetContext context, Map<String, String> params, Map<Integer, String> hideColIdxs, int rowInBook, AltBkColors colors) throws SQLException {
			DynaDataCellHolder calcedCells = new DynaDataCellHolder(templateCandidate.getColNum(), templateCandidate.getRowNum());

			for (int i = 0; i < templateCandidate.getRowNum(); i++) {
				calcOneRowData(i, context, rowInBook, hideColIdxs, colors, templateCandidate, calcedCells);
				refreshRowBindings(calcedCells, i, context, params);

			}

			return calcedCells;
		}

		/**
		 * Source and target can be the same holder, so leading and trailing rows are replaced by
		 * computed clones in place. Merged cells reuse their left neighbour's result, hidden
		 * columns get replacement text, and formula cells are only collected.
		 */
		protected void calcOneRowData(int rowIdx, RowsetContext context, int groupLayer, Map<Integer, String> hideColIdxs, AltBkColors colors, DataCellHolder source,
				DataCellHolder calcedCandidate) throws SQLException {
			DataCellHolder calcedCells = calcedCandidate;

			List<DataCell> calcFormulaCells = new LinkedList<DataCell>();
			List<Integer> calcFormulaColIdxs = new ArrayList<Integer>();

			DataCell cell1, lastCell = null;
			for (int colIdx = 0; colIdx < source.getColNum(); colIdx++) {
				cell1 = source.getCell(colIdx, rowIdx);
				// 与左侧为同一（合并）单元格时复用左侧结果
				if (lastCell == cell1)
					calcedCells.setCell(colIdx, rowIdx, calcedCells.getCell(colIdx - 1, rowIdx));
				else {

					String replaceVal = getHideColReplaceVal(colIdx, hideColIdxs);
					if (replaceVal != null) {
						DataCell copy = new DataCell(cell1);
						copy.setValue(replaceVal);
						calcedCells.setCell(colIdx, rowIdx, copy);
					} else {
						DataCell cell2 = cell1.clone();
						copyExpressionValues(cell2, cell1);
						if (cell2 instanceof FormulaDataCell) {
							calcFormulaCells.add(cell2);
							calcFormulaColIdxs.add(colIdx);
						} else
							this.setValueToDataCell(cell2, this.sqlDef.getName(), context);

						calcedCells.setCell(colIdx, rowIdx, cell2);
					}
				}
				lastCell = cell1;

			}
			int idx = 0;
			for (DataCell exprCell : calcFormulaCells) {
				idx++;
			}

		}

		private void copyExpressionValues(DataCell dest, DataCell src) {
			if ((dest.getValue() instanceof Expression) && (src.getValue() instanceof Expression)) {
				Expression destExpr = (Expression) dest.getValue();
				Expression srcExpr = (Expression) src.getValue();
				for (Variable srcVar : srcExpr.getVariables()) {
					if (srcVar.isSet()) {
						destExpr.getVariable(srcVar.getKey()).setValue(srcVar.getValue());
					}
				}
			}
		}

		protected void setValueToDataCell(DataCell cell, String dataSetName, RowsetContext context) throws SQLException {
			CellValueSetter.setValue(cell, dataSetName, context, getGlobalParams(ResultSetGenerator.this.context));
		}

		/**
		 * Registers the query's groups and then every aggregate function found in any cell of the
		 * whole result, so the context can accumulate them as rows are fed.
		 */
		private RowsetContext buildRowsetContext(FreeReportDefineResultSet groupedResultSet) {
			RowsetContext context = new RowsetContext(reportDefine.getPackageName(), sqlDef.getName());
			registerGroups(this.sqlDef, context);
			for (int i = 0; i < resultSet.getDataRowCount(); i++) {
				for (int j = 0; j < resultSet.getDataColCount(); j++) {
					DataCell cell = resultSet.getCells().getCell(j, i);
					if (cell instanceof MultiDataCell) {
						List<Object> listValue = (List<Object>) ((MultiDataCell) cell).getValue();
						for (Object item : listValue)
							registerAggregates(item, context);
					} else
						registerAggregates(cell.getValue(), context);
				}
			}
			return context;
		}

		/**
		 * Dataset aggregates are registered by name and field; group aggregates only when they
		 * name a field.
		 */
		private void registerAggregates(Object value, RowsetContext context) {
			if (value instanceof Expression) {
				Expression expr = (Expression) value;
				for (Variable var : expr.getVariables()) {
					if (var.getType() == Type.ds_func) {
						DatasetAggrDefine def = Expression.parseDatasetAggr(var.getKey());
						context.registerAggrFunction(def.name, def.field);
					} else if (var.getType() == Type.ds_group_func) {
						DatasetGroupAggrDefine def = Expression.parseDatasetGroupAggr(var.getKey());
						if (!StringUtil.isNullOrBlank(def.field))
							context.registerGroupAggrFunction(def.name, def.field);
					}
				}
			}
		}

		protected FreeReportDefineResultSet cloneDataCells(FreeReportDefineResultSet freeReportDefineResultSet) {
			DynaDataCellHolder resultSet = new DynaDataCellHolder(freeReportDefineResultSet.getDataColCount(), freeReportDefineResultSet.getDataRowCount());
			for (int i = 0; i < freeReportDefineResultSet.getDataRowCount(); i++)
				for (int j = 0; j < freeReportDefineResultSet.getDataColCount(); j++)
					resultSet.setCell(j, i, freeReportDefineResultSet.getDataCell(j, i).clone());
			return new FreeReportDefineResultSet((DynaDataCellHolder) freeReportDefineResultSet.getColHeader(), freeReportDefineResultSet.getRowHeaderWidth(), resultSet);
		}

		/**
		 * Bracketed names in the group name, e.g. x[region][city], must all be fields of a base
		 * group of the same query. Equal field counts yield a copy of that group; fewer yield a
		 * copy renamed to the defined name and narrowed to those fields. A base group with fewer
		 * fields is skipped, and one lacking a named field throws. Without brackets the base group
		 * with that name is returned as is, and null comes back when the names are missing or the
		 * query differs.
		 */
		private RowsetGroupDefine findGroupDefine(SqlExpressionDefine sqlDefine, GroupDefine definedValue) {
			RowsetGroupDefine result = null;
			if (definedValue.getSqlName() == null || definedValue.getGroupName() == null)
				return null;
			if (!definedValue.getSqlName().equalsIgnoreCase(sqlDefine.getName()))
				return null;
			String[] subGroupNames = StringUtil.greps(definedValue.getGroupName(), "(?<=\\[)[^\\[]+(?=\\])");
			if (subGroupNames.length > 0) {// 自定义group
				for (RowsetGroupDefine groupDef : sqlDefine.getGroupDefines()) { // 基础组
					if (!definedValue.getSqlName().equalsIgnoreCase(groupDef.getSqlName()))
						continue;
					boolean inclusive = true;
					List<String> groupFields = groupDef.getFields();
					if (groupFields.size() >= subGroupNames.length) {
						for (String sub : subGroupNames) {// contain or equals
							boolean exist = false;
							for (String fName : groupFields)
								if (sub.equalsIgnoreCase(fName)) {
									exist = true;
									break;
								}
							if (!exist) {
								inclusive = false;
								break;
							}
						}
						if (!inclusive)
							throw new BicenterException("数据分组标注错误！");
					} else
						continue;
					if (groupFields.size() == subGroupNames.length) // equals
						result = new RowsetGroupDefine(groupDef);
					else { // 组定义为组字段的包含
						result = new RowsetGroupDefine(groupDef);
						result.setName(definedValue.getGroupName()); // 新建节点替换指定名称
						result.setFields(Arrays.asList(subGroupNames));
					}
					break;
				}
			} else { // 父group
				for (RowsetGroupDefine groupDef : sqlDefine.getGroupDefines())
					if (definedValue.getGroupName().equalsIgnoreCase(groupDef.getName())) {
						result = groupDef;
						break;
					}
			}

			return result;
		}

		/**
		 * A blank rowspan means 1; a non-numeric value makes Integer.parseInt throw.
		 */
		private int getRowSpan(DataCell cell) {
			int rowspan = 1;
			String strval = cell.getProperty("rowspan");
			if (StringUtil.isNullOrBlank(strval))
				return rowspan;
			else {
				rowspan = Integer.parseInt(strval);
			}
			return rowspan;
		}

		/**
		 * Registers the query's first group, then scans the template rows. Group rows seen before
		 * the first row that references this dataset become headers, and later ones footers. Each
		 * row bound with a group. prefix is copied with its rowspan rows, merged cells sharing one
		 * copy, and stored under the group name; repeated names append to the stored fragment.
		 */
		private void registerGroups(SqlExpressionDefine sqlDef, RowsetContext context) {
			if (sqlDef.getGroupDefines().size() <= 0)
				return;
			RowsetGroupDefine groupDefine = sqlDef.getGroupDefines().get(0);
			groupDefine.resetStatus();
			context.addGroupDefine(groupDefine);

			boolean curPartHead = true;
			for (int i = 0; i < resultSet.getDataRowCount(); i++) {
				HashSet<String> dsNames = getRowBindNames(resultSet, i);
				if (sqlDef.getName() != null && dsNames.contains(sqlDef.getName().toLowerCase()))
					curPartHead = false;
				Object value = resultSet.getCells().getCell(0, i).getProperty("bindTo");
				if (value != null && ((String) value).toLowerCase().startsWith("group.")) {
					GroupDefine definedDef = new GroupDefine(curPartHead);
					definedDef.setSqlName(sqlDef.getName());
					definedDef.setGroupName(((String) value).substring("group.".length()));
					int rowspan = 1;
					DynaDataCellHolder tmpCells = new DynaDataCellHolder(resultSet.getDataColCount(), 0);
					rowspan = getRowSpan(resultSet.getCells().getCell(0, i));
					for (int k = 0; k < rowspan; k++) {
						tmpCells.addDataRow(new DataCell[resultSet.getDataColCount()]);
						DataCell lastCell = null;
						DataCell copy = null;
						int j = 0;
						for (DataCell sourceCell : resultSet.getCells().getCellRow(i + k))
							if (lastCell != sourceCell) {
								copy = sourceCell.clone();
								tmpCells.setCell(j++, tmpCells.getRowNum() - 1, copy);
								lastCell = sourceCell;
							} else
								tmpCells.setCell(j++, tmpCells.getRowNum() - 1, copy);
					}
					// Skips the rows already copied as part of the span, so a 2-row group template
					// is not read again as its own group row.
					i += rowspan - 1;

					if (!context.getGroupHeaders().containsKey(definedDef.getGroupName()) && !context.getGroupFooters().containsKey(context)) {

						RowsetGroupDefine newGroupDef = findGroupDefine(sqlDef, definedDef);
						if (newGroupDef != null)
							context.addGroupDefine(newGroupDef);

					}
					Map<String, FreeReportDefineResultSet> sectionBuffer = context.getGroupHeaders();
					if (curPartHead == false)
						sectionBuffer = context.getGroupFooters();
					if (sectionBuffer.get(definedDef.getGroupName()) == null)
						sectionBuffer.put(definedDef.getGroupName(),
								new FreeReportDefineResultSet((DynaDataCellHolder) resultSet.getColHeader(), resultSet.getRowHeaderWidth(), tmpCells));
					else
						sectionBuffer.get(definedDef.getGroupName())
								.mergeRowFragment(new FreeReportDefineResultSet((DynaDataCellHolder) resultSet.getColHeader(), resultSet.getRowHeaderWidth(), tmpCells));
				}
			}
		}

		/**
		 * Like registerGroups, but attaches each copied group template to the matching group
		 * definition as header or footer and returns the definitions that were found, one entry
		 * per group row.
		 */
		private LinkedList<RowsetGroupDefine> collectGroupDefines(SqlExpressionDefine sqlDef) {
			LinkedList<RowsetGroupDefine> newGroupDefs = new LinkedList<RowsetGroupDefine>();
			for (RowsetGroupDefine groupDef : sqlDef.getGroupDefines()) {
			}
			boolean curPartHead = true;
			for (int i = 0; i < resultSet.getDataRowCount(); i++) {
				HashSet<String> dsNames = getRowBindNames(resultSet, i);
				if (dsNames.contains(sqlDef.getName()))
					curPartHead = false;
				Object value = resultSet.getCells().getCell(0, i).getProperty("bindTo");

				if (value != null && ((String) value).toLowerCase().startsWith("group.")) {
					GroupDefine definedDef = new GroupDefine(curPartHead);
					definedDef.setSqlName(sqlDef.getName());
					definedDef.setGroupName(((String) value).substring("group.".length()));

					RowsetGroupDefine newGroupDef = findGroupDefine(sqlDef, definedDef);

					if (newGroupDef != null) {
						int rowspan = 1;

						DynaDataCellHolder tmpCells = new DynaDataCellHolder(resultSet.getDataColCount(), 0);

						rowspan = getRowSpan(resultSet.getCells().getCell(0, i));
						for (int k = 0; k < rowspan; k++) {
							tmpCells.addDataRow(new DataCell[resultSet.getDataColCount()]);
							DataCell lastCell = null;
							DataCell copy = null;
							int j = 0;
							for (DataCell sourceCell : resultSet.getCells().getCellRow(i + k))
								if (lastCell != sourceCell) {
									copy = sourceCell.clone();
									tmpCells.setCell(j++, tmpCells.getRowNum() - 1, copy);
									lastCell = sourceCell;
								} else
									tmpCells.setCell(j++, tmpCells.getRowNum() - 1, copy);
						}
						i += rowspan - 1;

						FreeReportDefineResultSet curGroupCells = new FreeReportDefineResultSet((DynaDataCellHolder) resultSet.getColHeader(), resultSet.getRowHeaderWidth(),
								tmpCells);
						if (definedDef.isHeader())
							newGroupDef.getHeaderTemplates().add(curGroupCells);
						if (definedDef.isFooter())
							newGroupDef.getFooterTemplates().add(curGroupCells);

						newGroupDefs.add(newGroupDef);
					}
				}
			}
			return newGroupDefs;
		}

	}

}
