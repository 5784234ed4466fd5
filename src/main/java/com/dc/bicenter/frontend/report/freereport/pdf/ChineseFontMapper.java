/*
 * Maps AWT fonts to iText base fonts for PDF output, first by the parameters registered under the
 * font's name and otherwise by the built-in STSong-Light font with UniGB-UCS2-H encoding, while
 * every other mapper operation passes straight to AsianFontMapper.
 */
package com.dc.bicenter.frontend.report.freereport.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AsianFontMapper;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Font;
import java.io.IOException;
import java.util.HashMap;

public class ChineseFontMapper extends AsianFontMapper {

	public ChineseFontMapper(String fontName, String encoding) {
		super(fontName, encoding);
	}
	

	/**
	 * Control falls through to the fallback below either when no parameters are registered for the
	 * AWT font's face name or when creating the registered font throws; null comes back only if
	 * the fallback fails too.
	 */
	@Override
	public BaseFont awtToPdf(Font font) {
		BaseFontParameters p = getBaseFontParameters(font.getFontName());
		if (p != null) {
			try {
				return BaseFont.createFont(p.fontName, p.encoding, p.embedded, p.cached, p.ttfAfm, p.pfb);
			} catch (DocumentException e) {
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		// 未找到注册的字体时使用内置的中文字体
		try {
			// The third argument embeds the font in the PDF.
			return BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", true);
		} catch (DocumentException e) {
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}

	
	
	
	
	
	/**
	 * These overrides add no behaviour of their own; names registered through putName, putAlias or
	 * insertDirectory are what awtToPdf later looks up.
	 */
	@Override
	public HashMap getAliases() {
		return super.getAliases();
	}

	@Override
	public BaseFontParameters getBaseFontParameters(String fontName) {
		return super.getBaseFontParameters(fontName);
	}

	@Override
	public HashMap getMapper() {
		return super.getMapper();
	}

	@Override
	public int insertDirectory(String dir) {
		return super.insertDirectory(dir);
	}

	@Override
	public void insertNames(Object[] allNames, String path) {
		super.insertNames(allNames, path);
	}

	@Override
	public Font pdfToAwt(BaseFont baseFont, int size) {
		return super.pdfToAwt(baseFont, size);
	}

    

	@Override
	public void putAlias(String alias, String name) {
		super.putAlias(alias, name);
	}

	@Override
	public void putName(String name, BaseFontParameters params) {
		super.putName(name, params);
	}

    
	
}
