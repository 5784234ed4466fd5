/*
 * Renders the static serial grid for export to Excel, producing cells that hold only escaped text.
 * Numbers are marked for Excel to read as values, and every other cell is forced to text format.
 */
package com.dc.bicenter.frontend.web.grid;

import com.dc.bicenter.frontend.web.html.HtmlElement;

/**
 * 导出Excel（MHT/HTML格式）用的表格渲染器：单元格只含文本（无链接、金额表格、嵌套表格），
 * 数值单元格带 x:num 使Excel按数值读取，文本单元格按文本格式读取（保留前导零等）。
 */
public class ExcelSerialGridRender extends StaticSerialGridHtmlRender {

	@Override
	protected boolean isPlainContent() {
		// Turns off links, money grids and embedded tables in the base renderer's addDataContent.
		return true;
	}

	@Override
	protected void decorateDataCell(HtmlElement td, boolean numeric, String val) {
		// A numeric cell whose literal could not be parsed arrives with val "" and falls through
		// to text format.
		if (numeric && val.length() > 0) {
			td.setAttribute("x:num", val);
		} else {
			// The Java literal produces the text mso-number-format:\@; which Excel reads as a text
			// format.
			appendStyle(td, "mso-number-format:\\@;");
		}
	}
}
