/*
 * A fixed grid of DataCell objects indexed as [row][col], with XML serialisation. Adjacent cells
 * in a row that are the same object are written once with a "rowspan" count followed by plain
 * copies, and readXml uses that count to give those grid slots one shared instance again. fromXml
 * builds an empty holder and fills it through readXml.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.util.ObjectBuilder;
import com.dc.bicenter.frontend.report.freereport.StringUtil;
import com.dc.bicenter.util.XmlUtil;

import java.io.Serializable;
import java.util.ArrayList;

import nu.xom.Attribute;
import nu.xom.Element;

public class DataCellHolder implements Serializable {

	private static final long serialVersionUID = 1L;
	private DataCell[][] cells;
	private int colNum;
	private int rowNum;

	private DataCellHolder() {

	}

	public DataCellHolder(int colNum, int rowNum) {
		// The constructor takes the column count first, but the array is sized rows first.
		this.cells = new DataCell[rowNum][colNum];
		this.colNum = colNum;
		this.rowNum = rowNum;
	}

	public int getColNum() {
		return this.colNum;
	}

	protected void setColNum(int colNum) {
		this.colNum = colNum;
	}

	public int getRowNum() {
		return this.rowNum;
	}

	protected void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public void setCell(int col, int row, DataCell cell) {
		this.cells[row][col] = cell;
	}

	public DataCell getCell(int col, int row) {
		return this.cells[row][col];
	}

	public DataCell[] getCellCol(int colIndex) {
		ArrayList<DataCell> list = new ArrayList<>();

		for (int i = 0; i < this.rowNum; i++) {
			list.add(this.getCell(colIndex, i));
		}

		return list.toArray(new DataCell[this.rowNum]);
	}

	/**
	 * Returns the internal row array itself, so writing to it changes the grid. getCellCol instead
	 * builds a new array.
	 */
	public DataCell[] getCellRow(int rowIndex) {
		return this.cells[rowIndex];
	}

	// ----------------序列化相关代码------------------------------------------

	/**
	 * 数据单元格的序列化。
	 * 
	 * @return
	 */
	public Element toXml() {
		Element element = new Element("dataCells");

		element.addAttribute(new Attribute("colNum", Integer.toString(this
				.getColNum())));
		element.addAttribute(new Attribute("rowNum", Integer.toString(this
				.getRowNum())));
		for (int row = 0; row < this.getRowNum(); row++) {
			int col = 0;
			while (col < this.getColNum()) {
				int rowSpan = 1;
				// Counts how many following cells in the same row are the identical instance, for
				// example [a, a, b] gives a span of 2 for a. Despite its name, the span runs
				// across columns.
				for (int i = col + 1; i < this.getColNum()
						&& this.getCell(col, row) == this.getCell(i, row); i++) {
					rowSpan++;
				}
				// 序列化当前数据单元格
				Element e = this.getCell(col, row).toXml();
				if (rowSpan > 1) {
					e.addAttribute(new Attribute("rowspan", Integer
							.toString(rowSpan)));
				}

				element.appendChild(e);
				// Copies are still written for each spanned slot, so the child count always equals
				// rowNum*colNum and readXml can map child index i to slot i.
				for (int i = 1; i < rowSpan; i++) {
					Element sub = this.getCell(col, row).toXml();
					element.appendChild(sub);
				}

				col += rowSpan - 1;
				col++;
			}
		}

		return element;

	}

	public void readXml(Element element) {
		if (!element.getLocalName().equals("dataCells")) {
			throw new BicenterException("xmlNode is not dataCells");
		} else {

			this.rowNum = Integer.parseInt(XmlUtil
					.readAttr(element, "rowNum", null));
			this.colNum = Integer.parseInt(XmlUtil
					.readAttr(element, "colNum", null));
			// The grid is rebuilt from the stored dimensions, and each child is then placed in
			// row-major order at (i / colNum, i % colNum).
			this.cells = new DataCell[this.rowNum][this.colNum];

			for (int i = 0; i < element.getChildElements().size(); i++) {
				Element child = element.getChildElements().get(i);
				// The element name is qualified into this package and instantiated, so every
				// DataCell subclass being read must live in this package.
				DataCell dataCell = (DataCell) ObjectBuilder
						.createObject(qualifyClassName(child.getLocalName()));
				dataCell.readXml(child);

				this.cells[i / this.colNum][i % this.colNum] = dataCell;

				String rowSpanStr = XmlUtil.readAttr(child, "rowspan", "");
				if (!StringUtil.isNullOrBlank(rowSpanStr)) {
					int rowspan = Integer.parseInt(rowSpanStr);
					// The spanned slots share the single instance just read, and the copies that
					// follow in the XML are skipped. With a span of 2 at i=0, slots 0 and 1 both
					// get the cell, i becomes 1, and the loop goes on at child 2.
					for (int j = 0; j < rowspan - 1; j++) {
						int k = i + j + 1;
						this.cells[k / this.colNum][k
								% this.colNum] = dataCell;
					}
					i += rowspan - 1;
				}
			}
		}
	}

	public static DataCellHolder fromXml(Element element) {
		DataCellHolder holder = new DataCellHolder();
		holder.readXml(element);
		return holder;
	}

	/**
	 * Builds the fully qualified class name in this package from an XML element's simple name.
	 */
	private String qualifyClassName(String simpleName) {
		return String.format(
				"com.dc.bicenter.frontend.report.result.%s",
				simpleName);
	}
}
