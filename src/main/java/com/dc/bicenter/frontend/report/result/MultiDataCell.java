/*
 * Holds several values in one data cell and combines them into one display string. With a pattern
 * the values fill java.text.MessageFormat placeholders, and calculation-style patterns get
 * converted rather than display-formatted values. Without a pattern the formatted values are
 * joined with commas. setValue wraps a single non-list value with pattern "{0}", and the column
 * and row spans plus each value travel through toXml/readXml as attributes and val elements.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.frontend.report.freereport.CellValueDefine;
import com.dc.bicenter.util.NumberUtil;
import com.dc.bicenter.frontend.report.freereport.StringUtil;
import com.dc.bicenter.util.XmlUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.IllegalCharacterDataException;

/**
 * 多值数据单元格，按pattern组合各值的显示
 * 
 */
public class MultiDataCell extends DataCell {
	private static final long serialVersionUID = 1L;
	/**
	 * Raw list that may hold Expression objects; it stays null after the no-argument and span
	 * constructors until setValue or readXml fills it.
	 */
	private List values;

	private String pattern;// 输入格式，支持表达式，需要判断是否为表达式

	private int layoutColCount = 1; // 横向合并单元格个数

	private int layoutRowCount = 1;// 竖向合并单元格个数

	public MultiDataCell() {
		super();
	}

	/**
	 * 带参数构造函数
	 * 
	 * @param colCount
	 *            列跨度
	 * @param rowCount
	 *            行跨度
	 * @param pattern
	 *            输入格式
	 */
	public MultiDataCell(int colCount, int rowCount, String pattern) {
		super();
		this.layoutColCount = colCount;
		this.layoutRowCount = rowCount;
		this.pattern = pattern;
	}

	@SuppressWarnings("unchecked")
	public MultiDataCell(MultiDataCell cell) {
		super(cell);
		// Expressions are cloned so the copy evaluates independently; all other values are shared
		// by reference.
		this.values = new ArrayList(cell.values.size());
		for (Object o : cell.values) {
			if (o instanceof Expression)
				this.values.add(((Expression) o).clone());
			else
				this.values.add(o);
		}
		layoutColCount = cell.layoutColCount;
		layoutRowCount = cell.layoutRowCount;
		pattern = cell.pattern;
	}

	@Override
	public DataCell clone() {
		return new MultiDataCell(this);
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public int getLayoutColCount() {
		return layoutColCount;
	}

	public void setLayoutColCount(int layoutColCount) {
		this.layoutColCount = layoutColCount;
	}

	public int getLayoutRowCount() {
		return layoutRowCount;
	}

	public void setLayoutRowCount(int layoutRowCount) {
		this.layoutRowCount = layoutRowCount;
	}

	@Override
	public Object getValue() {
		return values;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setValue(Object valueList) {
		if (!(valueList instanceof List)) {
			if (values == null)
				values = new ArrayList();
			values.clear();
			values.add(valueList);
			this.pattern = "{0}";
		} else {
			values = (List) valueList;
		}
	}

	/**
	 * Conversion is refused for a noConvert property, a text format or a percent format, and
	 * otherwise allowed once any value counts as a number.
	 */
	@Override
	public boolean canConvert() {
		if (this.getProperty("noConvert") != null)
			return false;
		if (this.getFormater().isText(""))
			return false;
		if (this.getFormater().getFormatInfo(Integer.MAX_VALUE).getFormatString().indexOf("%") >= 0) // 当格式中存在百分号时，不对其进行格式转换
			return false;
		for (Object o : values) {
			if (NumberUtil.isNumber(o))
				return true;
		}
		return false;
	}

	@Override
	public String getFormatedValue() {
		// A non-null result from formatedValue() takes priority over any pattern.
		if (formatedValue() != null)
			return formatedValue();

		// 根据参数pattern及表达式生成显示值
		if (!StringUtil.isNullOrBlank(pattern)) {
			// Patterns shaped like text, an exclamation mark and a parenthesised name=value list
			// (full-width forms accepted), or that CellValueDefine reports as calculations, get
			// convertValue text instead of display-formatted text.
			if (pattern.trim().matches("[^{]+[!！][(（]([,]?[^+-/*()（）,]+=[^+-/*()（）,]+)+[)）][^}]+")
					|| CellValueDefine.isCalcExpression(pattern)) {
				Object[] params = new Object[values.size()];
				int i = 0;
				for (Object o : values) {
					String temp = convertValue(o).toString();
					params[i++] = temp;
				}
				// MessageFormat fills {n} from params[n], e.g. "{0}-{1}" with "1.00" and "2.00"
				// gives "1.00-2.00"; single quotes in the pattern act as MessageFormat quoting.
				return MessageFormat.format(pattern, params);
			} else
				return MessageFormat.format(pattern, (Object[]) this.getFormatedValues());
		} else {
			// Without a pattern the formatted values are comma-joined, e.g. "1.00,2.00".
			StringBuilder retVal = new StringBuilder();
			for (String v : this.getFormatedValues()) {
				if (retVal.length() > 0)
					retVal.append(",");
				retVal.append(v);
			}
			return retVal.toString();
		}

	}

	/**
	 * One entry per value in list order, each passed through formatValue.
	 */
	public String[] getFormatedValues() {
		String[] formatted = new String[values.size()];
		int idx = 0;
		for (Object value : values) {
			formatted[idx++] = this.formatValue(value);
		}
		return formatted;
	}

	@Override
	public FormatInfo getFormatInfo() {
		return this.getFormater().getFormatInfo(getLiteralValue());
	}

	/**
	 * With pattern "{0}" the first value alone is handed to the superclass; with another pattern
	 * null, infinite and NaN values fill their slot with an empty string, so "{0}/{1}" with a NaN
	 * second value leaves the text after the slash empty.
	 */
	@Override
	public Object getLiteralValue() {
		if ("{0}".equals(pattern))
			return super.getLiteralValue(values.get(0));

		if (!StringUtil.isNullOrBlank(pattern)) {
			// 空值、无穷大或NaN的值输出为空串
			Object[] params = new Object[values.size()];
			int i = 0;
			for (Object o : values) {
				if (o == null || NumberUtil.isInfinite(o) || NumberUtil.isNaN(o)) {
					params[i++] = "";
					continue;
				} else {
					String temp = convertValue(o).toString();
					params[i++] = temp;
				}
			}

			return MessageFormat.format(pattern, params);
		} else {
			StringBuilder retVal = new StringBuilder();
			for (String v : this.getFormatedValues()) {
				if (retVal.length() > 0)
					retVal.append(",");
				retVal.append(v);
			}
			return retVal.toString();
		}
	}

	@Override
	public Element toXml() {
		// format, col and row are always written, pattern only when non-blank; each value becomes
		// a val element whose valType is recorded, dates are stored as epoch milliseconds, and a
		// null value gets no val attribute.
		Element rlt = new Element(this.getClass().getSimpleName());
		rlt.addAttribute(new Attribute("format", this.getFormat()));
		rlt.addAttribute(new Attribute("col", Integer.toString(this.layoutColCount)));// 添加layoutColCount
		rlt.addAttribute(new Attribute("row", Integer.toString(this.layoutRowCount)));// 添加layoutRowCount
		if (!StringUtil.isNullOrBlank(pattern))
			rlt.addAttribute(new Attribute("pattern", pattern));
		for (Object v : values) {
			Element valNode = new Element("val");
			valNode.addAttribute(new Attribute("valType", this.getValueType(v)));
			if (v != null) {
				// XOM rejects characters not allowed in XML with IllegalCharacterDataException;
				// the catch writes the text again with those characters removed.
				try {
					if (this.getValueType(v).equalsIgnoreCase("date")) // 时间类型字段格式化
						valNode.addAttribute(new Attribute("val", Long.toString(((Date) v).getTime())));
					else
						valNode.addAttribute(new Attribute("val", v.toString()));
				} catch (IllegalCharacterDataException e) {
					valNode.addAttribute(new Attribute("val", XmlUtil.eliminateIlligleChar(v.toString())));// Character
														// “（U+0001）”
														// is
														// not
														// valid.
				}
			}
			rlt.appendChild(valNode);
		}

		if (this.properties.size() > 0) {
			rlt.appendChild(PropertiesUtil.toXml(this.properties));
		}

		return rlt;
	}

	@Override
	public void readXml(Element xmlNode) {
		if (!xmlNode.getLocalName().equals(this.getClass().getSimpleName()))
			throw new BicenterException("xmlNode is not DataCell");

		// The list is reused and cleared, so earlier values never mix with the read ones.
		if (values == null)
			this.values = new ArrayList();
		else
			values.clear();

		// Missing span attributes read as 0 here, unlike the default span of 1 set on a new cell.
		this.layoutColCount = Integer.parseInt(XmlUtil.readAttr(xmlNode, "col", "0"));
		this.layoutRowCount = Integer.parseInt(XmlUtil.readAttr(xmlNode, "row", "0"));
		this.pattern = XmlUtil.readAttr(xmlNode, "pattern", null);
		// Falls back to the "#,##0.00" format when the attribute is missing.
		this.setFormat(XmlUtil.readAttr(xmlNode, "format", "#,##0.00")); //init set format

		Elements valueNodes = xmlNode.getChildElements();
		for (int i = 0; i < valueNodes.size(); i++) {
			Element node = valueNodes.get(i);
			// Only the properties node and val elements are read; other child elements are
			// ignored.
			if (node.getLocalName().equalsIgnoreCase(PropertiesUtil.getXmlNodeName())) {
				PropertiesUtil.fromXml(node, this.properties);
			} else if (node.getLocalName().equalsIgnoreCase("val")) {
				Object v = this.readValue(node);
				values.add(v);
			}
		}
	}
}
