/*
 * A serial grid renderer fixed to non-interactive output.
 */
package com.dc.bicenter.frontend.web.grid;

/**
 * 静态表格渲染器（报表页面、打印、PDF的默认渲染器）：列表头不带交互属性，文本不截断。
 */
public class StaticSerialGridHtmlRender extends SerialGridHtmlRender {

	public StaticSerialGridHtmlRender() {
		super(false);
	}
}
