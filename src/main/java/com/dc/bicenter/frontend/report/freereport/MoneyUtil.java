/*
 * Converts money amounts to uppercase Chinese financial text and to an HTML grid with one cell per
 * digit position. toChinese rounds to two decimals, turns the yuan part into words with the
 * recursive toChineseWords, then appends the jiao and fen digits or "整". toHtmlMoneyGrid uses the
 * same unit table as column headers, running from 亿 down to 分.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.web.html.HtmlContent;
import com.dc.bicenter.frontend.web.html.HtmlElement;
import com.dc.bicenter.frontend.web.html.HtmlTable;
import com.dc.bicenter.frontend.web.html.HtmlTableCell;
import com.dc.bicenter.frontend.web.html.HtmlTableRow;
import com.dc.bicenter.util.NumberUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class MoneyUtil {
	static final String[] chineseDigits = new String[] {"零","壹","贰","叁","肆","伍","陆","柒","捌","玖"};  
    /**
     * Index 0 is 分, 1 角, 2 元, 3 to 5 十百千, 6 万, 7 to 9 十百千 and 10 亿, which is nine integer
     * positions plus two decimal ones.
     */
    static final String[] chineseUnits = new String[] {"分","角","元","十","百","千","万","十","百","千","亿"};

    /** 
     * 把阿拉伯数字的金额转为中文 
     * @param mnyNum 阿拉伯数字的金额 
     */  
	public static String toChinese(Number mnyNum) {  
        
		// Pattern "0.##" drops trailing decimal zeros: 10.50 formats as "10.5" and 10.00 as "10",
		// which leaves no fraction part.
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		df.applyPattern("0.##");
		// Rounding is half-up to two places, e.g. 0.005 becomes 0.01; zero returns "零" and a
		// negative amount is converted as its absolute value, with "负" added at the end.
		BigDecimal mny = NumberUtil.parseBigDecimal(mnyNum).setScale(2, RoundingMode.HALF_UP);
		int sign = mny.compareTo(BigDecimal.ZERO);
		if(sign==0)
			return chineseDigits[0];
		if(sign<0)
			mny = mny.negate();
		String[] vals = df.format(mny).split("\\.");
		StringBuilder sb = new StringBuilder();
		long yuan = Long.parseLong(vals[0].trim());
		if(yuan>0){
			sb.append(toChineseWords(yuan));
			sb.append(chineseUnits[2]);//append 元
		}
		String jiaoFen = null;
		if(vals.length>1 && vals[1].trim().indexOf("00")<0)
			jiaoFen = vals[1].trim();
		if(jiaoFen==null)
			sb.append("整");
		else{
			int jiao = Integer.parseInt(Character.valueOf(jiaoFen.charAt(0)).toString());
			if(jiao>0){
				// Example 10.5: the words for 10 are "零壹拾", then 元, then 零 before 伍角 because yuan
				// is a multiple of ten, then "整" since there is only one decimal digit.
				if(yuan>0 && yuan%10==0){//元为10的倍数时补零
					sb.append(chineseDigits[0]);
				}
				sb.append(chineseDigits[jiao]);//append 角
				sb.append(chineseUnits[1]);
			}
			// With two decimals and zero jiao, a 零 bridges from the yuan part, e.g. 12.01 gives
			// "壹拾贰元零壹分".
			if(jiaoFen.length()>1){
				if(jiao==0 && yuan>0){
					sb.append(chineseDigits[0]);
				}
				int fen = Integer.parseInt(Character.valueOf(jiaoFen.charAt(1)).toString());
				sb.append(chineseDigits[fen]);//append 分
				sb.append(chineseUnits[0]);
			}
			else
				sb.append("整");
		}
		String str = sb.toString();
		// toChineseWords writes 零 for a missing thousands digit, so a leading 零 is cut here:
		// "零壹拾元零伍角整" becomes "壹拾元零伍角整".
		if(str.indexOf(chineseDigits[0])==0)
			str = str.substring(1);
		if(sign<0)
			str = "负".concat(str);
		return str;
    }
	/**
	 * Pattern "0.00" always gives two decimals. A yuan part longer than nine digits fills all
	 * eleven cells with "#".
	 */
	public static HtmlElement toHtmlMoneyGrid(Number mnyNum) {  
        
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		df.applyPattern("0.00");
		String[] vals = df.format(mnyNum).split("\\.");
		HtmlTable table = new HtmlTable();
		table.setAttribute("class", "moneyGrid");
		table.setAttribute("style", "width:100%;");
		HtmlTableRow unitRow = new HtmlTableRow();
		for(int i=chineseUnits.length-1;i>=0;i--){
			HtmlTableCell cell = newTextCell(chineseUnits[i]);
			cell.setAttribute("style", "text-align:center");
			unitRow.addHtmlElement(cell);
		}
		table.addHtmlElement(unitRow);
		HtmlTableRow digitRow = new HtmlTableRow();
		String yuan = vals[0].trim();
		if(yuan.length()>chineseUnits.length-2){
			for(int i=chineseUnits.length-1;i>=0;i--)
				digitRow.addHtmlElement(newTextCell("#"));
		}
		else{
			// A shorter yuan part is prefixed with StringUtil.blank of (9 - length - 1) and "￥",
			// so the yen sign sits just before the first digit; a nine-digit part gets neither.
			String fullItemMny = (yuan.length()<chineseUnits.length-2 ? StringUtil.blank(chineseUnits.length-2-yuan.length()-1)+"￥" : "")+yuan;
			for(int i=0;i<fullItemMny.length();i++){
				HtmlTableCell cell = newTextCell(fullItemMny.substring(i, i+1));
				cell.setAttribute("style", "text-align:center");
				digitRow.addHtmlElement(cell);
			}
			// The two fraction digits fill the 角 and 分 columns.
			if(vals.length>1){
				HtmlTableCell cell = newTextCell(vals[1].trim().substring(0, 1));
				cell.setAttribute("style", "text-align:center;");
				digitRow.addHtmlElement(cell);
				cell = newTextCell(vals[1].trim().substring(1, 2));//角分
				cell.setAttribute("style", "text-align:center");
				digitRow.addHtmlElement(cell);
			}
		}
		table.addHtmlElement(digitRow);
		return table;
    }

	/**
	 * Splits the amount into 亿, 万 and below-万 groups, recursing for the 亿 and 万 counts. A zero 千,
	 * 百 or 十 digit appends 零, and the method returns as soon as the rest is zero so trailing zeros
	 * are not written. Example 1203400: 120 becomes "零壹佰贰拾", then 万, then 零 because 120 ends in
	 * zero, then 叁仟肆佰. toChinese turns this into "壹佰贰拾万零叁仟肆佰元整".
	 */
	private static String toChineseWords(long mny) {
		StringBuilder result = new StringBuilder();
		long yi = mny/100000000;
		int smallMnyInt = (int)(mny%100000000);
		if(yi>0){
			result.append(toChineseWords(yi));
			result.append(chineseUnits[10]);
		}
		if(smallMnyInt==0)
			return removeExtraZeros(result.toString());
		long wan = smallMnyInt/10000;
		smallMnyInt = smallMnyInt%10000;
		if(wan>0){
			if(yi>0 && yi%10==0){
				result.append(chineseDigits[0]);
			}
			result.append(toChineseWords(wan));
			result.append(chineseUnits[6]);
		}
		if(smallMnyInt==0)
			return removeExtraZeros(result.toString());
		int tmpMny = smallMnyInt/1000;
		if(tmpMny>0){
			if(wan>0 && wan%10==0){
				result.append(chineseDigits[0]);
			}
			result.append(chineseDigits[tmpMny]);
			result.append("仟");
		}
		else{
			result.append(chineseDigits[0]);
		}
		smallMnyInt = smallMnyInt%1000;
		if(smallMnyInt==0)
			return removeExtraZeros(result.toString());
		tmpMny = smallMnyInt/100;
		if(tmpMny>0){
			if(wan>0 && tmpMny%10==0){
				result.append(chineseDigits[0]);
			}
			result.append(chineseDigits[tmpMny]);
			result.append("佰");
		}
		else{
			result.append(chineseDigits[0]);
		}
		smallMnyInt = smallMnyInt%100;
		if(smallMnyInt==0)
			return removeExtraZeros(result.toString());
		tmpMny = smallMnyInt/10;
		if(tmpMny>0){
			if(wan>0 && tmpMny%10==0){
				result.append(chineseDigits[0]);
			}
			result.append(chineseDigits[tmpMny]);
			result.append("拾");
		}
		else{
			
			result.append(chineseDigits[0]);
		}
		smallMnyInt = smallMnyInt%10;
		if(smallMnyInt==0)
			return removeExtraZeros(result.toString());
		result.append(chineseDigits[smallMnyInt]);
		return removeExtraZeros(result.toString());
	}

	private static String removeExtraZeros(String str) {
		// The pattern is 零 followed by any further 零s, so each run collapses to one, e.g. "零零壹拾"
		// becomes "零壹拾".
		return str.replaceAll(chineseDigits[0]+chineseDigits[0]+"*", chineseDigits[0]);
	}  
    
    private static HtmlElement newTextElement(String text) {
    	HtmlContent content = new HtmlContent();
		content.setContent(text);
		return content;
	}
	private static HtmlTableCell newTextCell(String text) {
		HtmlTableCell cell = new HtmlTableCell();
		cell.addHtmlElement(newTextElement(text));
		return cell;
	}

	/**
	 * Prints toChinese output for sample values, covering zero, negatives, sub-yuan amounts and
	 * amounts of 亿 and above.
	 */
	public static void main(String[] ss) {  
        Number[] datas = new Number[]{0,-1.05,-0.05,-10.05,10.55,10.5,100.5,0.06,0.6,1.0,123456789.6,12.01,1234.51,1203400,1213400,203400,21203400.5
        		,56096403186.03,50096003186.03,56006400186.03,-56206400186.03,56216400186.03};
        for(Number data:datas){
	        String chinese = MoneyUtil.toChinese(data);  
	        System.out.println(chinese);
        }
    }  
}
