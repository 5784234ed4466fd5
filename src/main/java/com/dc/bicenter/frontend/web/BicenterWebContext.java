/*
 * A top-level ReportContext with no outer layer that also serves as the interact IContext.
 */
package com.dc.bicenter.frontend.web;

import com.dc.bicenter.frontend.report.ReportContext;

/**
 * 一次Web请求的报表上下文。
 * setHttpServletRequest 时复制请求参数与会话属性，此后不再引用请求本身，
 * 因此可交给后台线程（如导出任务）使用；同时作为 interact.IContext 提供给权限、用户信息等接口。
 */
public class BicenterWebContext extends ReportContext implements com.dc.bicenter.interact.IContext {

	public BicenterWebContext() {
		super();
	}
}
