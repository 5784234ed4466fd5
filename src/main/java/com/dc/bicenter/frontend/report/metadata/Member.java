/*
 * Records a member's place in its hierarchy: whether it has children, its zero-based generation
 * index and the unique name of the hierarchy that owns it.
 */
package com.dc.bicenter.frontend.report.metadata;

public class Member extends BaseMetadataElement {

	/**
	 * Defaults to false, so a member whose flag is never set reads as having no next generation.
	 */
	private boolean hasNextGeneration;
	// member在其hierarchy上处于第几层的索引,0,1,2...这样的顺序。
	private int genIdx;
	// 所属hierarchy的UniqueName
	private String hierarchyName;

	public boolean isHasNextGeneration() {
		return hasNextGeneration;
	}

	public void setHasNextGeneration(boolean hasNextGeneration) {
		this.hasNextGeneration = hasNextGeneration;
	}

	public int getGenIdx() {
		return genIdx;
	}

	public void setGenIdx(int genIdx) {
		this.genIdx = genIdx;
	}

	public String getHierarchyName() {
		return hierarchyName;
	}

	public void setHierarchyName(String hierarchyName) {
		this.hierarchyName = hierarchyName;
	}

}
