/*
 * Serializable bean describing a referenced report: its own name, the name it refers to, its
 * parameters and a description.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.io.Serializable;

public class RefReportDefine implements Serializable {
	/**
	 * 定义一个引用的其他报表
	 */
	private static final long serialVersionUID = 1L;
	
	private String name;
	private String refName;
	/**
	 * Parameters are kept as one raw string, and nothing here parses it.
	 */
	private String params;
	private String description;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRefName() {
		return refName;
	}
	public void setRefName(String refName) {
		this.refName = refName;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
}
