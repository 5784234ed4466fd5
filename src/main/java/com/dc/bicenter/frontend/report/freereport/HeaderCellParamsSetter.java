/*
 * Visitor that rewrites each visited header cell's caption by substituting values from the
 * parameter holder; with a null holder, captions stay unchanged.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.report.result.HeaderCell;
import com.dc.bicenter.frontend.report.result.IHeaderCellVisitor;

public class HeaderCellParamsSetter implements IHeaderCellVisitor {
	private ParametersHolder params;
	public HeaderCellParamsSetter (ParametersHolder params){
		this.params = params;
	}
	@Override
	public void visit(HeaderCell cell) {
		if(params!=null){
			cell.setCaption(ParametersSetter.setParameter(cell.getCaption(), this.params,false));
		}
	}

}
