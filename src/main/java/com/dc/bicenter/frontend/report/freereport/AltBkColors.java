/*
 * Reads a comma-separated color list from the "bkColors" property of cell (0,0) and writes one
 * color into a cell's inline style, cycling by index. When the property is blank, bkColors stays
 * null and setBkColor does nothing.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.report.result.DataCell;

public class AltBkColors {

    private String[] bkColors;

    public AltBkColors(FreeReportDefineResultSet rs){
        bkColors = loadBkColors(rs);
    }

    private String[] loadBkColors(FreeReportDefineResultSet rs) {
        String[] bkColors = null;
        DataCell metaCell = rs.getCells().getCell(0, 0);
        String bkColors_Str = metaCell.getProperty("bkColors");
        if(!StringUtil.isNullOrBlank(bkColors_Str)){
            bkColors = bkColors_Str.split(",");
        }
        return bkColors;
    }

    private void applyBkColor(DataCell cell,int colorIdx) {
        String oldStyle = cell.getProperty("style");
        String newStyle;
        if( oldStyle == null ){
            // colorIdx is always at least 1 here, so the minus one maps it onto the zero-based
            // array.
            newStyle=String.format("background-color:%s;", bkColors[colorIdx - 1]);
        }else if(oldStyle.indexOf("background-color")>=0){
            newStyle = oldStyle.replaceAll("background-color:[^;]*;", String.format("background-color:%s;", bkColors[colorIdx - 1]));
        }else{
            newStyle = String.format("%s;background-color:%s;", oldStyle, bkColors[colorIdx - 1]);
        }
        cell.setProperty("style",newStyle);            
    }

    public void setBkColor( DataCell cell, int index ) {
        if( bkColors == null ) return;
        // The modulus is one more than the color count, so every cycle leaves one uncolored slot:
        // with three colors, indexes 1 to 3 pick colors 1 to 3, 4 is skipped, and 5 picks color 1
        // again.
        int colorIdx = index % (bkColors.length+1);
        if( colorIdx > 0 ){
            applyBkColor(cell, colorIdx);
        }
    }
}
