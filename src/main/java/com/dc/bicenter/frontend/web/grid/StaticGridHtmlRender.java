/*
 * A non-interactive GridHtmlRender: no colIdx on headers and no text truncation.
 */
package com.dc.bicenter.frontend.web.grid;

/**
 * 结果集的静态HTML表格渲染器（不带行号、列号，列表头无交互属性），渲染结果为HTML字符串。
 */
public class StaticGridHtmlRender extends GridHtmlRender {

	public StaticGridHtmlRender() {
		super(false);
	}
}
