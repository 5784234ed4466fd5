package com.dc.bicenter.frontend.report.freereport;

/**
 * 报表校验器类
 * 
 */
public class ReportValidater {
}
