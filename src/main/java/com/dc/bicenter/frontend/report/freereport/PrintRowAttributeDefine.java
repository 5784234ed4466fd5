/*
 * Row-level print attribute that adds position, height and span to the inherited font, all held as
 * unparsed strings; nothing is checked or converted here.
 */
package com.dc.bicenter.frontend.report.freereport;

public class PrintRowAttributeDefine extends PrintAttributeDefine {
	private static final long serialVersionUID = 1L;

	private String pos;
	private String height;
	private String span;

	public String getPos() {
		return pos;
	}

	public void setPos(String value) {
		this.pos = value;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String value) {
		this.height = value;
	}

	public String getSpan() {
		return span;
	}

	public void setSpan(String value) {
		this.span = value;
	}

}
