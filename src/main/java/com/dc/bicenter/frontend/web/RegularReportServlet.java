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
import com.dc.bicenter.frontend.report.freereport.ReportHtmlRender;
import com.dc.bicenter.frontend.report.freereport.ReportTemplatesManager;
import com.dc.bicenter.frontend.report.freereport.ResourceManager;
import com.dc.bicenter.frontend.report.freereport.SelfChecker;
import com.dc.bicenter.frontend.report.freereport.StringUtil;
import com.dc.bicenter.frontend.report.freereport.UserDetecter;
import com.dc.bicenter.frontend.web.html.HtmlElement;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
		try {
			BicenterWebContext ctx = createContext(req);
			ReportDefine define = ctx.getAttribute("tmpleFile", ContextScope.local);
			showReport(req, resp, ctx, define);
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
