/*
 * Holds settings for the top-left corner block of a report table: the heights and widths of the
 * header areas, a layout style, the row and column numbering captions, a border flag and an
 * optional Header. A copy constructor duplicates it. It round-trips through a XOM element whose
 * attributes carry the scalar settings and whose optional child carries the Header.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.util.XmlUtil;

import java.io.Serializable;

import nu.xom.Attribute;
import nu.xom.Element;

/**
 * 报表左上角header
 */
public class TopLeftHeader implements Serializable {
    /**
     * readXml uses these same literals as defaults for missing attributes, so the two must be
     * changed together.
     */
    private String rowOrderCaption = "行号";
    private String colOrderCaption = "列号";
    private int colHeight;
    private int rowWidth;
    /**
     * byRow is also the default readXml applies when the style attribute is missing.
     */
    private TopLeftHeaderStyle style = TopLeftHeaderStyle.byRow;
    private Header header;
    private boolean hasBorder = true;

    public TopLeftHeader() {
    }

    /**
     * 复制构造函数
     *
     * @param src 源对象
     */
    public TopLeftHeader(TopLeftHeader src) {
        this.colHeight = src.colHeight;
        this.rowWidth = src.rowWidth;
        this.hasBorder = src.hasBorder;
        this.style = src.style;
        if (src.header != null) {
            // The Header is copied through its own copy constructor instead of being shared with
            // the source.
            this.header = new Header(src.header);
            this.rowOrderCaption = src.rowOrderCaption;
            this.colOrderCaption = src.colOrderCaption;
        }
    }

    public String getRowOrderCaption() {
        return rowOrderCaption;
    }

    public void setRowOrderCaption(String rowOrderCaption) {
        this.rowOrderCaption = rowOrderCaption;
    }

    public String getColOrderCaption() {
        return colOrderCaption;
    }

    public void setColOrderCaption(String colOrderCaption) {
        this.colOrderCaption = colOrderCaption;
    }

    public int getColHeight() {
        return colHeight;
    }

    public void setColHeight(int colHeight) {
        this.colHeight = colHeight;
    }

    public int getRowWidth() {
        return rowWidth;
    }

    public void setRowWidth(int rowWidth) {
        this.rowWidth = rowWidth;
    }

    public TopLeftHeaderStyle getStyle() {
        return style;
    }

    public void setStyle(TopLeftHeaderStyle style) {
        this.style = style;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public boolean isHasBorder() {
        return hasBorder;
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
    }

    /**
     * 序列化
     */
    public Element toXml() {
        Element xmlNode = new Element(this.getClass().getSimpleName());
        // The attribute names col and row map to colHeight and rowWidth.
        xmlNode.addAttribute(new Attribute("col", Integer.toString(colHeight)));
        xmlNode.addAttribute(new Attribute("row", Integer.toString(rowWidth)));
        // The style is stored by enum constant name. readXml reads it with valueOf, so renaming a
        // constant makes older XML throw IllegalArgumentException.
        xmlNode.addAttribute(new Attribute("style", getStyle().toString()));
        xmlNode.addAttribute(new Attribute("rowOrder", rowOrderCaption));
        xmlNode.addAttribute(new Attribute("colOrder", colOrderCaption));
        xmlNode.addAttribute(new Attribute("border", Boolean.toString(hasBorder)));
        if (this.header != null) {
            xmlNode.appendChild(this.header.toXml());
        }
        return xmlNode;
    }

    /**
     * 反序列化
     */
    public void readXml(Element xmlNode) {
        if (!xmlNode.getLocalName().equals(this.getClass().getSimpleName())) {
            throw new BicenterException("xmlNode is not headerCell");
        }
        // Missing numeric attributes fall back to 0, and non-numeric ones throw
        // NumberFormatException.
        this.colHeight = Integer.parseInt(XmlUtil.readAttr(xmlNode, "col", "0"));
        this.rowWidth = Integer.parseInt(XmlUtil.readAttr(xmlNode, "row", "0"));
        this.style = TopLeftHeaderStyle.valueOf(XmlUtil.readAttr(xmlNode, "style", TopLeftHeaderStyle.byRow.toString()));
        this.rowOrderCaption = XmlUtil.readAttr(xmlNode, "rowOrder", "行号");
        this.colOrderCaption = XmlUtil.readAttr(xmlNode, "colOrder", "列号");
        // parseBoolean treats any text other than "true", ignoring case, as false.
        this.hasBorder = Boolean.parseBoolean(XmlUtil.readAttr(xmlNode, "border", "true"));
        // Other child elements are ignored. When several Header children exist, the last one wins,
        // and when none exists the current header is kept.
        for (int i = 0; i < xmlNode.getChildElements().size(); i++) {
            Element child = xmlNode.getChildElements().get(i);
            if (child.getLocalName().equalsIgnoreCase(Header.class.getSimpleName())) {
                this.header = Header.fromXml(child);
            }
        }
    }

    public static TopLeftHeader fromXml(Element xmlItem) {
        TopLeftHeader cell = new TopLeftHeader();
        cell.readXml(xmlItem);
        return cell;
    }
}
