/*
 * Builds paged report result sets per section from cached pages, background query workers and
 * user-entered corrections. getReport first asks the section's locator for a stored page; on a
 * miss it starts or joins a shared ResultSetGenerator keyed by the locator's hash code and reads
 * its first page. Either way, cells that reference other reports are filled by running a
 * sub-manager on the referenced report and copying its cell values into their expressions. When
 * the define allows modification, stored modification rows then overwrite cell values and build
 * per-cell histories. The generator map and thread pool are static and shared by all instances,
 * while currentGenerator and resolvingRefName are per-instance state set during one call and read
 * by later ones.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.NotReadyException;
import com.dc.bicenter.expression.Variable;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.IContext.ContextScope;
import com.dc.bicenter.frontend.report.ReportContext;
import com.dc.bicenter.frontend.report.result.CellCoordinate;
import com.dc.bicenter.frontend.report.result.ContextAwareDataCell;
import com.dc.bicenter.frontend.report.result.Coordinate;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.FormulaDataCell;
import com.dc.bicenter.frontend.report.result.MultiDataCell;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.frontend.report.result.UnitConverter;
import com.dc.bicenter.util.JsonUtil;
import com.dc.bicenter.util.NumberUtil;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FreeReportResultSetManager {
	
	/**
	 * Fifty fixed threads with a queue that holds one task: when all fifty are busy and one task
	 * waits, further submissions throw RejectedExecutionException, which startGenerator turns into
	 * a "busy" error.
	 */
	static final ExecutorService executor = new ThreadPoolExecutor(50, 50, 10L, 
			TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(1));
	
	/**
	 * Generators keyed by locator hash code, so a second request for the same section page with
	 * the same parameters joins the existing query instead of starting another.
	 */
	static final Map<String, ResultSetGenerator> generators = new ConcurrentHashMap<String, ResultSetGenerator>();
	
	/**
	 * Generator picked by the last startGenerator call; isFinished, isMultiPage and
	 * getCurrentHandlePage prefer its state over the locator's.
	 */
	private ResultSetGenerator currentGenerator;
	
	private String defFileId;
	private Map<String, String> params;
	/**
	 * Change history keyed by cell name, newest first, plus the key "comments" holding one entry
	 * per modification row; applyModifyData only adds to it.
	 */
	private Map<String, List<Map<String, String>>> originalVals = new HashMap<String, List<Map<String,String>>>();
	private Map<String, String> draftVals = new HashMap<String, String>();
	
	private ArrayList<FreeReportMdxResultSetFileLocator> locators = new ArrayList<FreeReportMdxResultSetFileLocator>();
	
	/**
	 * Reference name being processed by attachReferenceCells; resolveExpression fills only
	 * variables that name this reference.
	 */
	private String resolvingRefName;

	public FreeReportResultSetManager(String defFileId, Map<String, String> params, 
			int sectionCount) {
		this.defFileId = defFileId;
		this.params = params;
		
		// One locator per section, each starting at page 0; section indexes passed to other
		// methods must be below sectionCount.
		for(int i = 0; i < sectionCount; i++) {
			locators.add(createLocator(i, 0));
		}
	}
	
	public int getSectionCount() {
		return locators.size();
	}
	
	private TimestampedValue<ReportResultSet> timestamp(ReportResultSet value, Date time) {
		return new TimestampedValue<ReportResultSet>(value, time);
	}

	public TimestampedValue<ReportResultSet> getReport(int sectionIx, int pageNo, final ReportDefine reportDefine, final IContext context) {
		final FreeReportMdxResultSetFileLocator locator = locators.get(sectionIx);
		// The page number is set on the stored locator before find, so the lookup targets that
		// page and getCurrentPageNo reports the last page requested.
		locator.setPageNo(pageNo);
		
		TimestampedValue<ReportResultSet> localCache = locator.find();
		if (null != localCache) {
			// With a stored page present, a generator entry that is absent or finished is dropped
			// from the shared map.
			if (isGeneratorFinished(locator)) {
				removeGenerator(locator);
			}
			ReportResultSet rs = localCache.getValue();
			FreeReportDefineResultSet def = (FreeReportDefineResultSet)rs;
			attachReferenceCells(reportDefine, def, context);
			
			if (reportDefine.canModify()) {
				ModifyDataLocator commentLocator = new ModifyDataLocator(defFileId, 
						params, sectionIx, pageNo);
				rs = applyModifyData(reportDefine, commentLocator, localCache.getValue(), context);
			}
			// Stored results keep the time saved with them; a freshly queried page is returned
			// with a null time.
			return timestamp(rs, localCache.getTime());

		}
		ReportSectionDefine sectionDefine = reportDefine.getSections().get(sectionIx);
		FreeReportDefineResultSet defineResultSet = (FreeReportDefineResultSet)sectionDefine.getResultSet(context);

		// Throws QueryingException when another request is already running the same query.
		ReportResultSet rs = queryFirstPage(reportDefine, locator, defineResultSet, context);
		attachReferenceCells(reportDefine, (FreeReportDefineResultSet)rs, context);
		
		if (reportDefine.canModify()) {
			ModifyDataLocator commentLocator = new ModifyDataLocator(defFileId, 
					params, sectionIx, pageNo);
			rs = applyModifyData(reportDefine, commentLocator, 
						rs, context);
		}
		return timestamp(rs, null);
	}

	private boolean isGeneratorFinished(final PagedLocator<TimestampedValue<ReportResultSet>> locator) {
		ResultSetGenerator generator = getGenerator(locator);
		if (null == generator)
			return true;
		
		return generator.isAllFinished();
	}
	
	private void attachReferenceCells(ReportDefine reportDefine, FreeReportDefineResultSet resultSet,
			IContext context) {
		Map<String, List<DataCell>>refReports = new HashMap<String, List<DataCell>>();
		int cols = resultSet.getCells().getColNum();
		int rows = resultSet.getCells().getRowNum();
		// Collects, per reference name, every cell whose expressions use a report_ref variable;
		// formula cells also get their x, y position and the context attached for later
		// calculation.
		for (int y = 0;y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				DataCell cell = resultSet.getCells().getCell(x, y);
				List<?> exprList = DataCellExpressionReader.read(cell);
				Iterator<?> eiter = exprList.iterator();
				while (eiter.hasNext()) {
					Expression e = (Expression)eiter.next();
					for (Variable var: e.getVariables()) {
						if (var.getType() == Variable.Type.report_ref) {
							//引用的报表单元格
							Expression.RefReportCellDefine cellDef = 
									Expression.parseRefReportCell(var.getKey());
							if (!refReports.containsKey(cellDef.getRefName())) {
								refReports.put(cellDef.getRefName(), new LinkedList<DataCell>());
							}
							if (cell instanceof FormulaDataCell) {
								FormulaDataCell.attachCalculateContext(cell, x, y, context); 
							}
							refReports.get(cellDef.getRefName()).add(cell);
						}
					}
				}
			}
		}
		
		ParametersHolder globleParams = getGlobalParams(context);
		//计算所有 的单元格
		for (String refName : refReports.keySet()) {
			RefReportDefine refDef = reportDefine.getRefReportDefine(refName);
			// The reference's parameter template is expanded with the global parameters and split
			// as a query string, e.g. "a=1&b= x&c" gives a→"1", b→"x", c→"" once values are
			// trimmed.
			String params = ExpressionString.parse(refDef.getParams()).getText(globleParams);
			String[] array = params.split("&");
			Map<String, String> paramMap = new HashMap<String, String>();
			for (String str: array) {
				int idx = str.indexOf("=");
				if (idx >= 0) {
					paramMap.put(str.substring(0, idx), str.substring(idx + 1));
				} else {
					paramMap.put(str, "");
				}
			}
			Map<String, String> rebuildMap = new HashMap<String, String>();
			for (String key: paramMap.keySet()) {
				if (rebuildMap.containsKey(key)) continue;
				rebuildMap.put(key, paramMap.get(key).trim());
			}
			// Must be set before calculateRefReport, since resolveExpression reads it to skip
			// references to other reports.
			resolvingRefName = refName;
			calculateRefReport(refDef.getName(), refReports.get(refName), 
					rebuildMap, globleParams.getParamsMap(), context);
		}
		
	}
	

	private void calculateRefReport(String name, List<DataCell> cells, Map<String, String> params, Map<String, String> globalParamMap, IContext context) {
		try {
			ReportDefine rd = loadReportDefine(name);
			// A referenced report may not itself contain references, which keeps resolution to one
			// level.
			if (rd.hasRefReport()) {
				throw new BicenterException("不能引用自身含引用单元格的报表！");
			}

			Map<String, String> locatorParams = buildLocatorParams(rd, params, globalParamMap);
			
			FreeReportResultSetManager manager = createSubManager(rd, locatorParams);

			//构建内部报表运行的上下文
			IContext innerContext = new ReportContext((ReportContext)context);
			if (locatorParams.get("uuid") == null) { //未指定 uuid 时按缓存周期生成
				String cacheCycle = rd.getCacheCycle();
				String uuid = FreeReportMdxResultSetFileLocator.getCacheUuid(rd.getDefFileId(), null,
						cacheCycle, null, locatorParams);
				locatorParams.put("uuid", uuid);
			}
			if (locatorParams.get("cacheCycle") == null) {
				locatorParams.put("cacheCycle", rd.getCacheCycle());
			}
			innerContext.setAttribute("locatorParams", ContextScope.local, locatorParams);
			
			Map<String, String> globalParamsMap = new HashMap<String, String>();
			globalParamsMap.putAll(globalParamMap);
			// Reference parameters are added after the globals, so on a shared key the reference's
			// value wins.
			globalParamsMap.putAll(params);
			innerContext.setAttribute("globleParams", ContextScope.local, 
					new ParametersHolder(rd.getPackageName(), globalParamsMap));

			int sectionIx = 0;
			// Only section 0, page 0 of the referenced report is read; this call can itself throw
			// QueryingException while that report is still being queried.
			ReportResultSet rs = manager.getReport(sectionIx, 0, rd, 
					innerContext).getValue();

			//构建表达式执行的上下文
			IContext context2ndExecution = FormulaDataCell.prepareContext(rs, rd.getHideColIdxs(sectionIx, 
					(ParametersHolder)innerContext.getAttribute("globleParams")), innerContext);
			
			//查询语句中转换因子
			ParamDefine paramDef = rd.getDataConvertVar();
			if (paramDef != null) {
				String unitConvertVar = locatorParams.get(paramDef.getVarName());
				// The unit conversion factor must be a number taken from the locator parameters;
				// it reaches the second-pass context as "dataConvert".
				if (!NumberUtil.isNumber(unitConvertVar)) {
					throw new BicenterException("用于数据转换的查询条件的转换因子定义出错（必须为数值）！");
				}
				context2ndExecution.setAttribute("dataConvert", ContextScope.local, unitConvertVar);
			}
			
			for (DataCell cell: cells) {
				// Multi-value cells hold a list whose Expression items are replaced in place;
				// other cells have their single Expression value replaced. An expression that is
				// still not ready stays as it was and the exception is only printed.
				if (cell instanceof MultiDataCell) {
					List<Object > list = (List<Object >)cell.getValue();
					int idx = 0;
					for (Object obj : list) {
						if (obj instanceof Expression) {
							try {
								list.set(idx, resolveExpression((Expression)obj, 
										rd, sectionIx, rs, context2ndExecution));
							} catch (NotReadyException e) {
								e.printStackTrace();
							}
						}
						idx++;
					}
				} else {
					Object obj = cell.getValue();
					if (obj instanceof Expression) {
						try {
							cell.setValue(
									resolveExpression((Expression)obj, rd, sectionIx, rs, context2ndExecution));
						} catch (NotReadyException e) {
							e.printStackTrace();
						}
					}
				}
			}	
		} catch (Exception e) {
			// Domain exceptions pass through unchanged; any other failure is wrapped.
			if (e instanceof BicenterException) {
				throw (BicenterException)e;
			}
			throw new BicenterException(e);
		}
	}

	private Object resolveExpression(Expression expr, ReportDefine reportDef, int secIx, ReportResultSet resultSet,
			IContext context) throws NotReadyException {
		for (Variable var: expr.getVariables()) {
			if (var.getType() == Variable.Type.report_ref) {
				Expression.RefReportCellDefine refCell = Expression.parseRefReportCell(var.getKey());
				if (!refCell.getRefName().equals(resolvingRefName)) {
					continue;
				}
				//找到对应的单元格
				String cell = refCell
						.getCell();
				// The referenced report's section converts the cell name into a coordinate. The
				// cell at that coordinate in the sub-report's result set supplies the value, after
				// it is given the unit converter and, where it accepts one, the context.
				Coordinate coordinate = CellCoordinate.getCoordinate(
						reportDef.getSections().get(secIx).covertCellCoordinate(cell));
				DataCell dcell = resultSet.getCells().getCell(
						(Integer)coordinate.getX(), (Integer)coordinate.getY());
				dcell.setNumberConverter(UnitConverter.getConverter(context));
				if (dcell instanceof ContextAwareDataCell) {
					((ContextAwareDataCell)dcell).setContext(context);
				}
				var.setValue(dcell.getLiteralValue());
			}
		}
		// A ready expression yields its computed value; otherwise the expression itself is
		// returned, so the cell keeps it for a later pass.
		if (expr.isReady()) {
			return expr.getValue();
		} else {
			return (Object)expr;
		}
	}

	private FreeReportResultSetManager createSubManager(ReportDefine reportDefine, Map<String, String> locatorParams) {
		return new FreeReportResultSetManager(
				reportDefine.getDefFileId(), locatorParams, reportDefine.getSections().size());
	}

	private ReportDefine loadReportDefine(String name) {
		return ReportTemplatesManager.getReportDefine(name);
	}

	private LinkedHashMap<String, String> buildLocatorParams(ReportDefine rd, Map<String, String> params,
			Map<String, String> globleParams) {
		// Entries follow the iteration order of the define's locator params. Each value comes from
		// the reference parameters first, then from the globals, and a missing one aborts with an
		// error naming the report and the parameter.
		LinkedHashMap<String, String> locatorParams = new LinkedHashMap<String, String>();
		for (String key : rd.getLocatorParams().keySet()) {
			ParamDefine param = (ParamDefine)rd.getLocatorParams().get(key);
			String name = param.getVarName();
			if (params.containsKey(name)) {
				locatorParams.put(name, params.get(name));
			} else if (globleParams.containsKey(name)) {
				locatorParams.put(name, globleParams.get(name));
			} else {
				throw new BicenterException(String.format("报表 %s 的参数不完备，参数 %s 未指定！", rd.getDefFileId(), name));
			}
		}
		// The uuid is computed before uuid and cacheCycle are put into the map, so neither is
		// among its inputs.
		String cacheCycle = rd.getCacheCycle();
		String uuid = FreeReportMdxResultSetFileLocator.getCacheUuid(rd.getDefFileId(), null, cacheCycle, null,
				locatorParams);
		locatorParams.put("uuid", uuid);
		locatorParams.put("cacheCycle", cacheCycle);
		
		return locatorParams;
	}

	@SuppressWarnings("unchecked")
	private ParametersHolder getGlobalParams(IContext context) {
		return (ParametersHolder)context.getAttribute("globleParams");
	}

	public void clearCache() {
		for (FreeReportMdxResultSetFileLocator locator: locators) {
			locator.delete();
		}
	}
	
	public Map<String, List<Map<String, String>>> getOriginalVals() {
		return originalVals;
	}
	
	public Map<String, String> getDraftVals() {
		return draftVals;
	}
	
	public String getLocatorHashCode(int sectionIx) {
		return locators.get(sectionIx).genHashCode();
	}
	
	private ReportResultSet applyModifyData(ReportDefine reportDefine, ModifyDataLocator commentLocator,
			ReportResultSet reportResultSet, IContext context) {
		List<Object[]> comments = null;
		// Only an explicit true for "includeNotAgreeData" in the local scope makes the read
		// include not-yet-agreed rows.
		Boolean includeNotAgreed = (Boolean)context.getAttribute("includeNotAgreeData", ContextScope.local);
		if (includeNotAgreed != null && includeNotAgreed) {
			//获取未同意的数据
			comments = commentLocator.readModifyDatas(reportDefine, true);
		} else {
			comments = commentLocator.readModifyDatas(reportDefine, false);
		}
		
		try {
			// Each row is read by position: [0] JSON of changed cells, [1] comment text, [2] user,
			// [3] day, [4] approval state.
			for (Object[] obj : comments) {
				if (!originalVals.containsKey("comments")) {
					LinkedList<Map<String, String>> commentsMap = new LinkedList<Map<String, String>>();
					originalVals.put("comments", commentsMap);
				}
				originalVals.get("comments").add(buildCommentEntry(obj, obj[1] == null ? "" : obj[1].toString()));
				String cells = (String)obj[0];
				if (!StringUtil.isNullOrBlank(cells)) {
					JSONObject jobj = JsonUtil.String2JSONObject(cells);
					for (String name : jobj.keySet()) {
						Coordinate coordinate = CellCoordinate.getCoordinate(name);
						DataCell cell = reportResultSet.getDataCell((Integer)coordinate.getX(), (Integer)coordinate.getY());
						String newVal = jobj.getJSONObject(name).getString("val").trim();
						// The first change to a cell records the cell's current formatted value as
						// the oldest history entry, with empty user and date. Newer entries are
						// then pushed in front of it.
						if (!originalVals.containsKey(name)) {
							LinkedList<Map<String, String>> cellValList = new LinkedList<Map<String, String>>(); 
							Map<String, String> cellVals = new HashMap<String, String>();
							cellVals.put("data", cell.getFormatedValue());
							cellVals.put("user", "");
							cellVals.put("date", "");
							cellValList.addFirst(cellVals);
							originalVals.put(name, cellValList);
						}
						((LinkedList<Map<String, String>>)originalVals.get(name)).addFirst(buildCommentEntry(obj, newVal));
						// Commas are stripped and a dot picks the type: "1,234.5" becomes the
						// Double 1234.5 and "1,234" the BigInteger 1234; anything non-numeric is
						// stored as the trimmed text.
						if (isNumeric(newVal)) {
							String numberStr = newVal.replace(",", "");
							if (numberStr.indexOf(".") >= 0) {
								cell.setValue(Double.parseDouble(numberStr));
							} else {
								cell.setValue(new BigInteger(numberStr));
							}
						} else {//非数字，直接设置为字符串
							cell.setValue(newVal);
						}
					}
				}
				
				String currentState = obj[4].toString(); 
				// A BigDecimal state is cut to its integer part, so 1.0 compares as "1".
				if (obj[4] instanceof BigDecimal) {
					currentState = ((BigDecimal)obj[4]).toBigInteger()
							.toString();
				}
				// State 1 adds an "agreed" entry and state 2 a "not agreed" entry to every cell
				// history collected so far, including cells from earlier rows; the "comments" list
				// is skipped.
				if (currentState.toString().equals("1") ||
						currentState.toString().equals("2")) {
					String strState = currentState.equals("1") ? "同意" : "不同意"; 
					for (String key : originalVals.keySet()) {
						if (!key.equalsIgnoreCase("comments")) {
							((LinkedList<Map<String, String>>)originalVals.get(key)).addFirst(buildCommentEntry(obj, strState));
						}
					}
				}
			}
			return reportResultSet;
		} catch (Exception e) {
			// Any failure while applying the rows is wrapped in a single error.
			throw new BicenterException("读入补录数据出错！", e);
		}
	}

	/**
	 * The day field must be non-null, while a null user becomes an empty string.
	 */
	private Map<String, String> buildCommentEntry(Object[] obj, String value) {
		Map<String, String> entryVal = new HashMap<String, String>();
		entryVal.put("data",value);
		entryVal.put("user", obj[2] == null ? "" : obj[2].toString());
		entryVal.put("day", obj[3].toString());
		return entryVal;
	}

	private boolean isNumeric(String newVal) {
		return NumberUtil.isNumber(newVal); 
	}

	private synchronized boolean startGenerator(ReportDefine reportDefine,
			PagedLocator<TimestampedValue<ReportResultSet>> locator,
			final FreeReportDefineResultSet freeReportDefineResultSet, final IContext context) {
		// The class lock guards the shared generators map. The static removeGenerator locks the
		// same monitor, so the check, removal and insert here do not interleave with it.
		synchronized (FreeReportResultSetManager.class) { // generators 为各请求共享
		
			ResultSetGenerator generator = getGenerator(locator);
			// A still-running generator for the same key is adopted rather than replaced, and
			// false tells the caller that a query is already in progress.
			if (null != generator && !isGeneratorFinished(locator)) {
				currentGenerator = generator;
				return false;
			}

			if (null != generator) {
				removeGenerator(locator);
			}
		
			generator = new ResultSetGenerator(reportDefine, freeReportDefineResultSet, locator, context);
			try {
				// The generator is registered only after submit succeeds, so a rejected submission
				// leaves no entry behind.
				generator.setFuture(executor.submit(generator));
				generators.put(locator.genHashCode(), generator);
			} catch (RejectedExecutionException e) {
				throw new BicenterException("查询忙，请稍后再试！", e);
			}
			currentGenerator = generator;
			return true;
		}
	}
	
	public int getCurrentMaxPage(int sectionIx) {
		return locators.get(sectionIx).getCurrentMaxPage();
	}
	
	public int getCurrentPageNo(int sectionIx) {
		return locators.get(sectionIx).getPageNo();
	}
	
	private ReportResultSet queryFirstPage(ReportDefine reportDefine,
			PagedLocator<TimestampedValue<ReportResultSet>> locator,
			FreeReportDefineResultSet freeReportDefineResultSet, IContext context) {
		// Cleared first so that a failure in startGenerator does not leave the previous call's
		// generator in place.
		currentGenerator = null;
		//启动线程进行查询
		boolean bWaitFinished = startGenerator(reportDefine, locator, freeReportDefineResultSet, context);
		//中查询
		if (!bWaitFinished) {
			throw new QueryingException("查询中，请稍候再试！");
		}
		ResultSetGenerator generator = currentGenerator;

		ReportResultSet rs = generator.getFirstPageResultSet();
		// An error recorded by the generator removes its entry so the next request starts a fresh
		// query. QueryingException and BicenterException are rethrown as they are; any other cause
		// is wrapped.
		if (generator.isErrOccur()) {
			removeGenerator(locator);
			Throwable error = generator.getErrInfo();
			
			if (error instanceof QueryingException) {
				throw (QueryingException)error;
			} else if (error instanceof BicenterException) {
				throw (BicenterException)error;
			}
			throw new BicenterException("查询出错！", error);
		}
		// A generator that has produced every page is dropped from the shared map at once.
		if (generator.isAllFinished()) {
			removeGenerator(locator);
		}
		
		return rs;
	}

	public boolean isFinished(int sectionIx) {
		if (null != currentGenerator) {
			return currentGenerator.isAllFinished();
		}
		return locators.get(sectionIx).isFinished();
	}
	
	public boolean isMultiPage(int sectionIx) {
		if (null != currentGenerator) {
			return currentGenerator.isMultiPage();
		}
		return locators.get(sectionIx).isMultiPage();
	}
	
	/**
	 * Returns -1 when this instance holds no current generator.
	 */
	public int getCurrentHandlePage() { //获取最后取到的数据集所在的分页数
		if (null != currentGenerator) {
			return currentGenerator.getCurrentHandlePage();
		}
		return -1;
	}
	
	public int getTotalPage(int sectionIx) {
		// The locator's value is shifted by one, so 2 is reported as 3 pages; a negative value, or
		// an index past the last section, gives -1.
		if (sectionIx < locators.size()) {
			if (locators.get(sectionIx).getTotalPage() < 0)
				return -1;
			return locators.get(sectionIx).getTotalPage() + 1;
		} else
			return -1;
	}
	
	public int getTotalPage() {
		int total = 0;
		int secCount = locators.size();
		for (int i = 0; i < secCount; i++) {
			int secTotalPage = getTotalPage(i);
			if (secTotalPage < 0) 
				return -1;
			total += secTotalPage;
		}
		// Any section with an unknown count makes the whole result -1. Otherwise one page per
		// section boundary is subtracted, e.g. sections of 3 and 2 pages give 3 + 2 - 1 = 4, and
		// zero sections give 1.
		return total - (secCount - 1);
	}
	
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(String.format("file:'%s'", this.defFileId));
		// Produces a script-style object such as {file:'id',k:'v'} with unquoted keys and
		// single-quoted values, covering only the keys returned by filterVersionInfoLocatorParams.
		for (String key: FreeReportMdxResultSetFileLocator.filterVersionInfoLocatorParams(params).keySet()) {
			sb.append(",");
			sb.append(String.format("%s:'%s'", key, this.params.get(key)));			
		}
		sb.append("}");
		return sb.toString();
	}

	public static ResultSetGenerator getGenerator(PagedLocator<TimestampedValue<ReportResultSet>> locator) {
		String key = locator.genHashCode();
		if (!generators.containsKey(key)) {
			return null;
		}
		return generators.get(key);
	}

	/**
	 * Static and synchronized, so it takes the class monitor shared with the inner block of
	 * startGenerator.
	 */
	public synchronized static void removeGenerator(ILocator<TimestampedValue<ReportResultSet>> locator) {
		String key = locator.genHashCode();
		if (generators.containsKey(key)) {
			generators.remove(key);	
		}
	}

	public synchronized void removeGenerator(int sectionIx) {
		FreeReportMdxResultSetFileLocator locator = locators.get(sectionIx);
		removeGenerator(locator);	
	}

	private FreeReportMdxResultSetFileLocator createLocator(int sectionIx, int page) {
		return new FreeReportMdxResultSetFileLocator(defFileId, params, sectionIx, page);
	}
	
}
