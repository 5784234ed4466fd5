/*
 * Static registry of three cache recyclers, created once at class load and looked up by key.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.util.HashMap;

public class ReportCacheRecyclerFactory {

	private static HashMap<String, ReportCacheRecycler> recyclers = new HashMap<String, ReportCacheRecycler>();
	
	static {
		recyclers.put("r" , new ReportRtCacheRecycler());
		//non real time 
		recyclers.put("d", new ReportNrtCacheRecycler("d"));
		recyclers.put("h", new ReportNrtCacheRecycler("h"));
	}
	
	/**
	 * An unknown key returns null.
	 */
	public static  ReportCacheRecycler getReportCacheRecycler(String key) {
		return recyclers.get(key);
	}
}
