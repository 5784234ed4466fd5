/*
 * Pairs a top-left header style with a list of caption strings for a special cell.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.report.result.TopLeftHeaderStyle;

import java.util.ArrayList;

/*
 * SpecialCellStyleDefine定义特殊单元格样式。
 */
public class SpecialCellStyleDefine {
	private TopLeftHeaderStyle style;
	private ArrayList<String> captions;

	public TopLeftHeaderStyle getStyle() {
		return style;
	}

	public void setStyle(TopLeftHeaderStyle style) {
		this.style = style;
	}

	public ArrayList<String> getCaptions() {
		return captions;
	}

	public void setCaptions(ArrayList<String> captions) {
		this.captions = captions;
	}

	/**
	 * Creates the list on the first call, so getCaptions returns null until a caption is added or
	 * a list is set.
	 */
	public void addCaption(String caption) {
		if (this.captions == null) {
			this.captions = new ArrayList<String>();
		}
		this.captions.add(caption);
	}
}
