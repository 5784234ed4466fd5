/*
 * Holds a hierarchy access setting: a Policy (default descandents), bound member names, and top
 * and bottom level numbers that default to 0.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.util.ArrayList;

public class HierarchyAccess {
	public static enum Policy {
		//继承 自身
		descandents, self, topLevel, bottomLevel, topbottomLevel
	}

	private Policy policy = Policy.descandents;
	private ArrayList<String> bindingMembers = new ArrayList<String>();
	private int topLevel;
	private int bottomLevel;


	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	/**
	 * Builds a new array on each call, so changing it does not affect the stored list.
	 */
	public String[] getBindingMembers() {
		return bindingMembers.toArray(new String[bindingMembers.size()]);
	}

	/**
	 * Appends without checking for duplicates or null.
	 */
	public void addBindingMembers(String bindingMember) {
		this.bindingMembers.add(bindingMember);
	}

	public int getTopLevel() {
		return topLevel;
	}

	public void setTopLevel(int topLevel) {
		this.topLevel = topLevel;
	}

	public int getBottomLevel() {
		return bottomLevel;
	}

	public void setBottomLevel(int bottomLevel) {
		this.bottomLevel = bottomLevel;
	}

}
