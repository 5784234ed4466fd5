/*
 * Holds a clause string together with the list of parameter values that go with it, and returns
 * those values as an array.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.util.ArrayList;

public class ClauseAndParams {
	String clause;
	
	ArrayList<Object> params;

	public ClauseAndParams() {
		
	}
	
	public ClauseAndParams(String clause, ArrayList<Object> params) {
		this.clause = clause;
		this.params = params;
	}

	public String getClause() {
		return clause;
	}

	public void setClause(String clause) {
		this.clause = clause;
	}

	/**
	 * Copies the list into a new array of matching size; params must be set first, since the
	 * no-argument constructor leaves it null.
	 */
	public Object[] getParams() {
		return params.toArray(new Object[params.size()]);
	}

	public void setParams(ArrayList<Object> params) {
		this.params = params;
	}
}
