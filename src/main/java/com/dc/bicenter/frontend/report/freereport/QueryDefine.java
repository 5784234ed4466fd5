/*
 * Serializable holder for a named SQL query and the Depend entries it relies on, which are added
 * one at a time and read back as an array.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.report.result.Depend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QueryDefine implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<Depend> depends = new ArrayList<Depend>();
	
	private String sqlName;

	public String getSqlName() {
		return sqlName;
	}

	public void setSqlName(String sqlName) {
		this.sqlName = sqlName;
	}
	
	public void addDepend(Depend depend) {
		depends.add(depend);
	}
	
	/**
	 * Builds a Depend from its parts. Nothing checks for duplicates, so the same dependency can be
	 * added twice.
	 */
	public void addDepend(Depend.DependArea area, int rowDistance, int depth, String attrName, String dataType) {
		Depend depend = new Depend();
		depend.setArea(area);
		depend.setRowDistance(rowDistance);
		depend.setDepth(depth);
		depend.setAttrName(attrName);
		depend.setDataType(dataType);
		depends.add(depend);
	}
	
	public Depend[] getDepends() {
		// Returns a new array each call, but the Depend objects inside it are shared with this
		// list.
		return depends.toArray(new Depend[depends.size()]);
	}
	
}
