/*
 * Renders a report definition to a PDF held in memory. The constructor derives the page rectangle
 * and imageable area from the definition's paper setting and default margins. print() opens an
 * iText document over a byte buffer and repeatedly lets PrintableReportPage.doPrint draw through a
 * Graphics2D taken from the PDF content. During drawing the page calls back into loadData for
 * table data and startNewPage to advance or finish. getContents and getAsFile return the bytes
 * stored at the end of print(), so they hold nothing before a successful print.
 */
package com.dc.bicenter.frontend.report.freereport.pdf;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.print.EdgeSetting;
import com.dc.bicenter.frontend.print.model.PrintablePage;
import com.dc.bicenter.frontend.report.freereport.DomainSettingManager;
import com.dc.bicenter.frontend.report.freereport.NomoreDataPageException;
import com.dc.bicenter.frontend.report.freereport.PrintSetting;
import com.dc.bicenter.frontend.report.freereport.PrintableReportPage;
import com.dc.bicenter.frontend.report.freereport.ReportDefine;
import com.dc.bicenter.frontend.report.freereport.ReportHtmlRender;
import com.dc.bicenter.frontend.report.freereport.ReportPrinter;
import com.dc.bicenter.frontend.report.freereport.ReportTemplatesManager;
import com.dc.bicenter.frontend.report.freereport.StringUtil;
import com.dc.bicenter.frontend.web.BicenterWebContext;
import com.dc.bicenter.frontend.web.RegularReportServlet;
import com.dc.bicenter.frontend.web.html.HtmlTable;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AsianFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个用iText来实现的打印处理类
 * 完全兼容{@link ReportPrinter}，仅增加了生成pdf数据的功能
 *
 */
public class ReportPdfPrinter extends ReportPrinter{
	private static final long serialVersionUID = 1L;
	private Document document;
	private PdfWriter writer;
	private PdfContentByte contentByte;
	private Graphics2D graphics2;
	private ByteArrayOutputStream buffer;
	private AsianFontMapper fontMapper;
	private Rectangle pageSize = PageSize.A4;
	private byte[] contents;
	/**
	 * Starts as a page with no data; each doPrint call may replace it through startNewPage, and a
	 * null value stops the print loop.
	 */
	private PrintableReportPage currentPage = new PrintableReportPage(null,this);
	private IContext context;
	
	ReportDefine reportDefine = null;
	
	/**
	 * 取得报表定义中的纸张设置和默认余量来设置{@link PaperPageFormat}对象<br>
	 */
	public ReportPdfPrinter(ReportDefine reportDefine, IContext context) {
		this.fontFactory = new PdfFontFactory();
		this.context = context;
		this.reportDefine = reportDefine;
		
		/*按配置设置printsetting*/
	    setPrintSetting(reportDefine.getPrintSetting());

	    PrintSetting.PaperSetting ps = reportDefine.getPaperSetting();
	    // Arguments go to iText's Rectangle as lower-left and upper-right corners, so the page is
	    // ps.size.width by ps.size.height only when x and y are zero.
	    Rectangle pageSize = new Rectangle(ps.size.x, ps.size.y, ps.size.width, ps.size.height);

	    EdgeSetting margin = reportDefine.getDefaultMargin();
	    if(ps.orientation==PageFormat.LANDSCAPE){
	    	// Rotation swaps width and height before the margin math, so margins apply to the
	    	// turned sheet and PaperPageFormat below receives PORTRAIT.
	    	pageSize = pageSize.rotate();
	    }
	    // Imageable size is the page minus the opposite margins: a 595 by 842 page with margins of
	    // 36 on every side gives 523 by 770.
	    this.pageFormat = new PaperPageFormat(
	    		pageSize,
	    		(Integer)margin.getLeft(),(Integer)margin.getTop(),
	    		pageSize.getWidth()-(Integer)margin.getLeft()-(Integer)margin.getRight(),
	    		pageSize.getHeight()-(Integer)margin.getTop()-(Integer)margin.getBottom(),
	    		PageFormat.PORTRAIT);
	    
	    this.pageSize = pageSize;
	}

	public File getAsFile(String fileName) throws IOException {
		File file = new File(fileName);
		// Writes whatever print() stored; calling this first leaves contents null.
		FileOutputStream os = new FileOutputStream(file);
		try {
			os.write(this.contents);
		} finally {
			os.close();
		}
		return file;
	}

	public byte[] getContents(){
		return this.contents;
	}

	@Override
	public void print() throws PrinterException {
			
		try{
			/*初始化pdf相关*/
			initDocument();
			/* do打印 */
			int i=0;
			// The page index grows by one per pass; the loop ends when doPrint returns nonzero or
			// startNewPage has set currentPage to null.
			while(true && currentPage!=null){
				if(currentPage.doPrint(graphics2, pageFormat, i++)!=0){
					break;
				}
			}
			// The last page's Graphics2D is disposed before the document closes so its drawing is
			// flushed into the page content.
			graphics2.dispose();
			document.close();
			//取得字节数组
			this.contents = buffer.toByteArray();
		}catch(Throwable e){
			e.printStackTrace();
			// Any failure, including errors, is rethrown as PrinterException with the cause
			// attached; String.valueOf turns a null message into the text "null".
			PrinterException pe = new PrinterException(String.valueOf(e.getMessage()));
			pe.initCause(e);
			throw pe;
		}finally{
			try {
				// On success the document is already closed; this covers a failure part way
				// through printing.
				if(document!=null && document.isOpen()){
					document.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				buffer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 初始化{@link Document},{@link PdfWriter},{@link PdfContentByte}
	 * @throws DocumentException
	 */
	private void initDocument() throws DocumentException{
		
		Rectangle pageSize = this.pageSize;
		document = new Document(pageSize);
		buffer = new ByteArrayOutputStream();
		// The writer is attached before open() so the document's output goes into the buffer.
		writer = PdfWriter.getInstance(document, buffer);
		document.open();
		contentByte = writer.getDirectContent();
		
		// Configure the Mapper
		fontMapper = new ChineseFontMapper("STSong-Light", "UniGB-UCS2-H");
		graphics2 = contentByte.createGraphics(pageSize.getWidth(), pageSize.getHeight(), fontMapper);
		// Shifts the origin to the imageable area's corner, so page drawing works in coordinates
		// relative to the margins.
		graphics2.translate(pageFormat.getImageableX(),pageFormat.getImageableY());
	}
	
	/**
	 * 取得资源<br>
	 * 1.检查配置中是否存在 <资源名>.resource 的设定,不存在则记录警告并返回null<br>
	 * 2.读取文件 (没有文件存在性检查)<br>
	 * 3.把文件流读为{@link ByteArrayOutputStream}<br>
	 * 4.把{@link ByteArrayOutputStream}转为<code>byte[]</code>后返回<br>
	 */
	@Override
	public byte[] getResource(String resName) {
		// For resName "logo" the looked-up setting key is "logo.resource".
		String resKey = String.format("%s.resource", resName);
		String path = DomainSettingManager.getSetting(null, resKey);
		if(StringUtil.isNullOrBlank(path)){
			LoggerAgent.warn(RegularReportServlet.class, String.format("资源%s 不存在！", resName));
			return null;
		}
		try {
			FileInputStream is = new FileInputStream(new File(path));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			//根据InputStream来写ByteArrayOutputStream
			copyInputStreamToOutputStrem(is, baos);
			//取得byte[]
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure is reported like a missing setting, by returning null.
			return null;
		}
	}
	
	@Override
	public HtmlTable loadData(int sectionNo, int pageNo) {
		//添加cache
		/*计算KEY*/
		String cacheKey = String.format("%d,%d", sectionNo,pageNo);
		/*如果有直接取之*/
		if(cache.containsKey(cacheKey)){
			return cache.get(cacheKey);
		}
		try{
			// The renderer reads the section and page to build from the context's local scope, so
			// these must be set before renderHtml.
			context.setAttribute("section", IContext.ContextScope.local, Integer.toString(sectionNo));
			context.setAttribute("page", IContext.ContextScope.local, Integer.toString(pageNo));
			
			ReportHtmlRender htmlRenderer = new ReportHtmlRender();
			@SuppressWarnings("unchecked")
			HtmlTable table = (HtmlTable)htmlRenderer.renderHtml(reportDefine,context);
			/*验证页号规则*/
			//有页码
			
			if(!StringUtil.isNullOrBlank((String)context.getAttribute("page", IContext.ContextScope.local))){
				//只有一页
				if(htmlRenderer.getPageNaviHtml()==null){
					// Without page navigation the report has one page, so any later page number
					// returns null, which ends printing.
					if(pageNo>0){
						return null;
					}
				}
			}
			//写入缓存数据
			if(cache.size()>cacheSize){
				// When the inherited cache exceeds cacheSize, one entry is dropped: the first in
				// its key set's iteration order.
				cache.remove(cache.keySet().toArray()[0]);
			}
			cache.put(cacheKey, table);
			return table;
		}catch(NomoreDataPageException ndpe){
			// Running past the last page is not an error; control falls through to return null
			// like the single-page case.
			System.out.println("已读到最后一页！");
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return null;
	}

	@Override
	public void startNewPage(int pageType, PrintablePage page) {
		PrintableReportPage reportPage = (PrintableReportPage)page;
		//已经结束则currentPage置空
		if(reportPage.isEnd()){
			this.currentPage=null;
		}else{
			// 每页的Graphics2D须在换页前结束（保存/恢复图形状态成对），新页另建
			graphics2.dispose();
			document.newPage();
			graphics2 = contentByte.createGraphics(pageSize.getWidth(), pageSize.getHeight(), fontMapper);
			// The fresh Graphics2D needs the same margin translation as in initDocument.
			graphics2.translate(pageFormat.getImageableX(),pageFormat.getImageableY());
			this.currentPage = reportPage;
		}
	}

	/**
	 * Demo entry: renders one template with fixed global parameters, writes the PDF to the working
	 * directory and opens it through the Windows command shell.
	 */
	public static void main(String[] args) throws DocumentException, PrinterException, IOException {
		
		PageSize.getRectangle("A4");
		Rectangle a4 = PageSize.A4;
		
	    String tmpleFile = "BOCD_Report_人民币贷款浮动利率期限、结构表_风险管理部_L_CL003.xls";
	    IContext context = new BicenterWebContext();
	    context.setAttribute("tmpleFile", IContext.ContextScope.local, tmpleFile);
	    
	    Map globleParams = new HashMap();
	    String org = "2001";
	    globleParams.put("org", org);
	    globleParams.put("branch", org);
	    globleParams.put("day", "20110331");
	    globleParams.put("cur", "CNY");
	    context.setAttribute("globleParams", IContext.ContextScope.local, globleParams);
	    
	    
	    
	    ReportDefine reportDefine = ReportTemplatesManager.getReportDefine(tmpleFile);
	    ReportPdfPrinter pager = new ReportPdfPrinter(reportDefine, context);
	    pager.print();

		File file = pager.getAsFile("pdfExample.pdf");
		Runtime.getRuntime().exec("cmd.exe /c "+file.getPath());
	}
	
	/**
	 * 按给定纸张大小和可打印区域设置的{@link PageFormat}
	 *
	 */
	private class PaperPageFormat extends PageFormat{
		/**
		 * Builds a Paper of the given sheet size with the given imageable rectangle; ori is
		 * applied before the paper is set.
		 */
		public PaperPageFormat(Rectangle paperSize,
				double x,double y,double width,double height, int ori) {
			Paper p = new Paper();
			p.setSize(paperSize.getWidth(), paperSize.getHeight());
			p.setImageableArea(x, y, width, height);
			this.setOrientation(ori);
			this.setPaper(p);
		}
	}

}
