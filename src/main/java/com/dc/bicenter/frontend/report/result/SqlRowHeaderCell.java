/*
 * Row header cell for SQL-driven rows, carrying a SQL id, source and name plus an ordered list of
 * Depend entries. Copies made by the copy constructor or clone get their own Depend objects, while
 * getDepends hands out an array snapshot.
 */
package com.dc.bicenter.frontend.report.result;

import java.util.ArrayList;
import java.util.List;

public class SqlRowHeaderCell extends HeaderCell {
    private List<Depend> depends = new ArrayList<Depend>();
    private String sqlId;
    private String sqlSource;
    private String sqlName;

    public SqlRowHeaderCell() {
        super();
    }

    /**
     * 复制构造函数
     *
     * @param src 源对象
     */
    public SqlRowHeaderCell(SqlRowHeaderCell src) {
        super(src);
        this.sqlId = src.sqlId;
        this.sqlSource = src.sqlSource;
        this.sqlName = src.sqlName;
        // Each Depend is rebuilt through its copy constructor, so the copy and the source never
        // share list entries.
        for (Depend tmpDep : src.getDepends()) {
            this.depends.add(new Depend(tmpDep));
        }
    }

    @Override
    public HeaderCell clone() {
        SqlRowHeaderCell newInstance = new SqlRowHeaderCell(this);
        deepCopy(newInstance);

        return newInstance;
    }

    public String getSqlName() {
        return sqlName;
    }

    public void setSqlName(String sqlName) {
        this.sqlName = sqlName;
    }

    public void addDepend(Depend d) {
        this.depends.add(d);
    }

    public void addDepend(Depend.DependArea area, int rowDistance, int depth, String attrName, String valueType) {
        Depend depend = new Depend();
        depend.setArea(area);
        depend.setRowDistance(rowDistance);
        depend.setDepth(depth);
        depend.setAttrName(attrName);
        depend.setDataType(valueType);
        this.depends.add(depend);
    }

    /**
     * A new array is built on each call, so changing it leaves the list alone, but its elements
     * are the stored Depend objects.
     */
    public Depend[] getDepends() {
        return this.depends.toArray(new Depend[depends.size()]);
    }
}
