/*
 * Holds paging state for a report split into sections: current, previous, next, last and ongoing
 * positions, each stored as a section and page pair, plus page and section totals and a last-page
 * flag. It does no paging arithmetic itself; callers set each position and read it back through
 * the getters.
 */
package com.dc.bicenter.frontend.report.result;

public class PageNavigator {

	private int prevPage;
	private int prevSection;
	private int nextPage;
	private int nextSection;

	private int lastPage;
	private int lastSection;

	/**
	 * Stays -1 until setCurPage is called; totalPages and ongoingPage likewise start at -1, while
	 * the sections start at 0.
	 */
	private int curPage = -1;
	private int curSection = 0;

	private int totalPages = -1;
	/**
	 * Defaults to a single section until setTotalSections changes it.
	 */
	private int totalSections = 1;

	private int ongoingPage = -1;
	private int ongoingSection = 0;

	private boolean lastPageReached;

	public void setLastPage(int sec, int page) {
		lastSection = sec;
		lastPage = page;
	}

	public int getLastPage() {
		return lastPage;
	}

	public int getLastSection() {
		return lastSection;
	}

	public int getTotalSections() {
		return totalSections;
	}

	public void setTotalSections(int totalSections) {
		this.totalSections = totalSections;
	}

	public boolean isLastPage() {
		return lastPageReached;
	}

	/**
	 * Shares its name with setLastPage(int, int) but sets only the flag read by isLastPage,
	 * leaving lastSection and lastPage unchanged.
	 */
	public void setLastPage(boolean lastPage) {
		this.lastPageReached = lastPage;
	}

	public int getPrevPage() {
		return prevPage;
	}

	public void setPrevPage(int sec, int page) {
		this.prevPage = page;
		this.prevSection = sec;
	}

	public int getPrevSection() {
		return prevSection;
	}

	public int getNextPage() {
		return nextPage;
	}

	public void setNextPage(int sec, int page) {
		this.nextPage = page;
		this.nextSection = sec;
	}

	public int getNextSection() {
		return nextSection;
	}

	public int getCurSection() {
		return curSection;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int sec, int page) {
		this.curPage = page;
		curSection = sec;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public int getOngoingSection() {
		return ongoingSection;
	}

	public int getOngoingPage() {
		return ongoingPage;
	}

	public void setOngoingPage(int sec, int page) {
		this.ongoingPage = page;
		ongoingSection = sec;
	}
}
