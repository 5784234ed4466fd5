/*
 * A tag-less HTML element whose output is its stored string exactly as given. The caller must
 * therefore pass finished HTML; the grid renderer escapes text before storing it.
 */
package com.dc.bicenter.frontend.web.html;

/**
 * 网页内容片段：不带标签，输出时原样输出其内容（调用者传入的是已完成的HTML代码）。
 */
public class HtmlContent extends HtmlElement {
	private static final long serialVersionUID = 1L;

	/**
	 * 内容（HTML代码），不为null。
	 */
	private String content = "";

	/**
	 * 设置内容。null 按空串处理。
	 * 
	 * @param content :HTML代码。
	 */
	public void setContent(String content) {
		this.content = content == null ? "" : content;
	}

	/**
	 * 得到内容。
	 * 
	 * @return :HTML代码，不为null。
	 */
	public String getContent() {
		return this.content;
	}

	/**
	 * 原样输出内容。
	 */
	@Override
	public String toString() {
		return this.content;
	}
}
