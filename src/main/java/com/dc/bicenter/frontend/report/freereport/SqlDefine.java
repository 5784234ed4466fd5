/*
 * Describes one SQL query in a report: its name, data source, SQL text, ordered parameter
 * dependencies, selector, optional expand region and row-set group definitions. Parameters are
 * appended one at a time with addParam and read back as an array. The expand definition is created
 * on the first coordinate-based setExpand call and then reused.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.report.result.Coordinate;
import com.dc.bicenter.frontend.report.result.Depend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SqlDefine implements Serializable {
	private static final long serialVersionUID = 22356846574252631L;

	private String name;
	private String dataSrcName;
	private String sql;
	/**
	 * Initialised here so that addParam works right away. getParams copies the list into a fresh
	 * array on each call, but the Depend objects in it are shared.
	 */
	private List<Depend> params = new ArrayList<Depend>();
	private String selector;

	private ExpandDefine expandDefine;
	private boolean afterExpand;
	private List<RowsetGroupDefine> groupDefines = new ArrayList<RowsetGroupDefine>();

	public SqlDefine() {
	}

	/**
	 * The params list and the expand definition are shared with the source, so a param added to
	 * the copy also shows in the original. Each group definition is copied through its own copy
	 * constructor into this instance's fresh list.
	 */
	public SqlDefine(SqlDefine d) {
		this.name = d.name;
		this.dataSrcName = d.dataSrcName;
		this.sql = d.sql;
		this.params = d.params;
		this.selector = d.selector;

		this.expandDefine = d.expandDefine;
		this.afterExpand = d.afterExpand;
		for (RowsetGroupDefine v : d.groupDefines) {
			this.groupDefines.add(new RowsetGroupDefine(v));
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataSrcName() {
		return dataSrcName;
	}

	public void setDataSrcName(String dataSrcName) {
		this.dataSrcName = dataSrcName;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	/**
	 * An existing ExpandDefine is overwritten in place. That includes one passed to
	 * setExpand(ExpandDefine) or shared by the copy constructor, so every holder of it sees the
	 * change.
	 */
	public void setExpand(String dir, Coordinate<Integer> topLeft, Coordinate<Integer> bottomRight, boolean lineBreak) {
		if (this.expandDefine == null) {
			this.expandDefine = new ExpandDefine();
		}
		this.expandDefine.setDir(dir);
		this.expandDefine.setTopLeft(topLeft);
		this.expandDefine.setBottomRight(bottomRight);
		this.expandDefine.setLineBreak(lineBreak);
	}

	public ExpandDefine getExpandDefine() {
		return this.expandDefine;
	}

	public void setExpand(ExpandDefine expandDefine) {
		this.expandDefine = expandDefine;
	}

	/**
	 * Maps msDistance to the row distance and level to the depth. Params keep the order of the
	 * calls.
	 */
	public void addParam(Depend.DependArea area, int msDistance, int level, String field) {
		Depend depend = new Depend();
		depend.setArea(area);
		depend.setRowDistance(msDistance);
		depend.setDepth(level);
		depend.setAttrName(field);
		this.params.add(depend);
	}

	/**
	 * Returns the live list, so any changes a caller makes apply to this definition.
	 */
	public List<RowsetGroupDefine> getGroupDefines() {
		return this.groupDefines;
	}

	public void addGroupDefine(RowsetGroupDefine groupDefine) {
		this.groupDefines.add(groupDefine);
	}

	public Depend[] getParams() {
		return this.params.toArray(new Depend[this.params.size()]);
	}

	public boolean isAfterExpand() {
		return afterExpand;
	}

	public void setAfterExpand(boolean afterExpand) {
		this.afterExpand = afterExpand;
	}
}
