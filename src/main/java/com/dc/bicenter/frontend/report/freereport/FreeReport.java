/*
 * A ReportBase subclass whose overrides return null or 0, and whose XML reading and writing do
 * nothing.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.report.FileType;
import com.dc.bicenter.frontend.report.ReportBase;

import java.util.List;

import nu.xom.Element;

public class FreeReport extends ReportBase {

	@Override
	public FileType getFileType() {
		return null;
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	/**
	 * This class never assigns it, so it stays null.
	 */
	List<ReportSection> sections;

	@Override
	public void readXml(Element e) {

	}

	@Override
	public Element toXml() {
		return null;
	}

}
