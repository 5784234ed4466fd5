/*
 * Drives printing against the running web app. Print-data requests return one serialized page
 * object per section and page, and a resource request returns the bytes of a setting file. The
 * printers render through a file-writing printer job, so a page count can be checked as a file
 * count. The job class is chosen by a system property before any test, and each print run empties
 * its own output folder first.
 */
package com.dc.bicenter.frontend.report.freereport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.bicenter.frontend.web.WebTestBase;
import com.dc.bicenter.frontend.web.html.HtmlTable;

/**
 * 打印：打印数据请求、资源请求，以及打印器经打印机替身（stubs.printer）输出的页数
 */
public class PrintTest extends WebTestBase {
	private static final String SAMPLE = "RegularReport?type=sample.xlsx&branch=001";
	private static final String PART = "RegularReport?type=sample-part.xlsx&branch=001";

	@BeforeClass
	public static void printer() {
		// Set once for the class so that PrinterJob lookups return the job class named here.
		System.setProperty("java.awt.printerjob", "stubs.printer.FilePrinterJob");
	}

	private static Object printData(String path) throws Exception {
		return new ObjectInputStream(new ByteArrayInputStream(getBytes(path))).readObject();
	}

	/** 如页面脚本经 PrintApplet 所做：默认打印机、给定纸张，不弹对话框 */
	private static File[] print(ReportPrinter printer, String url, String paper, String dir) throws Exception {
		// The report is generated before printing, and the output folder is emptied so that the
		// returned files come from this run only.
		getFinished(url);
		File out = new File("target/printed/" + dir);
		File[] old = out.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		System.setProperty("printer.output.dir", out.getPath());
		PrintSetting setting = new PrintSetting();
		setting.setUseDefaultPrinter(true);
		setting.setPaperSpec(paper);
		printer.setPrintSetting(setting);
		printer.reportUrl = base + url;
		printer.print();
		return out.listFiles();
	}

	@Test
	public void printDataIsTheSerializedPageTable() throws Exception {
		getFinished(SAMPLE);
		Object page = printData(SAMPLE + "&section=0&page=0&print=");
		assertTrue(page instanceof HtmlTable);
		// Page 0 holds 100 of the 150 data rows and page 1 holds the remaining 50.
		assertEquals(100, count(page.toString(), ">\r\n0010000"));
		assertEquals(50, count(printData(SAMPLE + "&section=0&page=1&print=").toString(), ">\r\n0010000"));
	}

	@Test
	public void pastTheLastPageAnswersNomoreDataPage() throws Exception {
		getFinished(SAMPLE);
		// Page 2 does not exist, so the serialized answer is the exception object itself rather
		// than a failed request.
		assertTrue(printData(SAMPLE + "&section=0&page=2&print=") instanceof NomoreDataPageException);
	}

	@Test
	public void resourceAnswersTheBytesOfTheSettingFile() throws Exception {
		ReportPrinter printer = new ReportPrinter();
		printer.reportUrl = base + SAMPLE;
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/images/plus.gif")), printer.getResource("printLogo"));
		// An unknown resource key yields null rather than an error.
		assertNull(printer.getResource("nothere"));
	}

	@Test
	public void printAllPages() throws Exception {
		// 150 行在 A4 纵向上排为 5 页
		assertEquals(5, print(new ReportPrinter(), SAMPLE, "A4纵向", "all").length);
	}

	@Test
	public void printPageScope() throws Exception {
		// 第 1-2 页，另有末页（表尾与“末页”标记）
		File[] pages = print(new ReportPageScopePrinter(new PrintScope(true, "", true, "", false, "1-2")), SAMPLE, "A4纵向", "scope");
		assertEquals(3, pages.length);
	}

	@Test
	public void partPrintOneSheetPerDataPage() throws Exception {
		getFinished(PART);
		String data = printData(PART + "&section=0&page=0&print=part").toString();
		assertTrue(data.contains("class='partPrint'") && data.contains("print='2cm,1cm,8cm,0.8cm'") && data.contains("总行营业部"));
		// The paper passed to print is the one that the template's own print setting declares.
		assertEquals("套打(24.1cm * 48cm)", ReportTemplatesManager.getReportDefine("sample-part.xlsx").getPrintSetting().getPaperSpec());
		assertEquals(2, print(new ReportPartPrinter(), PART, "套打(24.1cm * 48cm)", "part").length);
	}
}
