package com.dc.bicenter.frontend.report;

import com.dc.bicenter.frontend.IContext;

public interface IReportRender {
	/**
	 * 渲染报表。返回什么结果由具体实现类及其使用者决定。
	 * @param report 要渲染的报表
	 * @param context 上下文
	 * @return 渲染结果
	 */
	public <T> T render(ReportBase report, IContext context);
}
