/*
 * Turns length strings with units into integer point values for print layout. Rectangles are split
 * on commas and each field goes through toPts, which separates the number from its unit and scales
 * cm, mm, in or font-relative em at 72 points per inch.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.print.model.PrintablePage;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class PtUtil {

	 //x,y,w,h
	 public static Rectangle parseRectangle(String rectAttr, Graphics2D g, Font dataCellDefaultFont) {
		// Missing trailing fields stay 0, so "1in,2in" gives a rectangle at (72,144) with zero
		// width and height.
		String[] vals = rectAttr.split(",");
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		if(vals.length > 0) {
			x = toPts(vals[0], g, dataCellDefaultFont);
		}
		if(vals.length > 1) {
			y = toPts(vals[1], g, dataCellDefaultFont);
		}
		if(vals.length > 2) {
			w = toPts(vals[2], g, dataCellDefaultFont);
		}
		if(vals.length > 3) {
			h = toPts(vals[3], g, dataCellDefaultFont);
		}
		return new Rectangle(x, y, w, h);
	}
	 /**
	  * @param str 0in,0.5in,0cm格式
	  */
	 public static int toPts(String str, Graphics2D g, Font fontSrc) {
		str = str.replaceAll("\\s", "");
		if(str.length() <= 0) return 0;
		String numberStr = StringUtil.grep(str, "\\d+([.]\\d+)?");
		// Only a number written exactly as 0 returns early, before the unit is checked.
		if(numberStr.equals("0")) return 0;
		Double number =  Double.parseDouble(numberStr);
		String unitStr = str.replace(numberStr, "").trim();
		return toPts(number.doubleValue(), unitStr, g, fontSrc);
	 }
	 
	 public static int toPts(double number, String unitStr, Graphics2D g, Font fontSrc) {
		 if(unitStr.equalsIgnoreCase("em")) { //含有一个字体长度
				return emWidthInPts(g, fontSrc, number);
			}

			if(unitStr.equalsIgnoreCase("cm")) {// 2.54cm = 1英寸 = 72pt
				// Results are truncated to int: 2cm is 2 * 0.3937 * 72 = 56.69, returned as 56.
				return (int) (number * 0.3937 * 72);
			}
			if(unitStr.equalsIgnoreCase("mm")) {// 2.54cm = 1英寸 = 72pt
				return (int) (number / 10 * 0.3937 * 72);
			}
			if(unitStr.equalsIgnoreCase("in")) {// 1英寸 = 72pt
				return (int) (number * 72);
			}
			
			throw new BicenterException(String.format("不支持长度单位: %s", unitStr));
	 }
	 private static int emWidthInPts(Graphics2D g, Font font, Double count) {
		 // One em is the measured width of a fixed reference glyph in the given font; it is
		 // multiplied by count and truncated.
		 return (int) (PrintablePage.getStringDimension(g, "国", font).getWidth() * count);
	}

}
