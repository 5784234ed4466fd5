/*
 * Holds a pivot-style report result as three DataCellHolder grids (column headers, row headers and
 * data cells) and gives size and cell access over them. Private helpers turn HeaderCell trees into
 * HTML table headers. fillRowHeaders and fillColHeaders walk a tree recursively, placing each node
 * in the row array and setting rowspan or colspan from its count of lowest cells.
 * createHeaderElement builds each element as either a plain caption or an expand/collapse icon
 * with a link. Every header element takes its id from the shared idCounter, and toXml and readXml
 * persist the grids and rowHeaderWidth as nested XOM elements.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.web.html.HtmlContent;
import com.dc.bicenter.frontend.web.html.HtmlElement;
import com.dc.bicenter.frontend.web.html.HtmlImg;
import com.dc.bicenter.frontend.web.html.HtmlLink;
import com.dc.bicenter.frontend.web.html.HtmlTableCell;
import com.dc.bicenter.frontend.web.html.HtmlTableHeader;
import com.dc.bicenter.frontend.web.html.HtmlTableRow;
import com.dc.bicenter.util.XmlUtil;

import java.io.Serializable;

import nu.xom.Element;

public class ReportResultSet implements Serializable {
    private static final long serialVersionUID = 1L;
    protected DataCellHolder colHeader;
    protected DataCellHolder rowHeader;
    protected DataCellHolder cells;
    protected int rowHeaderWidth;
    /**
     * Header ids are built from this prefix and the counter below. The counter goes up by one for
     * each header element created and is never reset here.
     */
    private final String idPrefix = "g";
    private int idCounter = 0;

    public DataCellHolder getColHeader() {
        return colHeader;
    }

    public DataCellHolder getRowHeader() {
        return rowHeader;
    }

    public DataCellHolder getCells() {
        return cells;
    }

    /**
     * 判断数据区域是否为空
     */
    public boolean isEmpty() {
        // A result counts as empty only when it has no data rows and either no column header or a
        // column header with no rows. For example, zero data rows with a two-row column header is
        // not empty.
        return !(this.cells.getRowNum() > 0 || (this.colHeader != null && this.colHeader.getRowNum() > 0));
    }

    public int getRowHeaderWidth() {
        return rowHeaderWidth;
    }

    public int getColHeaderHeight() {
        // A missing column header counts as zero header rows.
        return colHeader == null ? 0 : colHeader.getRowNum();
    }

    public int getDataRowCount() {
        return this.cells.getRowNum();
    }

    public int getDataColCount() {
        // Falls back to the column header's width when the data grid has no columns, so a result
        // with headers but no data still reports its column count.
        int wCount = this.cells.getColNum();
        if (wCount > 0) {
            return wCount;
        }
        return this.colHeader.getColNum();
    }

    public DataCell[] getDataRow(int rowIndex) {
        return this.cells.getCellRow(rowIndex);
    }

    public DataCell[] getDataCol(int colIndex) {
        return this.cells.getCellCol(colIndex);
    }

    /**
     * Arguments go column first, then row, in the same order as the holder's getCell.
     */
    public DataCell getDataCell(int colIndex, int rowIndex) {
        return cells.getCell(colIndex, rowIndex);
    }

    public void setDataCell(int col, int row, DataCell data) {
        this.cells.setCell(col, row, data);
    }

    private HtmlTableCell createDataCell(DataCell data) {
        HtmlTableCell td = new HtmlTableCell();
        HtmlContent span = new HtmlContent();
        // The cell shows the formatted value, not the raw one.
        span.setContent(data.getFormatedValue());
        td.addHtmlElement(span);
        return td;
    }

    /**
     * Puts parent into rows[rowIndex] spanning as many rows as it has lowest-level cells, then
     * lays out each child starting at the same row and moving down by that child's own lowest
     * count. Example: children with lowest counts 2 and 3 give the parent rowspan 5, the first
     * child lands in row rowIndex and the second in rowIndex+2. rows must reach at least rowIndex
     * plus the parent's lowest count.
     */
    private void fillRowHeaders(HtmlTableRow[] rows, int rowIndex, HeaderCell parent) {
        HtmlTableHeader tdParent = this.createHeaderElement(parent);
        int lowestCelNum = parent.getLowestCellCount();
        // A span of 1 is left off because it is the HTML default.
        if (lowestCelNum > 1) {
            tdParent.setAttribute("rowspan", Integer.toString(lowestCelNum));
        }
        rows[rowIndex].addHtmlElement(tdParent);
        if (parent.getCellCount() > 0) {
            int subRow = rowIndex;
            HeaderCell[] subCells = parent.getChildCells();
            for (HeaderCell sub : subCells) {
                this.fillRowHeaders(rows, subRow, sub);
                subRow += sub.getLowestCellCount();
            }
        }
    }

    /**
     * Column headers take one table row per tree level. The parent goes into rows[rowIndex] with
     * colspan equal to its lowest-cell count, and each child is appended to the next row, so
     * siblings appear left to right in traversal order. rows needs one entry per header depth.
     */
    private void fillColHeaders(HtmlTableRow[] rows, int rowIndex, HeaderCell parent) {
        HtmlTableHeader tdParent = this.createHeaderElement(parent);
        int lowestCelNum = parent.getLowestCellCount();
        if (lowestCelNum > 1) {
            tdParent.setAttribute("colspan", Integer.toString(lowestCelNum));
        }
        rows[rowIndex].addHtmlElement(tdParent);

        if (parent.getCellCount() > 0) {
            // All children share rowIndex + 1. Their horizontal place comes only from append
            // order, unlike row headers, which move down by index.
            int subRow = rowIndex + 1;
            HeaderCell[] subCells = parent.getChildCells();
            for (HeaderCell sub : subCells) {
                this.fillColHeaders(rows, subRow, sub);
            }
        }
    }

    /**
     * Scans a row from the left. It counts table headers before the first header carrying the
     * given hier, then the consecutive run of hier headers, and stops at the first non-header or
     * the first different hier after that run. It returns the zero-based index and the last header
     * counted, or -1 and null when the first element is not a header.
     */
    private HeaderPosition findLastHeaderInRow(HtmlTableRow preRow, String hier) {
        HtmlElement[] elements = preRow.getElements();
        HtmlElement header = null;
        int colCount = -1;
        boolean hierEnd = false;
        for (HtmlElement he : elements) {
            if (hier.equals(he.getAttribute("hier")) && !hierEnd) {
                hierEnd = true;
            }
            if (hier.equals(he.getAttribute("hier")) || !hierEnd) {
                if (he instanceof HtmlTableHeader) {
                    header = he;
                    colCount++;
                    continue;
                }
            }
            break;
        }
        return new HeaderPosition(colCount, (HtmlTableHeader) header);
    }

    /**
     * True when both attributes are absent or both hold equal values.
     */
    private boolean isSameAttr(HtmlElement he1, HtmlElement he2, String att) {
        if (he1.getAttribute(att) == null) {
            return he2.getAttribute(att) == null;
        }
        return he1.getAttribute(att).equals(he2.getAttribute(att));
    }

    /**
     * Applies the same rule down one grid column: rows before the first hier header are counted,
     * then the run of hier headers, stopping at the first later row with another hier. An empty
     * grid yields -1 and null.
     */
    private HeaderPosition findLastHeaderInColumn(HtmlTableHeader[][] headers, int colIndex, String hier) {
        HtmlTableHeader header = null;
        int rowCount = -1;
        boolean hierEnd = false;
        for (int i = 0; i < headers.length; i++) {
            HtmlTableHeader he = headers[i][colIndex];
            if (hier.equals(he.getAttribute("hier")) && !hierEnd) {
                hierEnd = true;
            }
            if (!hier.equals(he.getAttribute("hier")) && hierEnd) {
                break;
            }
            header = he;
            rowCount++;
        }
        return new HeaderPosition(rowCount, header);
    }

    /**
     * Expands each row's header elements into a rowCount by colCount grid, repeating an element in
     * every column its colspan covers, so [i][j] is the header above column j on level i. Example:
     * A with colspan 2 then B without colspan fills columns 0 and 1 with A and column 2 with B.
     */
    private HtmlTableHeader[][] buildHeaderGrid(HtmlTableRow[] rows, int colCount, int rowCount) {
        HtmlTableHeader[][] headers = new HtmlTableHeader[rowCount][colCount];
        for (int i = 0; i < rowCount; i++) {
            HtmlElement[] elements = rows[i].getElements();
            int colIndex = 0;
            for (int j = 0; j < elements.length; j++) {
                if (elements[j] instanceof HtmlTableHeader) {
                    String colSpan = elements[j].getAttribute("colspan");
                    if (colSpan == null) {
                        headers[i][colIndex] = (HtmlTableHeader) elements[j];
                        colIndex++;
                    } else {
                        int span = Integer.parseInt(colSpan);
                        if (span <= 1) {
                            colIndex++;
                            headers[i][colIndex] = (HtmlTableHeader) elements[j];
                        } else {
                            for (int sc = 0; sc < span; sc++) {
                                headers[i][colIndex] = (HtmlTableHeader) elements[j];
                                colIndex++;
                            }
                        }
                    }
                }
            }
        }
        return headers;
    }

    private HtmlTableHeader createHeaderElement(HeaderCell header) {
        HtmlContent span = new HtmlContent();
        span.setContent(header.getCaption());
        HtmlTableHeader headerElement = new HtmlTableHeader();
        // Ids run g_0, g_1 and so on across all headers this instance builds.
        headerElement.setAttribute("id", String.format("%s_%d", idPrefix, idCounter++));
        headerElement.setAttribute("uName", header.getMemberUniqueName());
        headerElement.setAttribute("hier", header.getHierarchyName());
        // Leaf members and subtotal lines get only the caption. Other headers get an icon followed
        // by the caption wrapped in a link with href "#".
        if (!header.isHasNextGeneration() || header.isSubtotalLine()) {
            headerElement.addHtmlElement(span);
        } else {
            HtmlImg icon = new HtmlImg();
            // A plus icon marks a header whose children can still be loaded. A minus icon,
            // together with collapse="1", marks a header already expanded.
            if (this.needsExpandIcon(header)) {
                icon.setAttribute("src", "images/plus.gif");
            } else {
                icon.setAttribute("src", "images/minus.gif");
                headerElement.setAttribute("collapse", "1");
            }
            headerElement.addHtmlElement(icon);
            HtmlLink lnk = new HtmlLink();
            lnk.setAttribute("href", "#");
            lnk.addHtmlElement(span);
            headerElement.addHtmlElement(lnk);
        }
        return headerElement;
    }

    /**
     * True when the member has a next generation and its children are not yet shown. That holds
     * when it has no children, when its first child belongs to another hierarchy, or when its
     * single child is the same member repeated, which still counts as unexpanded.
     */
    private boolean needsExpandIcon(HeaderCell mh) {
        boolean sameHierarchyChild = false;

        if (mh.getCellCount() > 0) {
            HeaderCell subMember = mh.getCell(0);
            if (subMember.getHierarchyName().compareTo(mh.getHierarchyName()) == 0) {
                sameHierarchyChild = true;
            }
        }
        // no children of the same hierarchy loaded yet
        boolean notExpanded = mh.getCellCount() == 0 || !sameHierarchyChild;
        boolean sameMember = false;
        if (mh.getCellCount() == 1) {
            HeaderCell subMember = mh.getCell(0);
            if (mh.getMemberUniqueName().equals(subMember.getMemberUniqueName())) {
                sameMember = true;
            }
        }
        return mh.isHasNextGeneration() && (sameMember || notExpanded);
    }

    protected BicenterException wrapError(Exception e) {
        // Keeps the original exception as the cause and adds a suffix to its message.
        return new BicenterException(String.format("%s (when fill result set!)", e.getMessage()), e);
    }

    /**
     * 序列化
     */
    public Element toXml() {
        // The root element takes the runtime class's simple name, and readXml demands the same
        // name, so XML written by one class reads back only into that class.
        Element xmlNode = new Element(this.getClass().getSimpleName());
        XmlUtil.addAttr(xmlNode, "rowHeaderWidth", Integer.toString(rowHeaderWidth));
        if (colHeader != null) {
            Element node = new Element("colHeader");
            // Header holders are nested inside colHeader/rowHeader wrapper elements, while the
            // data holder is appended directly. readXml mirrors this by taking a wrapper's first
            // child, or the dataCells element itself.
            node.appendChild(colHeader.toXml());
            xmlNode.appendChild(node);
        }
        if (rowHeader != null) {
            Element node = new Element("rowHeader");
            node.appendChild(rowHeader.toXml());
            xmlNode.appendChild(node);
        }
        if (cells != null)
            xmlNode.appendChild(cells.toXml());

        return xmlNode;
    }

    public void readXml(Element xmlNode) {
        if (!xmlNode.getLocalName().equals(this.getClass().getSimpleName()))
            throw new BicenterException("xmlNode is not DataCell");

        // A missing attribute gives width 0, and a non-numeric one throws NumberFormatException.
        this.rowHeaderWidth = Integer.parseInt(XmlUtil.readAttr(xmlNode, "rowHeaderWidth", "0"));
        // Child names match case-insensitively and may come in any order. A later duplicate
        // replaces an earlier one, and an unknown element throws after earlier children have
        // already been applied.
        for (int i = 0; i < xmlNode.getChildElements().size(); i++) {
            Element child = xmlNode.getChildElements().get(i);
            //解析xml创建全部datacell
            if (child.getLocalName().equalsIgnoreCase("colHeader")) {
                // An empty wrapper leaves the existing field unchanged.
                if (child.getChildElements().size() > 0)
                    this.colHeader = DataCellHolder.fromXml(child.getChildElements().get(0));
            } else if (child.getLocalName().equalsIgnoreCase("rowHeader")) {
                if (child.getChildElements().size() > 0)
                    this.rowHeader = DataCellHolder.fromXml(child.getChildElements().get(0));
            } else if (child.getLocalName().equalsIgnoreCase("dataCells"))
                this.cells = DataCellHolder.fromXml(child);
            else
                throw new BicenterException("未知xml节点！");
        }
    }

    /**
     * Pairs the index and header found by the two find helpers.
     */
    private class HeaderPosition {
        public int index;
        public HtmlTableHeader header;

        public HeaderPosition(int index, HtmlTableHeader header) {
            this.index = index;
            this.header = header;
        }
    }

    public static class Range {
        public int min;
        public int max;
    }

}
