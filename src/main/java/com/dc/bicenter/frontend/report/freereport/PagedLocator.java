/*
 * Tracks a zero-based page number over fixed 100-row pages and derives inclusive start and end
 * rows from it. setEndRow overrides the computed end row and also marks the locator finished,
 * while subclasses supply the page totals.
 */
package com.dc.bicenter.frontend.report.freereport;

public abstract class PagedLocator<T> implements ILocator<T> {
	
	public static final int pageSize = 100;

	private int pageNo = 0;						// 当前页号（第一页从0开始）
	private Integer endRowOverride = null;		// 指定的结束行号（一般用于指定最后一页结束行）
	
	public PagedLocator(int pageNo){
		this.pageNo = pageNo;
	}
	
	/**
	 * @return the pageNo
	 */
	public int getPageNo() {
		return pageNo;
	}

	/**
	 * @param pageNo the pageNo to set
	 */
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getStartRow(){
		return pageNo * pageSize;
	}
	
	/**
	 * return 通过setEndRow指定的结束行坐标，未指定时为null
	 */
	protected Integer getEndRowVar(){
		return endRowOverride;
	}
	
	public int getEndRow(){
		if (endRowOverride != null)
			return endRowOverride;
		// Inclusive end row of the page: page 2 covers rows 200 to 299.
		return (pageNo + 1) * pageSize - 1;
	}
	
	public void nextPage(){
		pageNo++;
	}
	
	public int getPageSize(){
		return pageSize;
	}
	
	/**
	 * 获取当前展示的所有记录是否跨页
	 * 
	 * @return True如果当前数据跨两页或以上是
	 */
	public abstract boolean isMultiPage();
	
	public abstract int getTotalPage();
	
	public abstract int getCurrentMaxPage();
	
	public void setEndRow(Integer endRow){
		this.endRowOverride = endRow;
	}
	
	/**
	 * Finished depends only on whether an end-row override is set, so setEndRow(null) clears it
	 * again.
	 */
	public boolean isFinished(){
		return endRowOverride != null;
	}

}
