/*
 * Exposes the grid renderer through IResultRender: render builds the table element and returns its
 * HTML as a String. Row and column numbers stay off because the serial flags are never set here.
 */
package com.dc.bicenter.frontend.web.grid;

import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.result.IResultRender;
import com.dc.bicenter.frontend.report.result.ReportResultSet;

/**
 * 结果集的交互式HTML表格渲染器（不带行号、列号），渲染结果为HTML字符串。
 */
public class GridHtmlRender extends SerialGridHtmlRender implements IResultRender {

	public GridHtmlRender() {
		super(true);
	}

	/**
	 * Lets subclasses such as StaticGridHtmlRender choose non-interactive output.
	 */
	protected GridHtmlRender(boolean interactive) {
		super(interactive);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T render(ReportResultSet resultSet, IContext context) {
		// The result is always a String; a caller that binds T to another type fails with
		// ClassCastException at its own assignment.
		return (T) genHtmlElement(resultSet, context).toString();
	}
}
