/*
 * Single-method callback that receives a HeaderCell to act on.
 */
package com.dc.bicenter.frontend.report.result;

public interface IHeaderCellVisitor {
	public void visit(HeaderCell cell);
}
