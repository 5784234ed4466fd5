/*
 * Describes how a source cell range expands: the direction, its top-left and bottom-right
 * coordinates, and whether to wrap once a row or column is full; the fields are set independently
 * with no checks between them.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.report.result.Coordinate;

public class ExpandDefine {
    private Direction                dir;
    private Coordinate<Integer>      topLeft;
    private Coordinate<Integer>      bottomRight;
    private boolean                  lineBreak = true;          // 默认超过则换行

    /**
     * 扩展方向（取值row, col, rowcol）
     */
    public Direction getDir() {
        return dir;
    }
    public void setDir(Direction dir) {
        this.dir = dir;
    }
    /**
     * The string must match a constant name exactly, row, col or rowcol, case included; any other
     * name makes Enum.valueOf throw IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public void setDir(String dir) {
        this.dir = Direction.valueOf(Direction.class, dir);
    }

    /**
     * 源单元格的左上角坐标
     */
    public Coordinate<Integer> getTopLeft() {
        return topLeft;
    }
    public void setTopLeft(Coordinate<Integer> topLeft) {
        this.topLeft = topLeft;
    }

    /**
     * 源单元格的右下角坐标
     */
    public Coordinate<Integer> getBottomRight() {
        return bottomRight;
    }
    public void setBottomRight(Coordinate<Integer> bottomRight) {
        this.bottomRight = bottomRight;
    }

    /**
     * 当行/列满后，是否换行/列
     */
    public boolean isLineBreak() {
        return lineBreak;
    }

    public void setLineBreak(boolean lineBreak) {
        this.lineBreak = lineBreak;
    }

    public enum Direction{
        row, col, rowcol
    }
}
