/*
 * Wraps another DataCell and adds the back color, fore color and marker copied from an
 * ExceptionDefine. Value, formatted value and context calls are all forwarded to the wrapped cell.
 * The wrapped cell may itself be an ExceptionDataCell, forming a chain that getMarkers walks and
 * that toXml and readXml store as nested elements.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.ExceptionDefine;
import com.dc.bicenter.util.ObjectBuilder;
import com.dc.bicenter.frontend.report.freereport.StringUtil;
import com.dc.bicenter.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Element;

/** 例外数据单元格。 */
public class ExceptionDataCell extends DataCell {
	/** @serial 序列标识 */
	private static final long serialVersionUID = 1L;

	/** 单元格对象。 */
  private DataCell cell;

	/** 背景色。 */
  private String backColor;

	/** 前景色。 */
  private String foreColor;

  /** 例外高亮标签。 */
	private String marker;

  /** 初始化{@link ExceptionDataCell}的新实例。 */
	public ExceptionDataCell() {}

  /**
   * 使用数据单元格和例外定义{@link #ExceptionDataCell(DataCell, ExceptionDefine)}的新实例。
   *
   * @param cell
   * @param exceptionDefine
   */
	public ExceptionDataCell(DataCell cell, ExceptionDefine exceptionDefine) {
    this.cell = cell;
    backColor = exceptionDefine.getBackColor();
    foreColor = exceptionDefine.getForColor();
    marker = exceptionDefine.getMarker();
  }

  /**
   * 获取高亮标签，含嵌套，即高亮高亮的情况。
   *
   * @return 高亮标签数组。
   */
	public String[] getMarkers() {
    // Collects markers from the outer cell first, then the inner ones, skipping blank markers and
    // keeping duplicates. For example, "A" wrapping "B" gives ["A","B"].
    List<String> markers = new ArrayList<String>();
    if (!StringUtil.isNullOrBlank(marker)) {
      markers.add(marker);
    }

    if (cell != null && cell instanceof ExceptionDataCell) {
      String[] subMarkers = ((ExceptionDataCell)cell).getMarkers();
      for (String item: subMarkers) {
        markers.add(item);
      }
    }
    return markers.toArray(new String[markers.size()]);
  }

  /**
   * 获取背景色
   * @return 背景色
   */
	public String getBackColor() {
    return backColor;
  }

  /**
   * 获取前景色
   * @return 前景色
   */
	public String getForColor() {
    return foreColor;
  }

  @Override
  public Object getValue() {
    // Each forwarding method needs cell to be set, which the no-argument constructor leaves to
    // readXml.
    return cell.getValue();
  }

  @Override
  public void setValue(Object value) {
    cell.setValue(value);
  }

  @Override
  public void setContext(IContext context) {
    cell.setContext(context);
  }

  @Override
  public String getFormatedValue() {
    return cell.getFormatedValue();
  }

  @Override
  public void setFormatedValue(String formatedValue) {
    cell.setFormatedValue(formatedValue);
  }

  @Override
  public Element toXml() {
    // The element is named after the runtime simple class name, which is the same name readXml
    // checks for.
    Element root = new Element(getClass().getSimpleName());
    XmlUtil.addAttr(root, "bColor", backColor);
    XmlUtil.addAttr(root, "fColor", foreColor);
    XmlUtil.addAttr(root, "marker", marker);

    if (cell != null) {
      // The wrapped cell is written as the only child element, so a chain of wrappers becomes
      // nested elements.
      root.appendChild(cell.toXml());
    }

    return root;
  }

  @Override
  public void readXml(Element xmlNode) {
    if (!xmlNode.getLocalName().equals(getClass().getSimpleName())) {
      throw new BicenterException("xmlNode is not ExceptionDataCell");
    }

    // A missing attribute is read back as null.
    backColor = XmlUtil.readAttr(xmlNode, "bColor", null);
    foreColor = XmlUtil.readAttr(xmlNode, "fColor", null);
    marker = XmlUtil.readAttr(xmlNode, "marker", null);

    if (xmlNode.getChildElements().size() > 0) {
      Element cellEl = xmlNode.getChildElements().get(0);
      // Only the first child element is read. Its name is resolved to a class in this package and
      // instantiated, so a wrapped cell must be a class of this package whose simple name matches
      // the element name.
      cell = (DataCell) ObjectBuilder.createObject(qualifyClassName(cellEl.getLocalName()));
      cell.readXml(cellEl);
    }
  }

  /**
   * 限定类名称。
   *
   * @param simleClassName
   * @return 返回类名称。
   */
  private String qualifyClassName(String simleClassName) {
    // For example, "ExceptionDataCell" becomes
    // com.dc.bicenter.frontend.report.result.ExceptionDataCell.
    return String.format("com.dc.bicenter.frontend.report.result.%s", simleClassName);
  }
}
