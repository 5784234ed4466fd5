package com.dc.bicenter.frontend.web.html;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Html 元素。本类为网页文件内所有元素的基类。
 * 除本文中已经定义的HTML标签以外，其它的标签可以用本类来定义。
 */
public abstract class HtmlElement implements Serializable
{
	private static final long serialVersionUID = 2190898166047855393L;

	/**
	 * 元素包含的内容。
	 */
	protected List<HtmlElement> elements = new LinkedList<HtmlElement>();

	/**
	 * 元素所有的属性设置组（元素，设置值）。
	 */
	protected Map<String, String> attres = new LinkedHashMap<String, String>();

	/**
	 * 标签名称。
	 */
	protected String tagName;

	/**
	 * 增加元素成分。
	 * 
	 * @param elem ：元素。
	 */
	public void addHtmlElement(HtmlElement elem)
	{
		elements.add(elem);
	}

	/**
	 * 插入元素成分。
	 * 
	 * @param index :插入位置索引。
	 * @param elem ：元素。
	 */
	public void insertHtmlElement(int index, HtmlElement elem)
	{
		elements.add(index, elem);
	}

	/**
	 * 删除元素的指定位置成分。
	 * 
	 * @param index ：删除元素的索引。
	 */
	public void removeHtmlElementAt(int index)
	{
		elements.remove(index);
	}

	/**
	 * 删除元素中指定的成分。
	 * 
	 * @param elem ：需要删除的成分。
	 */
	public void removeHtmlElement(HtmlElement elem)
	{
		elements.remove(elem);
	}

	/**
	 * 从一个标签元素复制内容。仅限于内容，不包含标签属性！
	 * 
	 * @param element :标签元素。
	 */
	public void copyHtmlElementsFrom(HtmlElement element)
	{
		elements.clear();
		elements.addAll(element.elements);
	}

	/**
	 * 返回本标签的名称。
	 * 
	 * @return :返回本标签的名称。
	 */
	public String getTagName()
	{
		return this.tagName;
	}

	/**
	 * 设置标签属性值。
	 * 
	 * @param key ：HTML标签属性名称。
	 * @param value ：HTML标签属性值。
	 */
	public void setAttribute(String key, String value)
	{
		attres.put(key, value);
	}

	/**
	 * 得到标签属性值。
	 * 
	 * @param key ：HTML标签属性名称。
	 * @return ：HTML标签属性值。
	 */
	public String getAttribute(String key)
	{
		return attres.get(key);
	}

	/**
	 * 删除标签属性。
	 * 
	 * @param key ：HTML标签属性名称。
	 */
	public void removeAttribute(String key)
	{
		if (attres.containsKey(key))
		{
			attres.remove(key);
		}
	}

	/**
	 * 得到元素所有的成分。
	 * 
	 * @return ：元素所有的成分。
	 */
	public HtmlElement[] getElements()
	{
		return elements.toArray(new HtmlElement[elements.size()]);
	}

	/**
	 * 按类别或者标签查询元素的成分，结果同 getElements(String[])。
	 * 
	 * @param tagName ：成分的类别或者标签。
	 * @return :名称为空时返回空数组，否则返回 getElements(String[]) 的结果。
	 */
	public HtmlElement[] getElements(String tagName)
	{
		if (tagName == null || "".equals(tagName.trim())) { return new HtmlElement[0]; }

		return getElements(new String[]
		{ tagName });
	}

	/**
	 * 按类别或者标签查询元素的成分。
	 * 
	 * @param tagNames ：成分的类别或者标签。
	 * @return ：参数为空时返回空数组，否则返回 null。
	 */
	public HtmlElement[] getElements(String[] tagNames)
	{
		if (tagNames == null || tagNames.length == 0) { return new HtmlElement[0]; }

		return null;
	}

	/**
	 * 文档内容转换成HTML源代码。
	 * 
	 * @return 本元素的HTML代码。
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("<%s ", tagName));
		for (String key: attres.keySet())
		{
			sb.append(String.format(" %s='%s' ", key, escapeAttribute(attres.get(key))));
		}
		sb.append(">\r\n");

		for (HtmlElement element: elements)
		{
			sb.append(element.toString());
		}

		sb.append(String.format("\r\n</%s>", tagName));

		return sb.toString();
	}

	private static String escapeAttribute(String value)
	{
		if (value == null) { return null; }
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
