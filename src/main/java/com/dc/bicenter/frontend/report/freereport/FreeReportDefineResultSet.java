/*
 * Holds the cell grid of a free-form report definition with its SQL definitions, border flag, row
 * and column fragment ranges and an optional expand definition for line breaks. The copy
 * constructor builds a per-context result. It clones the master's header and data cells and
 * evaluates their expressions against the global parameters stored in the context. The merge,
 * remove and dumpRowsBefore methods splice fragments in or cut rows out, working on a
 * DynaDataCellHolder. toXml and readXml add the border flag and break rows on top of the
 * superclass's XML.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.NotReadyException;
import com.dc.bicenter.expression.Variable;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.result.Coordinate;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.DataCellHolder;
import com.dc.bicenter.frontend.report.result.DynaDataCellHolder;
import com.dc.bicenter.frontend.report.result.MultiDataCell;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.frontend.report.result.TopLeftHeaderStyle;
import com.dc.bicenter.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nu.xom.Attribute;
import nu.xom.Element;

public class FreeReportDefineResultSet extends ReportResultSet {

	private static final long serialVersionUID = -8443682914882541949L;

	private TopLeftHeaderStyle topLeftStyle = TopLeftHeaderStyle.byRow;

	private SqlDefineManager sqlManager;

	private PrintAttributeManager printManager;

	/**
	 * Insertion-ordered set: getTopLeftSqlNames returns names in the order first added, with
	 * duplicates dropped.
	 */
	private HashSet<String> topLeftSqlNames = new LinkedHashSet<String>();

	private Range rowFragmentRange;

	private Range colFragmentRange;

	private ExpandDefine expandDef;

	private boolean hasBorder = true;

	private int topOffset;

	private int leftOffset;

	public FreeReportDefineResultSet() {

	}

	/**
	 * Copies layout settings from master and builds fresh header and data holders whose
	 * expressions are evaluated with this context's global parameters.
	 */
	public FreeReportDefineResultSet(FreeReportDefineResultSet master, IContext context) {
		globalParams(context);
		this.hasBorder = master.hasBorder;
		this.topOffset = master.topOffset;
		this.leftOffset = master.leftOffset;
		this.rowHeaderWidth = master.rowHeaderWidth;
		this.topLeftStyle = master.topLeftStyle;
		this.printManager = master.printManager;
		// The Range object is shared with master, and setFragmentRowIdxRange changes an existing
		// Range in place, so a later change on either side is seen by both.
		this.rowFragmentRange = master.rowFragmentRange;
		if (master.rowHeader != null) {

		}
		if (master.colHeader != null) {
			this.colHeader = copyCells(master.colHeader, context);
		}
		// sqlManager, expandDef, colFragmentRange and topLeftSqlNames are not carried over and
		// start null or empty on the copy.
		this.cells = copyCells(master.cells, context);

	}

	/**
	 * copy & evaluate data cells
	 */
	private DynaDataCellHolder copyCells(DataCellHolder holder, IContext context) {
		// Walks the holder row by row, cloning each cell and replacing Expression values with
		// their results; the returned holder has the same dimensions.
		List<List<DataCell>> ret = new ArrayList<>();
		for (int iRow = 0; iRow < holder.getRowNum(); ++iRow) {
			List<DataCell> row = new ArrayList<>();
			ret.add(row);
			for (int iCol = 0; iCol < holder.getColNum(); ++iCol) {
				DataCell value = holder.getCell(iCol, iRow);
				// reuse the copied left cell when the same cell spans into this column
				if (iCol > 0 && value == holder.getCell(iCol - 1, iRow)) {
					// Only a cell that is the same object as its left neighbour is shared; the
					// same cell met again in the row below is cloned again.
					row.add(row.get(row.size() - 1));
				} else {

					value = value.clone();

					if (value instanceof MultiDataCell) {
						List<Object> values = new ArrayList<>(); // keep newvalue in temporary variable
						for (Object subValue : (List<?>) value.getValue()) {
							if (subValue instanceof Expression) {
								// Each Expression is passed to the Expression constructor before
								// evaluation, and a new list replaces the clone's value rather
								// than the list it held being edited.
								Expression expr = new Expression((Expression) subValue);
								values.add(evaluateExpression(expr, context));
							} else {
								values.add(subValue);
							}
						}
						value.setValue(values);
					} else {
						if (value.getValue() instanceof Expression) {
							Expression expr = new Expression((Expression) value.getValue());
							value.setValue(evaluateExpression(expr, context));
						}
					}
					row.add(value);
				}
			}
		}
		return new DynaDataCellHolder(ret);
	}

	/**
	 * Fills every variable of type var from the global parameters by its parsed key. If any
	 * variable has another type, the expression is returned unevaluated; otherwise its value is
	 * returned. An expression with no variables is evaluated directly. NotReadyException becomes
	 * the string #Err(message).
	 */
	private static Object evaluateExpression(Expression expr, IContext context) {
		boolean isVar = true;
		for (Variable var : expr.getVariables()) {
			if (var.getType() == Variable.Type.var) {
				var.setValue(globalParams(context).get(Expression.parseVarKey(var.getKey())));
			} else {
				isVar = false;
			}
		}

		if (isVar) {
			try {
				return expr.getValue();
			} catch (NotReadyException e) {
				String ret = String.format("#Err(%s)", e.getMessage());
				e.printStackTrace();
				return ret;
			}
		} else
			return expr;
	}

	/**
	 * Reads the ParametersHolder stored under the context attribute globleParams; a null context
	 * gives null.
	 */
	private static ParametersHolder globalParams(IContext context) {
		if (context == null)
			return null;

		return (ParametersHolder) context.getAttribute("globleParams");
	}

	/**
	 * Used by dumpRowsBefore: takes the given header holder as is and sets no row header.
	 */
	public FreeReportDefineResultSet(DynaDataCellHolder cHeader, int rHeaderWidth, DynaDataCellHolder cells) {
		colHeader = cHeader;
		rowHeader = null;
		rowHeaderWidth = rHeaderWidth;
		this.cells = cells;
	}

	public boolean isHasBorder() {
		return hasBorder;
	}

	public void setHasBorder(boolean hasBorder) {
		this.hasBorder = hasBorder;
	}

	@Override
	public DataCell getDataCell(int row, int col) {
		return cells.getCell(row, col);
	}

	@Override
	public void setDataCell(int row, int col, DataCell cell) {
		cells.setCell(row, col, cell);
	}

	public ExpandDefine getExpandDef() {
		return expandDef;
	}

	public void setExpandDef(ExpandDefine expandDef) {
		this.expandDef = expandDef;
	}

	public Range getFragmentRowIdxRange() {
		return rowFragmentRange;
	}

	public Range getFragmentColIdxRange() {
		return colFragmentRange;
	}

	public void setSqlDefineManager(SqlDefineManager sqlManager) {
		this.sqlManager = sqlManager;
	}

	public List<SqlDefine> getPreSqlDefines(Map<String, String> params) {
		// Without a manager an empty list is returned.
		if (sqlManager == null) {
			return new LinkedList<SqlDefine>();
		}
		return sqlManager.getPreSqls(params);
	}

	public void addTopLeftSqlName(String sqlName) {
		topLeftSqlNames.add(sqlName);
	}

	public String[] getTopLeftSqlNames() {
		return topLeftSqlNames.toArray(new String[topLeftSqlNames.size()]);
	}

	/**
	 * Requires setSqlDefineManager to have been called, since sqlManager is used directly here and
	 * in getSqlDefine.
	 */
	public String[] getSqlDefineNames() {
		return sqlManager.getQuerySqlNames();
	}

	public SqlDefine getSqlDefine(String name, Map<String, String> params) {
		return sqlManager.getQuerySql(name, params);
	}

	/**
	 * Creates the Range on first use and afterwards overwrites its bounds in place.
	 */
	public void setFragmentRowIdxRange(int rowFragmentStartIndex, int rowFragmentEndIndex) {
		if (rowFragmentRange == null) {
			rowFragmentRange = new Range();
		}
		rowFragmentRange.min = rowFragmentStartIndex;
		rowFragmentRange.max = rowFragmentEndIndex;

	}

	public void setFragmentColIdxRange(int colFragmentStartIndex, int colFragmentEndIndex) {
		if (colFragmentRange == null) {
			colFragmentRange = new Range();
		}
		colFragmentRange.min = colFragmentStartIndex;
		colFragmentRange.max = colFragmentEndIndex;
	}

	public void mergeRowFragment(FreeReportDefineResultSet fragment, int insertAt) {
		// The merge and remove methods cast cells to DynaDataCellHolder and throw
		// ClassCastException for any other holder type.
		DynaDataCellHolder cellsRS = (DynaDataCellHolder) this.cells;
		// Rows are inserted last to first at the same index. If each insert pushes later rows
		// down, fragment rows A, B, C inserted at 5 end up as A, B, C at 5 to 7.
		for (int rowIndex = fragment.getCells().getRowNum() - 1; rowIndex >= 0; rowIndex--) {
			cellsRS.insertDataRow(insertAt, fragment.getCells().getCellRow(rowIndex));

		}
	}

	public void mergeRowFragment(FreeReportDefineResultSet fragment) {
		DynaDataCellHolder cellsRS = (DynaDataCellHolder) this.cells;
		for (int rowIndex = 0; rowIndex < fragment.getDataRowCount(); rowIndex++) {
			cellsRS.addDataRow(fragment.cells.getCellRow(rowIndex));
		}
	}

	public void mergeColFragment(FreeReportDefineResultSet fragment, int insertAt) {
		DynaDataCellHolder cellsRS = (DynaDataCellHolder) this.cells;
		// Same last-to-first order as the row insert, so the fragment's columns keep their order.
		for (int colIndex = fragment.getCells().getColNum() - 1; colIndex >= 0; colIndex--) {
			cellsRS.insertDataCol(insertAt, fragment.getCells().getCellCol(colIndex));

		}
	}

	public void mergeColFragment(FreeReportDefineResultSet fragment) {
		DynaDataCellHolder cellsRS = (DynaDataCellHolder) this.cells;
		// Appends the fragment's columns in order after the existing ones.
		for (int colIndex = 0; colIndex < fragment.getDataColCount(); colIndex++) {
			cellsRS.addDataCol(fragment.cells.getCellCol(colIndex));
		}
	}

	public void removeRow(int rowIndex) {
		((DynaDataCellHolder) this.cells).removeRow(rowIndex);
	}

	public void removeCol(int colIndex) {
		((DynaDataCellHolder) this.cells).removeCol(colIndex);
	}

	/**
	 * Splits at splitPos: the returned result set gets the rows before splitPos and this one keeps
	 * the rest. For example, 10 rows split at 4 leave rows 0-3 in the copy and rows 4-9 here. The
	 * copy must be taken first, because cells is replaced afterwards.
	 */
	public FreeReportDefineResultSet dumpRowsBefore(int splitPos) {
		FreeReportDefineResultSet copy = new FreeReportDefineResultSet((DynaDataCellHolder) colHeader, this.getRowHeaderWidth(),
				this.copyRowsBefore(splitPos));
		copy.setHasBorder(this.isHasBorder());
		// keep next page start

		this.cells = new DynaDataCellHolder(((DynaDataCellHolder) this.cells).dumpRowsBefore(splitPos, cells.getRowNum()));

		return copy;
	}

	public void trace() {
		for (int row = 0; row < this.getDataRowCount(); row++) {
			System.out.print(row + "\t");
			for (DataCell cell : this.getCells().getCellRow(row)) {
				System.out.print(cell.getFormatedValue() + "\t");
			}
			System.out.println();
		}

	}

	private DynaDataCellHolder copyRowsBefore(int splitPos) {
		List<List<DataCell>> copy = ((DynaDataCellHolder) cells).dumpRowsBefore(0, splitPos);
		return new DynaDataCellHolder(copy);
	}

	@Override
	public Element toXml() {
		Element root = super.toXml();
		if (expandDef != null && expandDef.isLineBreak()) {
			// breakStart and breakEnd are the Y of the expand definition's top-left and
			// bottom-right, written only when it is a line break.
			root.addAttribute(new Attribute("breakStart", (((Integer) expandDef.getTopLeft().getY()).toString())));
			root.addAttribute(new Attribute("breakEnd", Integer.toString((Integer) expandDef.getBottomRight().getY())));
		}
		root.addAttribute(new Attribute("hasBorder", Boolean.toString(hasBorder)));
		return root;
	}

	@Override
	public void readXml(Element root) {
		LoggerAgent.debug(FreeReportDefineResultSet.class, ".....reading" + root.getLocalName());
		try {
			hasBorder = Boolean.parseBoolean(XmlUtil.readAttr(root, "hasBorder", "true"));
		} catch (Exception e) {
			// keep the default when the hasBorder attribute cannot be read
		}
		// When breakStart is present, an ExpandDefine is built with coordinates (0, row, 0).
		// breakEnd must then be present too, since Integer.parseInt throws on null.
		String startRowStr = XmlUtil.readAttr(root, "breakStart", null);
		if (startRowStr != null) {
			expandDef = new ExpandDefine();
			expandDef.setTopLeft(new Coordinate<Integer>(0, Integer.parseInt(startRowStr), 0));
			String endRowStr = XmlUtil.readAttr(root, "breakEnd", null);
			expandDef.setBottomRight(new Coordinate<Integer>(0, Integer.parseInt(endRowStr), 0));
		}
		// This class's attributes are read before the superclass reads the rest of the element.
		super.readXml(root);
		LoggerAgent.debug(FreeReportDefineResultSet.class, ".....reading ++++" + root.getLocalName());
	}

}
