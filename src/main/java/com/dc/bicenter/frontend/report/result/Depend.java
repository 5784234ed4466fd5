/*
 * Describes one dependency of a data cell on a parameter attribute, located in the row header, the
 * column header or the data area. getUniqueName writes it as "{1R2!attr}", "{1C2!attr}" or
 * "{B3!attr}", and parse reads those same forms back into the area, distance, depth, cell name and
 * attribute fields.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.core.BicenterException;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据单元格的依赖
 * 
 * [1].每一项依赖;<br/>
 * [2].依赖包括依赖区域的表头和位置;<br/>
 * [3].根据行维度所在表头行，得到依赖参数集合；<br/>
 * [4].根据列维度所在列表头，得到依赖参数集合；<br/>
 * [5].数据区域，得到依赖参数集合.
 *
 */
public class Depend implements Serializable {

	private static final long serialVersionUID = 1L;
	// depend valueType
	public static final String StringType = "string";
	public static final String NumberType = "number";

	// 行/列表头依赖的名称格式，如 "{1R2!yAttr}"
	private static final String rowHeaderPattern = "\\{\\d+[RrCc]\\d+!.+\\}";
	// 数据区域依赖的名称格式
	private static final String dataPattern = "\\{[A-Za-z]+\\d+!.+\\}";

	// 依赖参数所在区域
	private DependArea area;
	// 仅当依赖参数在表头时用。
	private int rowDistance;
	/**
	 * Used with rowDistance only for header areas. For the data area, cellUniqueName is used
	 * instead.
	 */
	private int depth;
	private String cellUniqueName;

	private String attrName;
	private String dataType;

	public Depend() {

	}

	/**
	 * Copies every field. Each one is a primitive, a String or an enum constant.
	 */
	public Depend(Depend source) {
		this.area = source.area;
		this.rowDistance = source.rowDistance;
		this.depth = source.depth;
		this.cellUniqueName = source.cellUniqueName;
		this.attrName = source.attrName;
		this.dataType = source.dataType;
	}

	public DependArea getArea() {
		return area;
	}

	public void setArea(DependArea area) {
		this.area = area;
	}

	public int getRowDistance() {
		return rowDistance;
	}

	public void setRowDistance(int rowDistance) {
		this.rowDistance = rowDistance;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getCellUniqueName() {
		return cellUniqueName;
	}

	public void setCellUniqueName(String cellUniqueName) {
		this.cellUniqueName = cellUniqueName;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * 返回Depend的唯一名称，如"{1R2!yAttr}"，
	 * 
	 * @return
	 */
	public String getUniqueName() {
		// Row and column header names differ only in the R or C separator, for example rowDistance
		// 1, depth 2, attrName "x" in the column header gives "{1C2!x}".
		switch (this.area) {
		case rowHeader: {
			return String.format("{%sR%s!%s}",
					this.rowDistance, this.depth, this.attrName);
		}
		case colHeader: {
			return String.format("{%sC%s!%s}",
					this.rowDistance, this.depth, this.attrName);
		}
		case data:
			return String.format("{%s!%s}", this.cellUniqueName,
					this.attrName);
		default:
			throw new BicenterException("not support dependArea!");
		}
	}

	/**
	 * 解析参数UniqueName，根据UniqueName取得的Depend区域。
	 * 
	 * @param uniqueName
	 *            :依赖区域的UniqueName : "{1R2!yAttr}"
	 */
	public void parse(String uniqueName) {
		// The whole name is uppercased first, so attrName and cellUniqueName come back uppercase.
		// "{1R2!yAttr}" gives rowHeader, rowDistance 1, depth 2, attrName "YATTR".
		uniqueName = uniqueName.toUpperCase();

		if (uniqueName.matches(rowHeaderPattern)) {
			String[] array = trimBraces(uniqueName)
					.split("!");
			this.attrName = array[1];
			uniqueName = array[0];

			// The header pattern guarantees that the first R or C found lies between the two
			// numbers.
			Pattern pat = Pattern.compile("[RC]");
			Matcher mat = pat.matcher(uniqueName);
			mat.find();
			String RCString = mat.group();
			if (RCString.equals("R")) {
				this.area = DependArea.rowHeader;
			} else {
				this.area = DependArea.colHeader;
			}

			// Splitting "1R2" on "R" gives ["1", "2"], which become rowDistance and depth.
			array = uniqueName.split(RCString);
			this.rowDistance = Integer.parseInt(array[0]);
			this.depth = Integer.parseInt(array[1]);
			return;
		}

		if (uniqueName.matches(dataPattern)) {
			String[] array = trimBraces(uniqueName)
					.split("!");
			this.attrName = array[1];
			String cellName = array[0];

			this.area = DependArea.data;
			// Only the cell name, such as "B3", is kept for the data area, while rowDistance and
			// depth keep their old values.
			this.cellUniqueName = cellName;
			return;
		}
		throw new BicenterException(
				"can't parse the dependarea name!");
	}

	/**
	 * Drops the first and last characters, meaning the braces, after trimming whitespace.
	 */
	private String trimBraces(String str) {
		str = str.trim();
		return str.substring(1, str.length() - 1);
	}

	/**
	 * 标识依赖参数的范围: 依赖参数在行表头，在列表头或在数据区域上。
	 *
	 */
	public enum DependArea {
		rowHeader, colHeader, data
	}
}
