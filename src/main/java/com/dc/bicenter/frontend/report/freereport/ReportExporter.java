/*
 * Exports a free-form report as an MHT document. genHtml takes the report definition from the
 * local context and renders it page by page with loadData. It then appends the last section's
 * bottom headers and footer blocks. exportHtml strips links and hidden cells from that HTML,
 * converts it to MHT and adjusts line endings. loadData signals the end of the pages by returning
 * null, which can come from a no-more-pages exception or any other failure.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.web.HtmlToMht;
import com.dc.bicenter.frontend.web.grid.ExcelSerialGridRender;
import com.dc.bicenter.frontend.web.html.HtmlElement;
import com.dc.bicenter.frontend.web.html.HtmlTable;
import com.dc.bicenter.frontend.web.html.HtmlTableCell;
import com.dc.bicenter.frontend.web.html.HtmlTableRow;
import com.dc.bicenter.frontend.web.servlet.export.ExportException;

import java.awt.Font;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * 报表输出 html
 */
public class ReportExporter {

	/**
	 * Shared state: supplies the template and receives the "page" attribute that loadData sets
	 * before each page render.
	 */
	protected IContext context;
	
	public ReportExporter(IContext context){

		this.context = context;
	}

	public String exportHtml(ServletContext servletContext) throws ExportException {
		
		try{
			String html = genHtml();
			
			// Removes every opening and closing anchor tag, keeping the link text. It also removes
			// td or th cells whose tag contains display:none, but only cells whose content has no
			// nested tags.
			html = replace(html, "<\\s*a[^>]*>|<\\s*/a\\s*>|<\\s*t[dh][^>]*display\\s*:\\s*none[^>]*>[^><]*<\\s*/t[dh]\\s*>", ""
								, Pattern.CASE_INSENSITIVE);
			
			HtmlToMht converter = new HtmlToMht(servletContext);
			html = converter.getMhtStr(html, null);
			// The MHT text goes through StringUtil.toWindowFormat before it is returned.
			return StringUtil.toWindowFormat(html);
		}catch(Exception e){
			// BicenterException passes through unchanged, and every other exception is wrapped in
			// one.
			if(e instanceof BicenterException){
				throw (BicenterException)e;
			}
			throw new BicenterException(e);
		}
	}

	
	protected String replace(String str , String prtn , String repl , int patternFlag){
		Pattern pattern = Pattern.compile(prtn, patternFlag);
	    Matcher matcher = pattern.matcher(str);
	    return matcher.replaceAll(repl);
	}
	
	
	
	
	protected String genHtml(){
		
		// The definition must be in local scope under the "tmpleFile" key.
		ReportDefine reportDefine = (ReportDefine) context.getAttribute("tmpleFile", 
				IContext.ContextScope.local);
		
		
		int i = 0;
		// Page 0 is loaded before the loop, so i is already 1 when the loop starts fetching page
		// 1.
		HtmlTable table = loadData(reportDefine, i++);

		String HTML_START = "<html xmlns:v=3D\"urn:schemas-microsoft-com:vml" + 
							" xmlns:o=3D\"urn:schemas-microsoft-com:office:office\"" + 
							" xmlns:x=3D\"urn:schemas-microsoft-com:office:excel\"" + 
							" xmlns=3D\"http://www.w3.org/TR/REC-html40\">";
		
		String HTML_END = "</html>";
		
		String META_STR = "<META HTTP-EQUIV='charset' CONTENT='UTF-8'>";
		String STYLE_STR = "<link rel='stylesheet' type='text/css' href='css/base/excellReportGrid.css'>";
		
		StringBuilder fileContent = new StringBuilder();
		fileContent.append(META_STR);
		fileContent.append(STYLE_STR);
		
		// Tables are appended until loadData returns null. A single-page report ends at page 1,
		// where loadData throws and catches the "only one page" error and returns null.
		while(null != table){
			
			fileContent.append(table.toString());
			table = loadData(reportDefine, i++);
		}
		
		// Only the last section contributes bottom headers and footers. Each is wrapped in its own
		// single-cell table row and styled with the section's default font.
		ReportSectionDefine lastSection = reportDefine.getSections().get(reportDefine.getSections().size()-1);
		
		HtmlElement H;
		HtmlElement F;
		HtmlElement R;
		H = null;
		F = null;
		R = null;
		ReportHtmlRender render = new ReportHtmlRender();

		if(lastSection.bottomHeaders.size() > 0){
			HtmlTableRow tabRow = new HtmlTableRow();
			HtmlTableCell tabRowCell = new HtmlTableCell();
			tabRow.addHtmlElement(tabRowCell);
			Font font = reportDefine.getDefaultFont("gridFooter");
			H = render.getHtml(lastSection.bottomHeaders, font, context);
			H.setAttribute("class", "gridFooter");
			tabRowCell.addHtmlElement(H);
			fileContent.append(tabRow.toString());
		}

		if(lastSection.footerLines.size() > 0){
			for (ReportSectionDefine.SectionFooterBlock footerBlock : lastSection.footerLines) {
				HtmlTableRow tabRow = new HtmlTableRow();
				HtmlTableCell tabRowCell = new HtmlTableCell();
				tabRow.addHtmlElement(tabRowCell);
				Font font = reportDefine.getDefaultFont("sectionFooter");
				R = render.genHtml(footerBlock, font, context);
				R.setAttribute("class", "sectionFooter");
				tabRowCell.addHtmlElement(R);
				fileContent.append(tabRow.toString());
			}
		}
		
		return fileContent.toString();
	}
	
	private String getBaseUrl(HttpServletRequest request) {  

        String baseUrl;  
        String url = request.getRequestURL().toString();  
        int dist = url.indexOf(request.getRequestURI());  
       
        baseUrl = url.substring(0,dist)+request.getContextPath()+"/";
       
        return baseUrl;  
        
    }  	

	

	/**读取表格表体数据
	 * @param reportDefine
	 * @param pageIndex
	 * @return
	 */
	protected HtmlTable loadData(ReportDefine reportDefine, int pageIndex){
		HtmlTable tbl = null;
		// The page number is set in the context before rendering, and the render call presumably
		// reads it from there.
		context.setAttribute("page", IContext.ContextScope.local, Integer.toString(pageIndex));
		
		try {
			ReportHtmlRender render = new ReportHtmlRender();
			render.setGridRender(new ExcelSerialGridRender());
			
			// Page 0 is rendered with the first three flags true, and every later page with all
			// flags false.
			if(pageIndex==0){
				tbl = (HtmlTable)render.renderHtml(reportDefine, context, true, true, true, false, false);
			}else{
				tbl = (HtmlTable)render.renderHtml(reportDefine, context, false, false, false, false, false);
				// No page navigation means the report has only one page, so any index above 0 is
				// refused here. That exception is logged by the generic catch, and null is
				// returned.
				if(render.getPageNaviHtml()==null && pageIndex>0){
					throw new BicenterException("the report has only one page indexed 0!");
				}
			}
			
		}catch(NomoreDataPageException e){
			// The end of the data is logged at debug level. Every other exception is logged as an
			// error and also ends export of the remaining pages.
			LoggerAgent.debug(ReportExporter.class, "已读到最后一页！");
		}catch(Exception e){
			LoggerAgent.error(ReportExporter.class, "", e);
		}
		
		return tbl;
	}
}
