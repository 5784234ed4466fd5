/*
 * Turns font requests into AWT fonts whose metrics come from the PDF base font chosen by
 * ChineseFontMapper, and memoises them by name, style and size.
 */
package com.dc.bicenter.frontend.report.freereport.pdf;

import com.dc.bicenter.frontend.report.freereport.PrintFontFactory;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AsianFontMapper;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Font;
import java.io.IOException;
import java.util.HashMap;

public class PdfFontFactory extends PrintFontFactory{
	
	/**
	 * Static, so every factory instance shares one cache for the whole process.
	 */
	static final HashMap<String,Font> fontCache = new HashMap<String, Font>();  
	
	
	private AsianFontMapper fontMapper = new ChineseFontMapper("STSong-Light", "UniGB-UCS2-H");
	
	
	
	@Override
	public Font getFont(String fontName, int size, int style) {
		// For example, Serif with bold style (1) at size 12 gives the key Serif-1-12.
		String fontKey = String.format("%s-%d-%d", fontName,style,size);
		if(!fontCache.containsKey(fontKey)){	//不包含则建立新的字体
			Font font = new Font(fontName, style, size);
			try {
				font = mapFont(font);
			} catch (DocumentException e) {
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
			// If mapping throws, the unmapped AWT font is cached under the key instead.
			fontCache.put(fontKey,font);
		}
		return fontCache.get(fontKey);  
	}

	
	private Font mapFont(Font font) throws DocumentException, IOException{
		BaseFont baseFont = fontMapper.awtToPdf(font);

		return fontMapper.pdfToAwt(baseFont, font.getSize());
	}
}
