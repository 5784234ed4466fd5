/*
 * Holds one report section's name, title, path, headers, field names and result set.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.report.result.ReportResultSet;

import java.util.List;

public class ReportSection {
	String sectionName;
	String sectionTitle;
	String sectionPath;
	
	List<String> headers;
	ReportResultSet resultSet;
	List<String> fieldNames;
}
