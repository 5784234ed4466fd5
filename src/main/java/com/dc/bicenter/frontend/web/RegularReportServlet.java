/*
 * The HTTP entry point for reports. Every GET or POST is routed by the op parameter to rendering,
 * export, charts, rule checks, data entry and audit, writeback, or option lists. Apart from
 * resource and print requests, each request first goes through createContext. createContext loads
 * the report definition named by type and stores it, together with locator and global parameters,
 * the user, and the page/section, in a per-request BicenterWebContext that handlers read back by
 * attribute name. A BicenterException from a routed handler is logged and shown as an HTML error
 * page, while an ExportException becomes a ServletException.
 */
package com.dc.bicenter.frontend.web;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.IContext.ContextScope;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.Variable;
import com.dc.bicenter.frontend.report.ReportContext;
import com.dc.bicenter.frontend.report.freereport.BooleanExpression;
import com.dc.bicenter.frontend.report.freereport.DictionaryDefine;
import com.dc.bicenter.frontend.report.freereport.DictionaryManager;
import com.dc.bicenter.frontend.report.freereport.DomainSettingManager;
import com.dc.bicenter.frontend.report.freereport.DownloadManager;
import com.dc.bicenter.frontend.report.freereport.FreeReportMdxResultSetFileLocator;
import com.dc.bicenter.frontend.report.freereport.FreeReportResultSetManager;
import com.dc.bicenter.frontend.report.freereport.FusionChartRender;
import com.dc.bicenter.frontend.report.freereport.HierarchyManager;
import com.dc.bicenter.frontend.report.freereport.InputValidator;
import com.dc.bicenter.frontend.report.freereport.ModifyDataLocator;
import com.dc.bicenter.frontend.report.freereport.ModifyDataManager;
import com.dc.bicenter.frontend.report.freereport.ParamDefine;
import com.dc.bicenter.frontend.report.freereport.ParametersHolder;
import com.dc.bicenter.frontend.report.freereport.ReportChartRender;
import com.dc.bicenter.frontend.report.freereport.ReportDefine;
import com.dc.bicenter.frontend.report.freereport.ReportExporter;
import com.dc.bicenter.frontend.report.freereport.ReportHtmlRender;
import com.dc.bicenter.frontend.report.freereport.ReportSectionDefine;
import com.dc.bicenter.frontend.report.freereport.ReportSetDefine;
import com.dc.bicenter.frontend.report.freereport.ReportTemplatesManager;
import com.dc.bicenter.frontend.report.freereport.ReportXlsExporter;
import com.dc.bicenter.frontend.report.freereport.ResourceManager;
import com.dc.bicenter.frontend.report.freereport.SelfChecker;
import com.dc.bicenter.frontend.report.freereport.StringUtil;
import com.dc.bicenter.frontend.report.freereport.UserDetecter;
import com.dc.bicenter.frontend.report.freereport.ValidateRuleSet;
import com.dc.bicenter.frontend.report.result.CellCoordinate;
import com.dc.bicenter.frontend.report.result.ContextAwareDataCell;
import com.dc.bicenter.frontend.report.result.Coordinate;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.freereport.WritebackUtil;
import com.dc.bicenter.frontend.report.result.Header;
import com.dc.bicenter.frontend.report.result.HeaderCell;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.frontend.report.result.UnitConverter;
import com.dc.bicenter.frontend.web.html.HtmlElement;
import com.dc.bicenter.frontend.web.html.HtmlUtil;
import com.dc.bicenter.frontend.web.servlet.export.ExportException;
import com.dc.bicenter.util.NumberUtil;

import java.beans.PropertyVetoException;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报表入口：RegularReport?type=&lt;表样&gt;&amp;&lt;参数&gt;[&amp;page=&amp;section=][&amp;refresh=true]
 */
public class RegularReportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		// Domain settings are loaded first, because the download pool size is read from them right
		// after. A non-numeric download.pool.size throws NumberFormatException and fails init.
		DomainSettingManager.init(getServletContext());
		ResourceManager.getInstance();
		String poolSize = DomainSettingManager.getSetting(null, "download.pool.size");
		if (!StringUtil.isNullOrBlank(poolSize))
			DownloadManager.setPoolsize(Integer.parseInt(poolSize.trim()));
		DownloadManager.init();
		SelfChecker.main();
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST takes exactly the same path as GET.
		doGet(req, resp);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// This must run before any getParameter call for parameters to be decoded as UTF-8.
		req.setCharacterEncoding("UTF-8");
		String op = req.getParameter("op");
		// A request to /Op/chartData without an op is treated as op=chartData.
		if (op == null && "/Op/chartData".equals(req.getServletPath()))
			op = "chartData";
		// Resource and print requests bypass createContext, so they need no type parameter and
		// skip the HTML error handling below.
		if ("resource".equals(op)) {
			sendResource(req.getParameter("resname"), resp);
			return;
		}
		if (req.getParameter("print") != null) {
			sendPrintData(req, resp);
			return;
		}
		try {
			// createContext itself throws BicenterException when type is missing, and that is
			// caught below like any handler error.
			BicenterWebContext ctx = createContext(req);
			ReportDefine define = ctx.getAttribute("tmpleFile", ContextScope.local);
			// Without an op, the report itself is rendered.
			if (op == null)
				showReport(req, resp, ctx, define);
			else if ("export".equals(op) || "cancel".equals(op))
				sendExportStatus(req, resp, ctx, op);
			else if ("download".equals(op))
				sendExportFile(req, resp, ctx);
			else if ("mht".equals(op))
				sendText(resp, "message/rfc822", "report.mht", new ReportExporter(ctx).exportHtml(getServletContext()));
			else if ("xml".equals(op))
				sendText(resp, "application/vnd.ms-excel", "report.xml", new ReportXlsExporter(ctx).exportHtml(getServletContext()));
			else if ("chart".equals(op))
				showCharts(resp, ctx, define);
			else if ("chartData".equals(op))
				sendChartData(resp, ctx, define);
			else if ("checkRules".equals(op))
				checkReportSetRules(resp, ctx, define);
			else if ("rights".equals(op) || "saveDraft".equals(op) || "submit".equals(op) || "readDraft".equals(op)
					|| "approve".equals(op) || "reject".equals(op) || "audit".equals(op))
				handleModify(req, resp, ctx, define, op);
			else if ("writeback".equals(op))
				writeback(resp, ctx, define);
			else if ("options".equals(op))
				sendOptions(req, resp, ctx, define);
			else
				throw new BicenterException("不支持的操作：" + HtmlUtil.toHtmlContent(op));
		} catch (ExportException e) {
			// Export failures go to the container instead of to the HTML error page.
			throw new ServletException(e);
		} catch (BicenterException e) {
			// The message is logged as a warning and written inside an error div of an otherwise
			// normal page.
			LoggerAgent.warn(RegularReportServlet.class, e.getMessage(), e);
			writeHtml(resp, "<div class=\"error\">" + e.getMessage() + "</div>");
		}
	}

	/**
	 * 为一次请求准备上下文：表样、定位参数、全局参数、用户、数据转换与精度、页号与节号
	 */
	private BicenterWebContext createContext(HttpServletRequest req) {
		BicenterWebContext ctx = new BicenterWebContext();
		ctx.setHttpServletRequest(req);
		String type = req.getParameter("type");
		if (StringUtil.isNullOrBlank(type))
			throw new BicenterException("未指定报表（参数type）！");
		ReportDefine define = ReportTemplatesManager.getReportDefine(type);
		ctx.setAttribute("tmpleFileName", ContextScope.local, type);
		ctx.setAttribute("tmpleFile", ContextScope.local, define);
		ctx.setAttribute("servletContext", ContextScope.local, getServletContext());

		// Only the first value of each parameter is kept, as getParameter returns it.
		Map<String, String> params = new HashMap<String, String>();
		Enumeration<String> names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			params.put(name, req.getParameter(name));
		}
		// Locator parameters follow the definition's order, and missing ones become empty strings.
		// This means every locator parameter is present when the cache uuid is computed.
		Map<String, String> locatorParams = new LinkedHashMap<String, String>();
		for (ParamDefine param : define.getLocatorParams().values()) {
			String val = params.get(param.getVarName());
			locatorParams.put(param.getVarName(), val == null ? "" : val);
		}
		String cacheCycle = define.getCacheCycle();
		// uuid and cacheCycle are added only after getCacheUuid has run, so they do not feed into
		// the uuid.
		locatorParams.put("uuid", FreeReportMdxResultSetFileLocator.getCacheUuid(define.getDefFileId(), null, cacheCycle, null, locatorParams));
		locatorParams.put("cacheCycle", cacheCycle);
		ctx.setAttribute("locatorParams", ContextScope.local, locatorParams);
		ctx.setAttribute("globleParams", ContextScope.local, new ParametersHolder(define.getPackageName(), params));
		// When several parameters are data converters (or precision parameters), the last one
		// iterated wins. The stored value is null if the request omits that parameter.
		for (ParamDefine param : define.getParams().values()) {
			if (param.isDataConverter())
				ctx.setAttribute("dataConvert", ContextScope.local, params.get(param.getVarName()));
			else if (param.isDataPrecision())
				ctx.setAttribute("dataPrecision", ContextScope.local, params.get(param.getVarName()));
		}
		// 未设置 userId 时按 user.pass.method（request|session）等设置识别用户
		UserDetecter.UserInfo user = StringUtil.isNullOrBlank(DomainSettingManager.getSetting(null, "userId"))
				? UserDetecter.getUserOldVer(ctx) : UserDetecter.getUserInfo(req, ctx);
		// The user id and name are stored as plain attributes for handlers such as handleModify.
		ctx.setAttribute("uid", ContextScope.local, user.getId());
		ctx.setAttribute("uname", ContextScope.local, user.getName());
		// page and section are stored as raw strings or null; writeback parses them itself.
		ctx.setAttribute("page", ContextScope.local, req.getParameter("page"));
		ctx.setAttribute("section", ContextScope.local, req.getParameter("section"));
		return ctx;
	}

	private void showReport(HttpServletRequest req, HttpServletResponse resp, IContext ctx, ReportDefine define)
			throws IOException {
		Map<String, String> locatorParams = ctx.getAttribute("locatorParams", ContextScope.local);
		ParametersHolder globleParams = ctx.getAttribute("globleParams", ContextScope.local);
		// Parameters are validated before anything is rendered.
		InputValidator.validate(define, globleParams.getParamsMap());
		ReportHtmlRender render = new ReportHtmlRender();
		// With refresh=true, the cached result sets for these locator values, across all sections,
		// are cleared and the header/footer query cache is flagged for clearing, so the render
		// re-queries.
		if ("true".equalsIgnoreCase(req.getParameter("refresh"))) {
			new FreeReportResultSetManager(define.getDefFileId(), locatorParams, define.getSections().size()).clearCache();
			render.setCleareHeaderFooterQueryCache(true);
		}
		HtmlElement html = render.renderHtml(define, ctx);
		StringBuilder sb = new StringBuilder();
		// Any status message from rendering is placed above the report.
		if (render.getStatusMsg() != null)
			sb.append("<div class=\"statusMsg\">").append(render.getStatusMsg()).append("</div>");
		sb.append(html.toString());
		writeHtml(resp, sb.toString());
	}

	/**
	 * 打印数据：一页数据的HtmlTable（或异常）以Java序列化对象返回；print=part为套打
	 */
	private void sendPrintData(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// result is either the rendered page or any Throwable, including one thrown by
		// createContext, so this path always answers with a serialised object rather than HTML.
		Object result;
		try {
			BicenterWebContext ctx = createContext(req);
			result = new ReportHtmlRender().renderHtml((ReportDefine) ctx.getAttribute("tmpleFile", ContextScope.local), ctx);
		} catch (Throwable t) {
			result = t;
		}
		resp.setContentType("application/octet-stream");
		ObjectOutputStream out = new ObjectOutputStream(resp.getOutputStream());
		out.writeObject(result);
		out.flush();
	}

	/**
	 * 资源：设置 &lt;资源名&gt;.resource 所指文件的内容
	 */
	private void sendResource(String resName, HttpServletResponse resp) throws IOException {
		// The resource name maps to a file path through the <resname>.resource setting. A blank
		// setting, or a path that is not a regular file, returns 404.
		String path = DomainSettingManager.getSetting(null, resName + ".resource");
		if (StringUtil.isNullOrBlank(path) || !new File(path).isFile()) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "资源" + resName + "不存在！");
			return;
		}
		resp.setContentType("application/octet-stream");
		Files.copy(new File(path).toPath(), resp.getOutputStream());
	}

	/**
	 * 异步导出：op=export启动或查询任务，op=cancel取消；返回JSON {status, info}
	 */
	private void sendExportStatus(HttpServletRequest req, HttpServletResponse resp, IContext ctx, String op) throws IOException {
		String fmt = req.getParameter("fmt");
		DownloadManager.StatusInfo status;
		try {
			// cancel cancels the task for this context and format; otherwise exec starts or
			// queries it, with overwrite=true passed through as a flag.
			status = "cancel".equals(op) ? DownloadManager.cancelTask(ctx, fmt)
					: DownloadManager.exec(ctx, fmt, "true".equalsIgnoreCase(req.getParameter("overwrite")));
		} catch (BicenterException e) {
			// Errors become an error status carrying the message, so the client always receives
			// JSON here.
			status = new DownloadManager.StatusInfo(DownloadManager.Status.error, e.getMessage());
		}
		JSONObject json = new JSONObject();
		json.put("status", status.status.name());
		json.put("info", status.info);
		sendText(resp, "application/json", null, json.toString());
	}

	private void sendExportFile(HttpServletRequest req, HttpServletResponse resp, IContext ctx) throws IOException {
		String fmt = req.getParameter("fmt");
		InputStream in;
		try {
			in = new BufferedInputStream(DownloadManager.getExportFileStream(ctx, fmt));
		} catch (FileNotFoundException e) {
			// A missing export file gives a 404 with an HTML explanation instead of an exception.
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			writeHtml(resp, "<div class=\"error\">导出文件不存在，请先导出！</div>");
			return;
		}
		try {
			// xls、xlsx 导出的工作簿类型由 read.engin 与表样决定：按内容（zip 即 xlsx）命名
			in.mark(2);
			boolean zip = in.read() == 'P' && in.read() == 'K';
			in.reset();
			String ext = "pdf".equalsIgnoreCase(fmt) ? "pdf" : zip ? "xlsx" : "xls";
			resp.setContentType("application/octet-stream");
			resp.setHeader("Content-Disposition", "attachment; filename=\"report." + ext + "\"");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				resp.getOutputStream().write(buf, 0, n);
		} finally {
			// The stream is closed whether or not copying succeeds.
			in.close();
		}
	}

	private void sendText(HttpServletResponse resp, String contentType, String fileName, String text) throws IOException {
		// The charset is always appended. A null fileName sends no Content-Disposition header, so
		// the text is not offered as an attachment.
		resp.setContentType(contentType + ";charset=UTF-8");
		if (fileName != null)
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		resp.getWriter().write(text);
	}

	private void writeHtml(HttpServletResponse resp, String body) throws IOException {
		// Every HTML answer is wrapped in a full page that links the report stylesheet and script
		// by relative path. The body is inserted exactly as given.
		resp.setContentType("text/html;charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/base/excellReportGrid.css\">");
		out.println("<script type=\"text/javascript\" src=\"js/report.js\"></script></head><body>");
		out.println(body);
		out.println("</body></html>");
	}

	/**
	 * 图形（Open Flash Chart）：op=chart 给出各图形的div与数据脚本（chartDatas、get&lt;div&gt;Data()、showCharts()）；无图形定义时为空
	 */
	private void showCharts(HttpServletResponse resp, IContext ctx, ReportDefine define) throws IOException {
		ParametersHolder globleParams = ctx.getAttribute("globleParams", ContextScope.local);
		// Parameters are validated before the charts are built.
		InputValidator.validate(define, globleParams.getParamsMap());
		writeHtml(resp, define.hasChart() ? (String) new ReportChartRender().render(define, ctx) : "");
	}

	/**
	 * FusionCharts数据：Op/chartData?type=...（或 op=chartData）返回JSON {html: 各图形的div, charts: {图形名称: &lt;chart&gt;的XML}}
	 */
	@SuppressWarnings("rawtypes")
	private void sendChartData(HttpServletResponse resp, IContext ctx, ReportDefine define) throws IOException {
		ParametersHolder globleParams = ctx.getAttribute("globleParams", ContextScope.local);
		InputValidator.validate(define, globleParams.getParamsMap());
		JSONObject charts = new JSONObject();
		if (define.hasChart()) {
			FusionChartRender render = new FusionChartRender();
			try {
				// readDatas returns a timestamped map from chart name to data arrays. Each entry
				// becomes that chart's XML under the same name.
				for (Map.Entry<String, List[]> e : render.readDatas(define, ctx).getValue().entrySet())
					charts.put(e.getKey(), render.genDataObject(define, e.getKey(), e.getValue(), ctx).toXML());
			} catch (ReflectiveOperationException e) {
				throw new BicenterException("图形数据生成出错！", e);
			}
		}
		JSONObject json = new JSONObject();
		// html is always sent, so charts is an empty object when the report has no chart
		// definitions.
		json.put("html", ReportChartRender.genInitHtmlStr(define));
		json.put("charts", charts);
		sendText(resp, "application/json", null, json.toString());
	}

	/**
	 * 补录与审核：op=rights 返回权限与可编辑单元格；op=saveDraft（暂存）/op=submit（提交）保存 data（JSON，如 {"D1":{"val":"100"}}）与 comments；
	 * op=readDraft 读回本用户最近的补录数据；op=approve/op=reject 审核已提交的数据；op=audit 审核视图（报表中含已提交未审核的数据）
	 */
	private void handleModify(HttpServletRequest req, HttpServletResponse resp, BicenterWebContext ctx, ReportDefine define, String op)
			throws IOException {
		ModifyDataManager manager = new ModifyDataManager(req, ctx);
		// checkRights runs before any operation-specific checks.
		manager.checkRights();
		// Audit operations need audit rights. Every other operation except rights needs modify
		// rights, so rights can be queried by anyone who passes checkRights.
		boolean auditOp = "approve".equals(op) || "reject".equals(op) || "audit".equals(op);
		if (auditOp && !manager.canDoAudit())
			throw new BicenterException("您没有审核该报表补录数据的权限！");
		if (!auditOp && !"rights".equals(op) && !manager.canDoModify())
			throw new BicenterException("您没有补录该报表的权限！");
		if ("audit".equals(op)) {
			// The attribute is set before showReport so that rendering sees it.
			ctx.setAttribute("includeNotAgreeData", ContextScope.local, Boolean.TRUE);
			showReport(req, resp, ctx, define);
			return;
		}
		String userId = ctx.getAttribute("uid", ContextScope.local);
		Map<String, String> locatorParams = ctx.getAttribute("locatorParams", ContextScope.local);
		ModifyDataLocator locator = new ModifyDataLocator(define.getDefFileId(), locatorParams, 0, 0);
		// Data entry and its validation use the first section's definition.
		ReportSectionDefine section = define.getSections().get(0);
		JSONObject json = new JSONObject();
		if ("rights".equals(op)) {
			json.put("modify", manager.canDoModify());
			json.put("audit", manager.canDoAudit());
			json.put("editableCells", new JSONArray(section.getEditableCells()));
		} else if ("readDraft".equals(op)) {
			// A draft is a five-element array: data JSON, comments, user, date and status. If
			// there is no draft, an empty JSON object is sent.
			Object[] draft = locator.readDraft(define, userId);
			if (draft != null) {
				// Blank stored data is returned as an empty object, not as an empty string.
				json.put("data", StringUtil.isNullOrBlank((String) draft[0]) ? new JSONObject() : new JSONObject((String) draft[0]));
				json.put("comments", draft[1] == null ? "" : draft[1]);
				json.put("user", draft[2]);
				json.put("date", String.valueOf(draft[3]));
				json.put("status", String.valueOf(draft[4]));
			}
		} else if ("approve".equals(op) || "reject".equals(op)) {
			// The last argument is true for approve and false for reject.
			locator.auditModifyData(define, req.getParameter("comments"), userId, "approve".equals(op));
			json.put("status", "ok");
		} else {
			// For saveDraft and submit, the data is validated against the editable cells before
			// unit conversion, then saved as a draft only for saveDraft.
			String data = checkModifyData(req.getParameter("data"), section);
			data = UnitConverter.convertInputedJsonValue(data, ctx, true);
			locator.saveModifyData(define, data, req.getParameter("comments"), userId, "saveDraft".equals(op));
			json.put("status", "ok");
		}
		sendText(resp, "application/json", null, json.toString());
	}

	/**
	 * 套表校验（op=checkRules）：逐条计算套表“校验规则”页的规则；左式、右式中的单元格写作 报表别名!A1，
	 * 取自“套表目录”中该别名的报表按其参数运行的结果（第一节、第一页）
	 */
	private void checkReportSetRules(HttpServletResponse resp, BicenterWebContext ctx, ReportDefine define) throws IOException {
		if (!(define instanceof ReportSetDefine))
			throw new BicenterException("报表 " + define.getDefFileId() + " 不是套表，没有校验规则！");
		ValidateRuleSet rules = ((ReportSetDefine) define).getRules();
		// Caches cell values by their alias!cell key across all rules of this check, so each
		// member-report cell is read only once.
		Map<String, Object> cellValues = new HashMap<String, Object>();
		StringBuilder sb = new StringBuilder("<h3>").append(define.getTitle()).append(" 校验结果</h3>");
		sb.append("<table class='regularTable' border='1' cellspacing='0'><tr><th>说明</th><th>左式</th><th>关系</th><th>右式</th><th>结果</th></tr>");
		int count = 0, failed = 0;
		// Report infos are walked by index until getReportInfo returns null, and each alias's
		// expressions are checked in turn.
		for (int i = 0; rules.getReportInfo(i) != null; i++) {
			for (BooleanExpression rule : rules.getExpresions(rules.getReportInfo(i).getReportAlias())) {
				String left = rule.getLeft(), right = rule.getRight(), result;
				count++;
				try {
					Comparable leftVal = ruleValue(left, rules, ctx, cellValues);
					Comparable rightVal = ruleValue(right, rules, ctx, cellValues);
					// Each side's computed value is shown in parentheses after its expression. If
					// evaluating either side fails, the rule is marked as failed with the error
					// message.
					left += "（" + leftVal + "）";
					right += "（" + rightVal + "）";
					result = rule.isTrue(leftVal, rightVal) ? "通过" : "未通过";
				} catch (BicenterException e) {
					result = "未通过：" + e.getMessage();
				}
				// Any result other than a pass counts as failed, including errors.
				if (!"通过".equals(result))
					failed++;
				sb.append("<tr class='").append("通过".equals(result) ? "pass" : "fail").append("'><td>").append(rule.getComments())
						.append("</td><td>").append(left).append("</td><td>").append(rule.getRelation()).append("</td><td>")
						.append(right).append("</td><td>").append(result).append("</td></tr>");
			}
		}
		sb.append("</table><div class='statusMsg'>共 ").append(count).append(" 条规则，").append(failed).append(" 条未通过</div>");
		writeHtml(resp, sb.toString());
	}

	/**
	 * 规则一侧的值：数值统一为BigDecimal，其它为文本
	 */
	private Comparable ruleValue(String text, ValidateRuleSet rules, BicenterWebContext ctx, Map<String, Object> cellValues) {
		Object val;
		try {
			// Only cell variables are filled in; variables of any other type are left unset.
			Expression expr = Expression.parse(text);
			for (Variable var : expr.getVariables()) {
				if (var.getType() != Variable.Type.cell)
					continue;
				// The first read of a cell fills the cache. containsKey is used, so a null value
				// is cached too and not re-read.
				if (!cellValues.containsKey(var.getKey()))
					cellValues.put(var.getKey(), readReportSetCell(var.getKey(), rules, ctx));
				var.setValue(cellValues.get(var.getKey()));
			}
			val = expr.getValue();
		} catch (BicenterException e) {
			// A BicenterException passes through unchanged; anything else is wrapped together with
			// the rule text.
			throw e;
		} catch (Exception e) {
			throw new BicenterException("校验规则 " + text + " 计算出错：" + e.getMessage(), e);
		}
		// A numeric result has its commas removed and trailing zeros stripped before becoming a
		// BigDecimal, so 1,200.50 becomes 1200.5. toPlainString keeps 1000 from becoming 1E+3.
		if (NumberUtil.isNumber(val))
			return new BigDecimal(NumberUtil.parseBigDecimal(val.toString().trim().replace(",", "")).stripTrailingZeros().toPlainString());
		// A null result compares as the empty string.
		return val == null ? "" : val.toString();
	}

	/**
	 * 套表成员报表的单元格（报表别名!A1，A1为表样中的位置）的值
	 */
	private Object readReportSetCell(String key, ValidateRuleSet rules, BicenterWebContext ctx) {
		// A key such as alias!A1 splits into the alias and the cell address.
		String[] parts = key.split("!");
		ValidateRuleSet.ReportInfo info = rules.getReportInfo(parts[0]);
		ParametersHolder globleParams = ctx.getAttribute("globleParams", ContextScope.local);
		// Global parameters are overlaid with the alias's parsed parameters, so report-specific
		// values take precedence.
		Map<String, String> params = new HashMap<String, String>(globleParams.getParamsMap());
		params.putAll(info.getParsedParams(globleParams.getParamsMap()));
		ReportDefine rd = ReportTemplatesManager.getReportDefine(info.getReportName());
		Map<String, String> locatorParams = new LinkedHashMap<String, String>();
		// Locator parameters and the cache uuid are built the same way createContext builds them,
		// but for the member report.
		for (ParamDefine param : rd.getLocatorParams().values()) {
			String val = params.get(param.getVarName());
			locatorParams.put(param.getVarName(), val == null ? "" : val);
		}
		locatorParams.put("uuid", FreeReportMdxResultSetFileLocator.getCacheUuid(rd.getDefFileId(), null, rd.getCacheCycle(), null, locatorParams));
		locatorParams.put("cacheCycle", rd.getCacheCycle());
		// A separate inner context carries the member report's attributes, so the request context
		// is not changed.
		ReportContext inner = new ReportContext(ctx);
		inner.setAttribute("tmpleFile", ContextScope.local, rd);
		inner.setAttribute("tmpleFileName", ContextScope.local, info.getReportName());
		inner.setAttribute("locatorParams", ContextScope.local, locatorParams);
		inner.setAttribute("globleParams", ContextScope.local, new ParametersHolder(rd.getPackageName(), params));
		// The first section and first page of the member report are used.
		ReportResultSet rs = new FreeReportResultSetManager(rd.getDefFileId(), locatorParams, rd.getSections().size()).getReport(0, 0, rd, inner).getValue();
		ReportSectionDefine section = rd.getSections().get(0);
		// The address is upper-cased and translated through the section's coordinate mapping
		// before lookup.
		Coordinate<Integer> pos = CellCoordinate.getCoordinate(section.covertCellCoordinate(parts[1].toUpperCase()));
		DataCell cell = rs.getCells().getCell(pos.getX(), pos.getY());
		if (cell == null)
			throw new BicenterException(String.format("报表 %s 中没有单元格 %s！", info.getReportName(), parts[1]));
		// The unit converter and context are set on the cell before getLiteralValue, so the value
		// reflects them.
		cell.setNumberConverter(UnitConverter.getConverter(inner));
		if (cell instanceof ContextAwareDataCell)
			((ContextAwareDataCell) cell).setContext(inner);
		return cell.getLiteralValue();
	}

	/**
	 * 补录数据须为JSON对象，只含可编辑单元格；校验规则为number的单元格须为数值
	 */
	private String checkModifyData(String data, ReportSectionDefine section) {
		if (StringUtil.isNullOrBlank(data))
			throw new BicenterException("未提交补录数据！");
		JSONObject obj;
		try {
			obj = new JSONObject(data);
		} catch (JSONException e) {
			throw new BicenterException("补录数据格式错误！");
		}
		// Editable cells and validation patterns are matched by index, so a cell's pattern sits at
		// the same position as its name.
		List<String> cells = Arrays.asList(section.getEditableCells());
		String[] patterns = section.getEditableCellValidatePaterns();
		for (String name : obj.keySet()) {
			int idx = cells.indexOf(name);
			if (idx < 0)
				throw new BicenterException("单元格" + HtmlUtil.toHtmlContent(name) + "不允许补录！");
			// Each entry is read as an object with an optional val field, which defaults to blank.
			String val = obj.getJSONObject(name).optString("val", "").trim();
			// Only cells whose pattern is number are checked, and empty values pass. For example,
			// {"D1":{"val":"abc"}} is rejected when D1's pattern is number.
			if (idx < patterns.length && "number".equalsIgnoreCase(patterns[idx]) && val.length() > 0 && !NumberUtil.isNumber(val))
				throw new BicenterException("单元格" + name + "须为数值！");
		}
		return data;
	}

	/**
	 * 回写：把第section节（缺省0）第page页（缺省0；每页至多100行）的各行按表样的“回写设置”写入回写表
	 */
	private void writeback(HttpServletResponse resp, BicenterWebContext ctx, ReportDefine define) throws IOException {
		if (define.getWritebackDef() == null)
			throw new BicenterException("表样未定义回写设置！");
		Map<String, String> locatorParams = ctx.getAttribute("locatorParams", ContextScope.local);
		ParametersHolder globleParams = ctx.getAttribute("globleParams", ContextScope.local);
		InputValidator.validate(define, globleParams.getParamsMap());
		String section = ctx.getAttribute("section", ContextScope.local);
		String page = ctx.getAttribute("page", ContextScope.local);
		// section and page default to 0; a non-numeric value throws NumberFormatException.
		int sectionIdx = StringUtil.isNullOrBlank(section) ? 0 : Integer.parseInt(section.trim());
		int pageNo = StringUtil.isNullOrBlank(page) ? 0 : Integer.parseInt(page.trim());
		ReportResultSet rs = new FreeReportResultSetManager(define.getDefFileId(), locatorParams, define.getSections().size())
				.getReport(sectionIdx, pageNo, define, ctx).getValue();
		try {
			// Checked database and driver exceptions are wrapped so they reach the HTML error
			// page.
			WritebackUtil.writeback(define, sectionIdx, rs, ctx);
		} catch (SQLException | ClassNotFoundException | PropertyVetoException e) {
			throw new BicenterException("回写出错！", e);
		}
		JSONObject json = new JSONObject();
		json.put("status", "ok");
		// The reply reports how many data rows the written page contained.
		json.put("rows", rs.getDataRowCount());
		sendText(resp, "application/json", null, json.toString());
	}

	/**
	 * 参数选项：hierarchy=&lt;维度&gt; 返回按当前用户绑定成员过滤的成员树 [{id,name,children}]；dictionary=&lt;字典&gt; 返回 [{id,name}]
	 */
	private void sendOptions(HttpServletRequest req, HttpServletResponse resp, BicenterWebContext ctx, ReportDefine define) throws IOException {
		String pack = define.getPackageName();
		String hierarchy = req.getParameter("hierarchy");
		String dictionary = req.getParameter("dictionary");
		JSONArray list = new JSONArray();
		// When both hierarchy and dictionary are given, hierarchy wins.
		if (!StringUtil.isNullOrBlank(hierarchy)) {
			if (HierarchyManager.getHierarchyDefine(pack, hierarchy) == null)
				throw new BicenterException(String.format("维度 %s 未定义！", HtmlUtil.toHtmlContent(hierarchy)));
			HeaderCell[] cells = HierarchyManager.getHierarchy(pack, hierarchy, DomainSettingManager.getAccessController(), ctx);
			// A null member list gives an empty JSON array.
			if (cells != null)
				for (HeaderCell cell : cells)
					addOption(list, cell);
		} else if (!StringUtil.isNullOrBlank(dictionary)) {
			DictionaryDefine dict = DictionaryManager.getDictionaryDefine(pack, dictionary);
			if (dict == null)
				throw new BicenterException("不存在字典：" + HtmlUtil.toHtmlContent(dictionary));
			// The name field falls back to name when the dictionary leaves it blank.
			String nameField = StringUtil.isNullOrBlank(dict.getNameField()) ? "name" : dict.getNameField();
			for (Map.Entry<String, Map<String, Object>> entry : DictionaryManager.getDictionary(pack, dictionary).entrySet()) {
				JSONObject option = new JSONObject();
				option.put("id", entry.getKey());
				// String.valueOf writes "null" for rows that lack the name field.
				option.put("name", String.valueOf(entry.getValue().get(nameField)));
				list.put(option);
			}
		} else
			throw new BicenterException("未指定维度（hierarchy）或字典（dictionary）！");
		sendText(resp, "application/json", null, list.toString());
	}

	private static void addOption(JSONArray list, HeaderCell cell) {
		// Header cells are containers; their children are flattened into the same level rather
		// than nested.
		if (cell instanceof Header) {
			for (HeaderCell child : cell.getChildCells())
				addOption(list, child);
			return;
		}
		JSONObject option = new JSONObject();
		option.put("id", cell.getMemberUniqueName());
		option.put("name", cell.getCaption());
		// A children array is added only for members that have child cells, so leaf options have
		// no children key.
		if (cell.getCellCount() > 0) {
			JSONArray children = new JSONArray();
			for (HeaderCell child : cell.getChildCells())
				addOption(children, child);
			option.put("children", children);
		}
		list.put(option);
	}
}
