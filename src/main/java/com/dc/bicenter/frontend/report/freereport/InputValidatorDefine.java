/*
 * Serializable holder that pairs a name with a rule string and an alert message; the constructor
 * sets all three, and each one has a getter and a setter.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.io.Serializable;

public class InputValidatorDefine implements Serializable {
	/**
	 * Fixed at 1 so that serialized instances stay readable as long as the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String name;

	private String rule;

	private String alertInfo;

	public InputValidatorDefine(String name, String rule, String alertInfo) {
		super();
		this.name = name;
		this.rule = rule;
		this.alertInfo = alertInfo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public String getAlertInfo() {
		return alertInfo;
	}

	public void setAlertInfo(String alertInfo) {
		this.alertInfo = alertInfo;
	}

}
