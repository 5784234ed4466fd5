package com.dc.bicenter.frontend.report.result;

import java.util.ArrayList;
import java.util.List;

/** 动态数据单元格容器。 */
public class DynaDataCellHolder extends DataCellHolder {
  /** @serial 序列标识 */
  private static final long serialVersionUID = 1L;

  /** 行。 */
  private List<List<DataCell>> rows = new ArrayList<List<DataCell>>();

  /**
   * 使用行列数初始化{@link #DynaDataCellHolder(int, int)}的新实例。
   *
   * @param colNum 列数。
   * @param rowNum 行数。
   */
  public DynaDataCellHolder(int colNum, int rowNum) {
    super(0, 0);
    setColNum(colNum);
    setRowNum(rowNum);
  }

  /**
   * 使用{@link DataCell}二维数组初始化 {@link #DynaDataCellHolder(List)} 的新实例。
   *
   * @param rows
   */
	public DynaDataCellHolder(List<List<DataCell>> rows) {
    super(0, 0);
    if (rows.size() > 0) {
      setColNum(rows.get(0).size());
      setRowNum(rows.size());
    }
    this.rows = rows;
  }

  /**
   * 移除指定索引的行数据。
   *
   * @param row
   */
  public void removeRow(int row) {
    this.rows.remove(row);
  }

  /**
   * 移除指定索引的列数据。
   *
   * @param col
   */
  public void removeCol(int col) {
    for (List<DataCell> rowCells : rows) {
      rowCells.remove(col);
    }
  }

  /**
   * 获取指定范围的行数据。
   * <p>
   * 该范围最大可取全部行数据，即{@link #getRowNum()}。
   * </p>
   *
   * @param startRowIndex
   * @param endRowIndex
   * @return 行数据列表。
   */
  public List<List<DataCell>> dumpRowsBefore(int startRowIndex, int endRowIndex) {
    return new ArrayList<List<DataCell>>(rows.subList(startRowIndex, endRowIndex));
  }

  @Override
  public int getColNum() {
    if (rows.size() <= 0)
      return 0;

    return rows.get(0).size();
  }

  @Override
  public int getRowNum() {
    return rows.size();
  }

  @Override
  public DataCell getCell(int col, int row) {
    return rows.get(row).get(col);
  }

  @Override
  public void setCell(int col, int row, DataCell cell) {
    while (row >= rows.size()) {
      rows.add(new ArrayList<DataCell>());
    }

    List<DataCell> rowData = rows.get(row);
    while (col >= rowData.size()) {
      rowData.add(null);
    }
    rowData.remove(col);
    rowData.add(col, cell);
  }

  @Override
  public DataCell[] getCellRow(int row) {
    return rows.get(row).toArray(new DataCell[rows.get(row).size()]);
  }

  /**
   * 插入行数据。
   * <p>
   * 行数据会插入行{@code startRowIndex}之前。
   * </p>
   *
   * @param startRowIndex 开始行索引。
   * @param rowData 行数据。
   */
  public void insertDataRow(int startRowIndex, DataCell[] rowData) {
    List<DataCell> row = new ArrayList<DataCell>();
    for (DataCell cell : rowData) {
      row.add(cell);
    }

    rows.add(startRowIndex, row);
  }

  /**
   * 插入列数据。
   *
   * @param startColIndex 开始列索引。
   * @param colData 列数据。
   */
  public void insertDataCol(int startColIndex, DataCell[] colData) {
    for (int i = 0; i < getRowNum(); i++) {
      rows.get(i).add(startColIndex, colData[i]);
    }
  }

  /**
   * 增加行数据。
   *
   * @param rowData
   */
  public void addDataRow(DataCell[] rowData) {
    List<DataCell> row = new ArrayList<DataCell>();
    for (DataCell cell : rowData) {
      row.add(cell);
    }

    rows.add(row);
  }

  /**
   * 增加列数据。
   *
   * @param colData
   */
  public void addDataCol(DataCell[] colData) {
    for (int i = 0; i < getRowNum(); i++) {
      rows.get(i).add(colData[i]);
    }
  }
}
