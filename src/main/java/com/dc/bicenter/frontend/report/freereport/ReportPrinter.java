/*
 * Prints a paged report whose data is fetched section by section from a report service. print()
 * builds the page format from the optional PrintSetting, shows any needed dialogs, adds the first
 * page to the shared book and starts the job. Pages then call loadData and startNewPage as they
 * render, so the book grows while printing. loadRemoteData requests one section and page over HTTP
 * or HTTPS, checks which classes the serialized reply may use, and keeps recent tables in an
 * insertion-ordered cache. openConnection sends the stored cookie with each request.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.print.model.PrintablePage;
import com.dc.bicenter.frontend.web.html.HtmlTable;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ReportPrinter extends PrinterBase{
	/**
	 * Before each insert in loadRemoteData, the oldest cache entry is dropped once the cache holds
	 * more than this many tables.
	 */
	protected static int cacheSize = 5;
	/**
	 * Keys are "section,page", for example "2,5". Because the map keeps insertion order, the first
	 * key is always the oldest.
	 */
	protected HashMap<String, HtmlTable> cache = new LinkedHashMap<String, HtmlTable>();
	
	protected String cookie;
	/**
	 * When true, the page and section parameters already in reportUrl are kept rather than
	 * stripped before the new ones are added.
	 */
	protected boolean onlyPrintCurDataPage = false;//是否仅对当前数据结构进行自动打印
	PrintSetting printSetting;
	HashMap<String, Object> properties = new HashMap<String, Object>();
	
	/**
	 * Data requests append section, page and print parameters to this URL. Resource requests reuse
	 * only the part up to and including the '?'.
	 */
	String reportUrl = "http://localhost:8081/bicenterfin/RegularReport?_type=RPT_B_RB013_RB.xls&_code=汉语&branch=0203&day=20110331&cur=CNY";
	private boolean printed = false;
	
	
	public ReportPrinter(){
		fontFactory = new PrintFontFactory();
	}
	
	public void setCookie(String cookie){
		this.cookie = cookie;
	}
	
	public void setOnlyPrintCurDataPage(boolean onlyPrintCurPage){
		this.onlyPrintCurDataPage = onlyPrintCurPage;
	}
	
	public void setProperty(String name, Object value){
		this.properties.put(name, value);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String name, T defaultValue){
		if (!this.properties.containsKey(name)){
			return defaultValue;
		}
		return (T)this.properties.get(name);
	}
	
	public PrintSetting getPrintSetting(){
		// Created on first use, so callers always get a settings object.
		if (printSetting == null){
			printSetting = new PrintSetting();
		}
		return printSetting;
	}
	
	public void setPrintSetting(PrintSetting s){
		printSetting = s;
	}
	
	@Override
	public void print() throws PrinterException {
		PrinterJob pj = PrinterJob.getPrinterJob();
		
		PageFormat pf = pj.defaultPage();
		
		this.pageFormat = pf;

		PrintSetting.PaperSetting ps = null;
		// Paper size and margins are applied only when a paper setting exists. The printable area
		// is the size minus the margins: a width of 595 with left and right margins of 36 gives
		// 523.
		if (this.printSetting != null){
			ps = this.printSetting.getPaperSetting();
			if (ps != null){
				Paper paper = new Paper();
				//确定页面的大小
				paper.setSize(ps.size.width, ps.size.height);
				paper.setImageableArea(printSetting.getPageMargin().getLeft(), printSetting.getPageMargin().getTop(),
						ps.size.width - printSetting.getPageMargin().getLeft() - printSetting.getPageMargin().getRight(),
						ps.size.height - printSetting.getPageMargin().getTop() - printSetting.getPageMargin().getBottom());
				
				//确定方向、纸张
				pf.setOrientation(ps.orientation);
				pf.setPaper(paper);
				
				this.pageFormat = pf;
				
				System.out.println(String.format("print in %s (%s, %s)", ps.paperName, ps.size.width, ps.size.height));
			}
		}
		
		//使用默认的打印机 * 如果事先已制定了纸张、方向、边距等信息，则不用再调用pagedialog了！！
		if (getPrintSetting().isUseDefaultPrinter()){
			if (ps == null) this.pageFormat = pj.pageDialog(pf);//if cancelled : this.pageFormat == pf!!
			
			pj.setPageable(book);
			
			// The first page is added after the book is given to the job but before print(), so
			// the job starts with at least one page.
			this.initFirstPage();
			
			pj.print();
		}
		//由用户选择打印机
		else {
			// If the user cancels the printer dialog, nothing is printed.
			if (pj.printDialog()) {//选择打印机
				if (ps == null) this.pageFormat = pj.pageDialog(pf);//if cancelled : this.pageFormat == pf!!
				
				pj.setPageable(book);
				
				this.initFirstPage();
				
				pj.print();
			}
		}
	}
	
	public void startNewPage(int dataPage, HtmlTable curSection, int curDataSection, int curDataPage, int totalDataSections){
		//note: dataPage == book.getAcctualTotalPage() just fill the pages already loaded!
		if (dataPage == book.getAcctualTotalPage() - 1){
			book.append(new PrintableReportPage(null, this, curSection, curDataSection, curDataPage, totalDataSections), pageFormat);
		}
	}
	
	public void startNewPage(int dataPage, PrintablePage newPage){
		//note: dataPage == book.getAcctualTotalPage() just fill the pages already loaded!
		if (dataPage == book.getAcctualTotalPage() - 1){
			book.append(newPage, pageFormat);
		}
	}
	
	/**
	 * 参数:在特殊情况(不存在这种情况)下用于多次加载数据时避免重复添加页;应去掉!
	 */
	@Deprecated
	public void startNewPage(HtmlTable curSection, int partIndex, int curDataSection, int curDataPage){
		// The new page is skipped when the last page already has the same section, data page and
		// start position, so repeated loads do not add it twice.
		int lastPage = book.getAcctualTotalPage() - 1;
		if (lastPage >= 0){
			PrintableReportPage lastPrintPage = (PrintableReportPage)book.getPrintable(lastPage);
			if (lastPrintPage.curDataSection == curDataSection && lastPrintPage.curDataPage == curDataPage
					&& lastPrintPage.startPosition == partIndex){
				return;
			}
		}
		
		book.append(new PrintableReportPage(book, this, curSection, partIndex, curDataSection, curDataPage), pageFormat);
	}

	
	/**
	 * Any failure, whether network, protocol or HTTP error, gives null.
	 */
	public byte[] getResource(String resName){
		try {
			return getRemoteResource(resName);
		} catch (Exception e) {
			return null;
		}
	}
	public byte[] getRemoteResource(String resName) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, KeyManagementException{
		//从报表服务获取资源
		 int pos = reportUrl.indexOf("?");
		 String urlPrefix = reportUrl.substring(0, pos + 1);
		 HttpURLConnection httpConn = openConnection(urlPrefix + 
				 String.format("resname=%s&op=resource",
					resName));
		httpConn.connect();
		InputStream inputStream = httpConn.getInputStream();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();//字节数组输出流
		copyInputStreamToOutputStrem(inputStream, baos);
		
		return baos.toByteArray();
	}
	
	//将输入流转转成输出流功能项的提出
	protected int copyInputStreamToOutputStrem(InputStream inputStream, OutputStream outputStream) throws IOException{
		BufferedOutputStream bout = null;
		try{
			bout = new BufferedOutputStream(outputStream);
			
			int totallen = 0;
			
			byte[] buffer = new byte[4096];//4k
			int len = -1;
			while((len = inputStream.read(buffer, 0, buffer.length)) != -1){
				bout.write(buffer, 0, len);
				totallen += len;
			}
			
			bout.flush();
			
			return totallen;
		}
		finally{
			try{
				if (bout != null) bout.close();
			}
			catch(Exception t){}
			
			try{
				inputStream.close();
			}
			catch(Exception t){}
		}
	}
	
	
	public HtmlTable loadRemoteData(int curDataSection, int curDataPage, String jSessionId) throws IOException, ClassNotFoundException {
		String key = String.format("%d,%d", curDataSection, curDataPage);
		if (cache.containsKey(key)) return cache.get(key);
		
		try {
			//去掉原先的page/section等参数, 防止条件冲突
			String newReportUrl = this.onlyPrintCurDataPage ? reportUrl : reportUrl.replaceAll("&\\s*(page|section)\\s*=[^&]*", "");
			// The print parameter is "part" only when the paper spec contains the marker text;
			// otherwise it is empty. This step needs printSetting to be set.
			HttpURLConnection httpConn = openConnection(newReportUrl + String.format("&section=%d&page=%d&print=%s", curDataSection, curDataPage,
					this.printSetting.getPaperSpec().indexOf("套打") < 0 ? "" : "part"));
		    httpConn.connect();
		    
		    for(String key1:httpConn.getHeaderFields().keySet())
		    {
		    	if (key1 != null){
		    		System.out.println(key1+":  "+ httpConn.getHeaderField(key));
		    	}
		    }
		    
		    //输出是否设置了Set-Cookie
		    String sessionId = httpConn.getHeaderField("Set-Cookie");
        	if (sessionId != null && !sessionId.equals("")){
        		System.out.println("Set-Cookie received");
        	}
			
			
		    InputStream inputStream = httpConn.getInputStream();
		    ObjectInputStream oi = new ObjectInputStream(inputStream) {
		    	// 只读入打印数据（HtmlTable或异常）所含的类
		    	@Override
		    	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		    		// A leading object-array prefix is removed first, so "[Ljava.lang.String;" is
		    		// checked as "java.lang.String;". Primitive arrays such as "[I" match the
		    		// second alternative. Any other class is rejected, and the catch below turns
		    		// that into null.
		    		if (!desc.getName().replaceFirst("^\\[+L", "").matches("(com\\.dc\\.bicenter|java\\.lang|java\\.util)\\..*|\\[+[ZBCSIJFD]"))
		    			throw new InvalidClassException(desc.getName(), "不是打印数据");
		    		return super.resolveClass(desc);
		    	}
		    };

		    Object obj = oi.readObject();
		    // The server may send an exception instead of a table. It is rethrown as a
		    // BicenterException, then caught below, printed, and null is returned.
		    if (obj instanceof Throwable){
		    	if (obj instanceof BicenterException)
		    		throw (BicenterException)obj;
		    	else 
		    		throw new BicenterException((Throwable)obj);
		    }
		    	
			HtmlTable table = (HtmlTable)obj;
			oi.close();
			inputStream.close();
			
			// Removes the first, and therefore oldest, key before the new table is added.
			if (cache.size() > cacheSize){
				cache.remove(cache.keySet().toArray()[0]);
			}
			cache.put(key, table);
			return table;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private HttpURLConnection openConnection(String address) throws IOException, NoSuchAlgorithmException,
			NoSuchProviderException, KeyManagementException {
		//没有名称的cookie视为JSESSIONID
		if (this.cookie != null){
			if (cookie.indexOf("=") < 0)
				cookie = "JSESSIONID=" + cookie;
		}

		URL url = new URL(address);
		HttpURLConnection httpConn = null;
		
		if ("https".equalsIgnoreCase(url.getProtocol())){
		    final String SSLPROTOCOL = "SSL";
		    final String PROVIDER = "SunJSSE";
		    
		    // 使用默认的证书及主机名校验
		    SSLContext sc = SSLContext.getInstance(SSLPROTOCOL, PROVIDER);
		    sc.init(null, null, new SecureRandom());
		    SSLSocketFactory factory = sc.getSocketFactory();
		          
		    httpConn= (HttpsURLConnection) url.openConnection();
		    ((HttpsURLConnection)httpConn).setSSLSocketFactory(factory);
		}
		else if ("http".equalsIgnoreCase(url.getProtocol())){
			httpConn = (HttpURLConnection) url.openConnection();
			
		}
		else throw new BicenterException("don't support the propocal!");
		
		// The header value is whatever cookie holds, including null when none was set.
		httpConn.setRequestProperty("Cookie", this.cookie);
		
		return httpConn;
	}
	
	
	public HtmlTable loadData(int curDataSection, int curDataPage) {
		try{
			// Any failure becomes null, so callers must handle a missing table.
			return loadRemoteData(curDataSection, curDataPage, this.cookie);
		}catch(Exception t){
			return null;
		}
	}
	
	protected void initFirstPage() {
		// The first page starts at section 0, data page 0 and position 0, with no table yet, and
		// is linked to the book.
		book.append(new PrintableReportPage(book, this, null, 0, 0, 0), pageFormat);
	}

	@Override
	public void startNewPage() {
		// Only the overloads that take page arguments can add pages.
		throw new RuntimeException("not supported!");
	}

	
	
	
	
}
