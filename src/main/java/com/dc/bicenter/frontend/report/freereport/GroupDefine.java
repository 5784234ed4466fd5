/*
 * Holds one report group boundary: a header-or-footer flag fixed at construction, an SQL name, a
 * group name and an ordered list of actions (set value or paging) to run there.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.util.LinkedList;

public class GroupDefine {
	/**
	 * 如果为true，则是组头，否则是组尾。
	 */
	private boolean header;
	private java.util.LinkedList<Action> actions;
	private String sqlName;
	private String groupName;
	/**
	 * 组标题或组末的动作
	 */
	public enum Action{
		setValue,
		pagging,
		
	}
	public GroupDefine(boolean header){
		this.header = header;
		// Starts as an empty list, so actions can be appended without a null check; setActions
		// replaces it outright.
		actions = new java.util.LinkedList<Action>();
	}
	public boolean isHeader() {
		return header;
	}
	public boolean isFooter() {
		return !header;
	}
	public void setSqlName(String sqlName) {
		this.sqlName = sqlName;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public java.util.LinkedList<Action> getActions() {
		return actions;
	}
	public void setActions(java.util.LinkedList<Action> actions) {
		this.actions = actions;
	}
	public String getSqlName() {
		return sqlName;
	}
	
}
