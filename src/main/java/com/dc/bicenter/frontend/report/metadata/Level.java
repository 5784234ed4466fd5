package com.dc.bicenter.frontend.report.metadata;

public class Level extends BaseMetadataElement {

	private int depth;
	private boolean leaf;
	private boolean all;

	/**
	 * @return the depth
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * @param depth
	 *            the depth to set
	 */
	public void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * @return the leaf
	 */
	public boolean isLeaf() {
		return leaf;
	}

	/**
	 * @param leaf
	 *            the leaf to set
	 */
	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	/**
	 * @return the all
	 */
	public boolean isAll() {
		return all;
	}

	/**
	 * @param all
	 *            the all to set
	 */
	public void setAll(boolean all) {
		this.all = all;
	}

}
