/*
 * Styles for the top-left header corner: none, one cell, a cell per row or column, or a dividing
 * line.
 */
package com.dc.bicenter.frontend.report.result;

/**
 * left-top的样式
 */
public enum TopLeftHeaderStyle {
    none,
    /**
     * 单格
     */
    single,
    /**
     * 每行一格
     */
    byRow,
    /**
     * 每列一格
     */
    byCol,
    /**
     * 分割线
     */
    topLeft2bottomRightLine
}
