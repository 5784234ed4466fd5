/*
 * Holds a dimension hierarchy's levels and first-level members in two lists filled by addLevel and
 * addFirstLevelMember. Each list is read back as a new array in insertion order. A natural-date
 * support flag starts false.
 */
package com.dc.bicenter.frontend.report.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度层级(clsHier)。
 * 
 */
public class Hierarchy extends BaseMetadataElement {

	private List<Level> levels;
	private List<Member> firstLevelMembers;
	// 是否为自然日期
	private boolean supportNatureTime;

	/**
	 * 获取维度hierachy下面的所有level
	 * 
	 * @return
	 */
	public Level[] getLevels() {
		// toArray copies the list into a new array, so callers changing the returned array do not
		// change the stored levels.
		return this.levels.toArray(new Level[this.levels.size()]);
	}

	public Hierarchy() {
		this.levels = new ArrayList<Level>();
		this.firstLevelMembers = new ArrayList<Member>();
		this.supportNatureTime = false;
	}

	public void addLevel(Level level) {
		this.levels.add(level);
	}

	public void addFirstLevelMember(Member member) {
		firstLevelMembers.add(member);
	}

	/**
	 * 取第一层级上的指标。
	 * 
	 * @return
	 */
	public Member[] getFirstLevelMembers() {
		return firstLevelMembers.toArray(new Member[firstLevelMembers.size()]);
	}

	public boolean isSupportNatureTime() {
		return supportNatureTime;
	}

	public void setSupportNatureTime(boolean supportNatureTime) {
		this.supportNatureTime = supportNatureTime;
	}
}
