/*
 * Renders a report result set, given a context, into a caller-chosen type.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.frontend.IContext;

public interface IResultRender {
	<T> T render(ReportResultSet resultSet, IContext context);
}
