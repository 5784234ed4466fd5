/*
 * A report data cell holding a raw value, a number format string, a cached display string, an
 * optional tag and lowercase-keyed string properties. Display text comes from formatValue, which
 * may first scale numbers through an INumberConverter and then applies the formatter that
 * FormaterFactory picks for the format. getLiteralValue turns that text back into a double or
 * string. toXml and readXml round-trip the value with a type tag, and the element is named after
 * the runtime class so that subclasses can be rebuilt.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.IPropertiesHolder;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.ParseException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.freereport.ExpressionString;
import com.dc.bicenter.util.NumberUtil;
import com.dc.bicenter.util.XmlUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.IllegalCharacterDataException;

/**
 * 数据单元格
 * 
 * 
 */
public class DataCell implements Serializable, IPropertiesHolder {

	private static final long serialVersionUID = 1L;
	/**
	 * Used whenever setFormat gets null or an empty string, and when the format attribute is
	 * missing in readXml.
	 */
	private final String DEFAULT_FORMAT = "#,##0.00";
	private Object tag;
	private String format = DEFAULT_FORMAT;
	protected Properties properties = new Properties();
	private Object value;
	private String formatedValue;
	protected INumberConverter numberConverter = null;

	public IDataFormater getFormater() {
		return FormaterFactory.getFormater(this.format);
	}

	public String getFormat() {
		return this.format;
	}

	public void setFormat(String format) {
		if (format == null || format.length() <= 0) {
			this.format = DEFAULT_FORMAT;
		} else {
			this.format = format;
		}
	}

	/**
	 * 获取属性。
	 * 
	 * @param key
	 * @return
	 */
	public String getProperty(String key) {
		// Keys are lowercased on both get and set, so a check for "noConvert" finds a property
		// stored as "NOCONVERT".
		key = key.toLowerCase();
		if (properties.containsKey(key)) {
			return properties.getProperty(key);
		}
		return null;
	}

	/**
	 * 设置属性
	 * 
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, String value) {
		properties.setProperty(key.toLowerCase(), value);
	}

	protected String formatedValue() {
		return this.formatedValue;
	}

	public void setNumberConverter(INumberConverter numberConverter) {
		this.numberConverter = numberConverter;
	}

	public DataCell() {

	}

	public DataCell(DataCell source) {
		this.format = source.format;
		this.formatedValue = source.formatedValue;

		// Expression values and ExpressionString properties are cloned so that the copy can be
		// changed on its own. Other values, the converter and the map values inside a Map tag stay
		// shared with the source.
		if (source.value instanceof Expression) {
			this.value = ((Expression) source.value).clone();
		} else {
			this.value = source.value;
		}

		if (source.tag instanceof Map) {
			this.tag = new HashMap<>();
			Map<?, ?> map = (Map<?, ?>) source.tag;
			// The Map tag is copied into a new HashMap, and its keys are treated as strings.
			for (String key : (Set<String>) map.keySet()) {
				((HashMap<String, Object>) this.tag).put(key,
						map.get(key));
			}
		} else {
			this.tag = source.tag;
		}

		this.numberConverter = source.numberConverter;
		for (Object key : source.properties.keySet()) {
			Object value = source.properties.get(key);
			if (value instanceof ExpressionString) {
				this.properties.put(key, ((ExpressionString) value).clone());
			} else {
				this.properties.put(key, value);
			}
		}
	}

	@Override
	public DataCell clone() {
		return new DataCell(this);
	}

	public Object getTag() {
		return this.tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getValue() {
		return this.value;
	}

	public Object getLiteralValue() {
		return this.getLiteralValue(this.getValue());
	}

	protected Object getLiteralValue(Object value) {
		try {
			// Infinite and NaN values give an empty string, and any exception along the way gives
			// Double.NaN.
			if (NumberUtil.isInfinite(value) || NumberUtil.isNaN(value)) {
				return "";
			}
			if (value == null || !(value instanceof Number)) {
				String str = this.formatValue(value);
				// Non-numeric text ending in a percent sign becomes a fraction, so "12.5%" returns
				// 0.125.
				if (str.endsWith("%")) {
					String tmp = str.substring(0, str.length() - 1);
					if (NumberUtil.isNumber(tmp)) {
						return NumberUtil.parseNumber(tmp) / 100.0;
					}
				}
				return str;
			}
			// Numbers are formatted and then parsed back, so the result carries the format's
			// rounding and any converter scaling rather than the raw value.
			return getFormater()
					.parseNumber(this.formatValue(value))
					.doubleValue();
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	public FormatInfo getFormatInfo() {
		return this.getFormater().getFormatInfo(
				this.value);
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public IContext getContext() {
		return null;
	}

	public void setContext(IContext context) {

	}

	public String getFormatedValue() {
		// A display string set by setFormatedValue takes precedence over formatting the value.
		if (this.formatedValue != null) {
			return this.formatedValue;
		}
		return this.formatValue(this.getValue());
	}

	protected String formatValue(Object value) {
		if (value == null) {
			return "";
		}

		Object value2 = this.convertValue(value);

		return this.getFormater().format(
				value2, this.numberConverter);
	}

	protected Object convertValue(Object value) {
		// Conversion needs a converter, this cell's own value to pass canConvert(), and the
		// argument to pass canConvert(value).
		if (this.numberConverter != null && this.canConvert()) {
			if (this.canConvert(value)) {
				return this.numberConverter.convert(
						NumberUtil.parseBigDecimal(value));
			} else {
				return value;
			}
		} else {
			return value;
		}
	}

	public boolean isText(Object value) {
		return this.getFormater().isText(value);
	}

	public boolean canConvert() {
		if (this.value == null) {
			return false;
		}
		if (!NumberUtil.isNumber(this.value)) {
			return false;
		}

		if (NumberUtil.isInfinite(this.value) || NumberUtil.isNaN(this.value)) {
			return false;
		}

		if (this.getProperty("noConvert") != null) {
			return false;
		}

		// Unlike canConvert(Object), this version also refuses text formats and any format string
		// containing "%", so percentages are never scaled.
		return !this.getFormater().isText(
				this.value)
				&& this.getFormater().getFormatInfo(this.value)
						.getFormatString().indexOf("%") < 0;
	}

	protected boolean canConvert(Object value) {
		if (value == null) {
			return false;
		}
		if (!NumberUtil.isNumber(value)) {
			return false;
		}

		if (NumberUtil.isInfinite(value) || NumberUtil.isNaN(value)) {
			return false;
		}

		if (this.getProperty("noConvert") != null) {
			return false;
		}
		return true;
	}

	@SuppressWarnings("unused")
	private String stripZeroFraction(String value) {
		if (value.indexOf(".") < 0) {
			return value;
		}

		String[] array = value.split("\\.");
		boolean allZero = true;

		for (int i = 0; i < array[1].length(); i++) {
			String chr = array[1].substring(i, i + 1);
			if (!chr.equals("0")) {
				allZero = false;
				break;
			}
		}
		if (allZero) {
			return array[0];
		}

		return value;
	}

	public void setFormatedValue(String value) {
		this.formatedValue = value;
	}

	// -----------------序列化相关代码-----------------------------------
	/**
	 * DataCell对象序列化为Xml结点。
	 * 
	 * @return
	 */
	public Element toXml() {
		// The element takes the runtime class's simple name, which DataCellHolder.readXml later
		// turns back into a class name.
		Element element = new Element(this.getClass()
				.getSimpleName());
		String valType = this.valueType();
		element.addAttribute(new Attribute("valType", valType));

		if (this.value != null) {
			try {
				// Dates are stored as epoch milliseconds, and readValue rebuilds them with
				// setTime.
				if (valType.equalsIgnoreCase("date")) {
					element.addAttribute(new Attribute("val", Long
							.toString(((Date) this.value).getTime())));
				} else {
					element.addAttribute(new Attribute("val", this.value
							.toString()));
				}
			} catch (IllegalCharacterDataException e) {
				// When the text holds characters that XML does not allow, they are stripped and
				// the attribute is added again.
				element.addAttribute(new Attribute("val", XmlUtil
						.eliminateIlligleChar(this.value.toString())));
			}
		}
		element.addAttribute(new Attribute("format", this.format));
		if (this.properties.size() > 0) {
			element.appendChild(PropertiesUtil
					.toXml(this.properties));
		}

		return element;
	}

	/**
	 * 从Xml结点中读取DataCell数据。
	 * 
	 * @param element
	 */
	public void readXml(Element element) {
		// The element name must match this object's class exactly, so a subclass only reads
		// elements written by that same subclass.
		if (!element.getLocalName().equals(
				this.getClass().getSimpleName())) {
			throw new BicenterException("xmlNode is not DataCell");
		}
		this.format = XmlUtil.readAttr(element, "format", DEFAULT_FORMAT);
		this.value = this.readValue(element);

		// Properties from the XML are added to the existing ones, which are not cleared first.
		Elements elements = element.getChildElements();
		for (int i = 0; i < elements.size(); i++) {
			Element child = elements.get(i);
			if (child
					.getLocalName().equalsIgnoreCase(
							PropertiesUtil.getXmlNodeName())) {
				PropertiesUtil.fromXml(
						child, this.properties);
			}
		}
	}

	protected Object readValue(Element element) {
		Object value = null;
		String valType = XmlUtil.readAttr(element, "valType", null);
		String val = XmlUtil.readAttr(element, "val", null);

		// valType names are compared without case, so the "date" written by getValueType matches
		// "Date" here.
		if (valType.equalsIgnoreCase("double")) {
			value = Double.parseDouble(val);
		} else if (valType.equalsIgnoreCase("float")) {
			value = Float.parseFloat(val);
		} else if (valType.equalsIgnoreCase("int")) {
			value = Integer.parseInt(val);
		} else if (valType.equalsIgnoreCase("long")) {
			value = Long.parseLong(val);
		} else if (valType.equalsIgnoreCase("str")) {
			value = val;
		} else if (valType.equalsIgnoreCase("BigInteger")) {
			value = new BigInteger(val);
		} else if (valType.equalsIgnoreCase("BigDecimal")) {
			value = new BigDecimal(val);
		} else if (valType.equalsIgnoreCase("Date")) {
			value = new Date();
			((Date) value).setTime(Long.parseLong(val));
		} else if (valType.equalsIgnoreCase("boolean")) {
			value = Boolean.parseBoolean(val);
		} else if (valType.equalsIgnoreCase("null")) {
			value = null;
		} else if (valType.equalsIgnoreCase("expression")) {
			// If parsing fails, the stack trace is printed and the value stays null.
			try {
				value = Expression.parse(val);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			throw new BicenterException("数据单元格序列化时出现未知数据类型!");
		}
		return value;
	}

	/**
	 * 确定值类型, int, float, double, BigInteger, BigDecimal, str
	 * 
	 * @return
	 */
	protected String getValueType(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Double) {
			return "double";
		} else if (value instanceof Float) {
			return "float";
		} else if (value instanceof Integer || value instanceof Short) {
			return "int";
		} else if (value instanceof Long) {
			return "long";
		} else if (value instanceof BigInteger) {
			return "BigInteger";
		} else if (value instanceof BigDecimal) {
			return "BigDecimal";
		} else if (value instanceof String) {
			return "str";
		} else if (value instanceof Date) {
			return "date";
		} else if (value instanceof Boolean) {
			return "boolean";
		} else if (value instanceof Expression) {
			return "expression";
		} else {
			// A value of any type not listed above, such as a Character, cannot be serialised.
			throw new BicenterException("数据单元格序列化时出现未知数据类型!");
		}
	}

	/**
	 * 确定值类型, int, float, double, BigInteger, BigDecimal,str
	 * 
	 * @return
	 */
	private String valueType() {
		return this.getValueType(this.value);
	}

}
