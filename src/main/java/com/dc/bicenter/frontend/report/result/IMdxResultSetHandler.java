/*
 * Transforms a report result set and returns the set to use afterwards.
 */
package com.dc.bicenter.frontend.report.result;

public interface IMdxResultSetHandler {
	ReportResultSet handle(ReportResultSet queryData);
}
