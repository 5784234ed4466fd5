/*
 * Serializable holder for one print attribute, a font kept as a plain string.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.io.Serializable;

public class PrintAttributeDefine implements Serializable {
	private static final long serialVersionUID = 1L;

	private String font;

	public String getFont() {
		return font;
	}

	public void setFont(String value) {
		this.font = value;
	}

}
