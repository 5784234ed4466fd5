/*
 * Starts a page-scope print. When only the current data page is printed, the first page begins at
 * the page and section given in reportUrl; otherwise it begins at zero.
 */
package com.dc.bicenter.frontend.report.freereport;

//范围打印：仅打印当前数据页时，从报表地址中取page/section参数作为起始位置
public class ReportPageScopePrinter extends ReportScopePrinter {

	public ReportPageScopePrinter(PrintScope scopeDef) {
		super(scopeDef);
	}

	@Override
	protected void initFirstPage() {
		if (onlyPrintCurDataPage){
			// Collects "&page=..." and "&section=..." parts. For example "...&page=3&section=1"
			// gives page 3 and table 1.
			String[] pages = StringUtil.greps(reportUrl, "&\\s*(page|section)\\s*=[^&]*", true, false);
			int specifiedPageNo = 0;
			int specifiedTableNo = 0;
			
			for (String page : pages){
				// Lowercased so "&PAGE=2" matches too; a value that fails to parse leaves the
				// number unchanged, 0 by default.
				String p = page.toLowerCase(); 
				if (p.startsWith("&page")){
					int pos = p.indexOf("=");
					if (pos > 0){
						String pString = p.substring(pos + 1);
						
						try{
							specifiedPageNo = Integer.parseInt(pString);
						}
						catch(Exception t){
							
						}
					}
				}
				else if (p.startsWith("&section")){
					int pos = p.indexOf("=");
					if (pos > 0){
						String pString = p.substring(pos + 1);
						
						try{
							specifiedTableNo = Integer.parseInt(pString);
						}
						catch(Exception t){
							
						}
					}
				}
			}
			book.append(new PrintableReportPageScopePage(book, this, null, 0, specifiedTableNo, specifiedPageNo, scopeDef, 0L, 0), pageFormat);
		}
		else {
			book.append(new PrintableReportPageScopePage(book, this, null, 0, 0, 0, scopeDef, 0L, 0), pageFormat);
		}
	}
	
}
