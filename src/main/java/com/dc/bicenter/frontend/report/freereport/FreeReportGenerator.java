package com.dc.bicenter.frontend.report.freereport;

/**
 * Holds no state, so one instance serves any number of calls.
 */
public class FreeReportGenerator {

	/**
	 * generate a runtime report from a report definition; not implemented yet, always returns null
	 */
	FreeReport generate(com.dc.bicenter.frontend.report.freereport.ReportDefine def) {

		return null;
	}
}
