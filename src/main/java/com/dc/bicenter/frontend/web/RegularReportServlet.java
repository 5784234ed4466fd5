package com.dc.bicenter.frontend.web;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.IContext.ContextScope;
import com.dc.bicenter.frontend.report.freereport.DomainSettingManager;
import com.dc.bicenter.frontend.report.freereport.DownloadManager;
import com.dc.bicenter.frontend.report.freereport.FreeReportMdxResultSetFileLocator;
import com.dc.bicenter.frontend.report.freereport.FreeReportResultSetManager;
import com.dc.bicenter.frontend.report.freereport.InputValidator;
import com.dc.bicenter.frontend.report.freereport.ParamDefine;
import com.dc.bicenter.frontend.report.freereport.ParametersHolder;
import com.dc.bicenter.frontend.report.freereport.ReportDefine;
import com.dc.bicenter.frontend.report.freereport.ReportExporter;
import com.dc.bicenter.frontend.report.freereport.ReportHtmlRender;
import com.dc.bicenter.frontend.report.freereport.ReportTemplatesManager;
import com.dc.bicenter.frontend.report.freereport.ReportXlsExporter;
import com.dc.bicenter.frontend.report.freereport.ResourceManager;
import com.dc.bicenter.frontend.report.freereport.SelfChecker;
import com.dc.bicenter.frontend.report.freereport.StringUtil;
import com.dc.bicenter.frontend.report.freereport.UserDetecter;
import com.dc.bicenter.frontend.web.html.HtmlElement;
import com.dc.bicenter.frontend.web.servlet.export.ExportException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * 报表入口：RegularReport?type=&lt;表样&gt;&amp;&lt;参数&gt;[&amp;page=&amp;section=][&amp;refresh=true]
 */
public class RegularReportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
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
		doGet(req, resp);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		String op = req.getParameter("op");
		if ("resource".equals(op)) {
			sendResource(req.getParameter("resname"), resp);
			return;
		}
		if (req.getParameter("print") != null) {
			sendPrintData(req, resp);
			return;
		}
		try {
			BicenterWebContext ctx = createContext(req);
			ReportDefine define = ctx.getAttribute("tmpleFile", ContextScope.local);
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
			else
				throw new BicenterException("不支持的操作：" + op);
		} catch (ExportException e) {
			throw new ServletException(e);
		} catch (BicenterException e) {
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

		Map<String, String> params = new HashMap<String, String>();
		Enumeration<String> names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			params.put(name, req.getParameter(name));
		}
		Map<String, String> locatorParams = new LinkedHashMap<String, String>();
		for (ParamDefine param : define.getLocatorParams().values()) {
			String val = params.get(param.getVarName());
			locatorParams.put(param.getVarName(), val == null ? "" : val);
		}
		String cacheCycle = define.getCacheCycle();
		locatorParams.put("uuid", FreeReportMdxResultSetFileLocator.getCacheUuid(define.getDefFileId(), null, cacheCycle, null, locatorParams));
		locatorParams.put("cacheCycle", cacheCycle);
		ctx.setAttribute("locatorParams", ContextScope.local, locatorParams);
		ctx.setAttribute("globleParams", ContextScope.local, new ParametersHolder(define.getPackageName(), params));
		for (ParamDefine param : define.getParams().values()) {
			if (param.isDataConverter())
				ctx.setAttribute("dataConvert", ContextScope.local, params.get(param.getVarName()));
			else if (param.isDataPrecision())
				ctx.setAttribute("dataPrecision", ContextScope.local, params.get(param.getVarName()));
		}
		UserDetecter.UserInfo user = UserDetecter.getUserInfo(req, ctx);
		ctx.setAttribute("uid", ContextScope.local, user.getId());
		ctx.setAttribute("uname", ContextScope.local, user.getName());
		ctx.setAttribute("page", ContextScope.local, req.getParameter("page"));
		ctx.setAttribute("section", ContextScope.local, req.getParameter("section"));
		return ctx;
	}

	private void showReport(HttpServletRequest req, HttpServletResponse resp, IContext ctx, ReportDefine define)
			throws IOException {
		Map<String, String> locatorParams = ctx.getAttribute("locatorParams", ContextScope.local);
		ParametersHolder globleParams = ctx.getAttribute("globleParams", ContextScope.local);
		InputValidator.validate(define, globleParams.getParamsMap());
		ReportHtmlRender render = new ReportHtmlRender();
		if ("true".equalsIgnoreCase(req.getParameter("refresh"))) {
			new FreeReportResultSetManager(define.getDefFileId(), locatorParams, define.getSections().size()).clearCache();
			render.setCleareHeaderFooterQueryCache(true);
		}
		HtmlElement html = render.renderHtml(define, ctx);
		StringBuilder sb = new StringBuilder();
		if (render.getStatusMsg() != null)
			sb.append("<div class=\"statusMsg\">").append(render.getStatusMsg()).append("</div>");
		sb.append(html.toString());
		writeHtml(resp, sb.toString());
	}

	/**
	 * 打印数据：一页数据的HtmlTable（或异常）以Java序列化对象返回；print=part为套打
	 */
	private void sendPrintData(HttpServletRequest req, HttpServletResponse resp) throws IOException {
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
			status = "cancel".equals(op) ? DownloadManager.cancelTask(ctx, fmt)
					: DownloadManager.exec(ctx, fmt, "true".equalsIgnoreCase(req.getParameter("overwrite")));
		} catch (BicenterException e) {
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
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "导出文件不存在，请先导出！");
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
			in.close();
		}
	}

	private void sendText(HttpServletResponse resp, String contentType, String fileName, String text) throws IOException {
		resp.setContentType(contentType + ";charset=UTF-8");
		if (fileName != null)
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		resp.getWriter().write(text);
	}

	private void writeHtml(HttpServletResponse resp, String body) throws IOException {
		resp.setContentType("text/html;charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/base/excellReportGrid.css\">");
		out.println("<script type=\"text/javascript\" src=\"js/report.js\"></script></head><body>");
		out.println(body);
		out.println("</body></html>");
	}
}
