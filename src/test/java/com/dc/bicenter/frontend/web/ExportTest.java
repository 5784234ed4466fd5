/*
 * Exercises export against the running web app. Pdf, xls, xlsx and xlsg exports run as tasks:
 * export starts or polls a task, download fetches the finished file, and cancel drops it. MHT and
 * SpreadsheetML are answered within a single request. The results are opened with POI, jxl, iText
 * and an XML parser, and the tests also cover per-user access rules on cells and the refusal of an
 * unknown format.
 */
package com.dc.bicenter.frontend.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;

import com.lowagie.text.pdf.PdfReader;

/**
 * 导出：异步的 pdf、xls、xlsx、xlsg（启动、轮询、下载、取消），同步的 MHT 与 SpreadsheetML
 */
public class ExportTest extends WebTestBase {
	/**
	 * Branch 001 of the list sample has 150 data rows, and the row and page counts below depend on
	 * that.
	 */
	private static final String SAMPLE = "RegularReport?type=sample.xlsx&branch=001";

	@Test
	public void listReportExportsAllRowsToExcel() throws Exception {
		for (String fmt : new String[] { "xls", "xlsx" }) {
			Download d = export(SAMPLE, fmt);
			// 清单型报表由 ExportExcelByPoi 导出；read.engin=jxl 时为 xlsx，按内容命名
			assertEquals("attachment; filename=\"report.xlsx\"", d.disposition);
			Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(d.body)).getSheetAt(0);
			assertEquals("机构账户余额明细表", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("账号", sheet.getRow(2).getCell(0).getStringCellValue());
			// Counts only rows whose first cell starts with the branch's account prefix, so the
			// title, header and footer rows are skipped.
			int rows = 0;
			for (Row row : sheet)
				if (row.getCell(0) != null && row.getCell(0).toString().startsWith("00100"))
					rows++;
			assertEquals(150, rows);
			// The title is in row 0 and the header in row 2, so data starts at row 3 and the 150th
			// row lands at index 152.
			assertEquals("0010000150", sheet.getRow(152).getCell(0).getStringCellValue());
			assertEquals(1878.5, sheet.getRow(152).getCell(3).getNumericCellValue(), 0.001);
		}
	}

	@Test
	public void fixedReportFillsTheTemplateWithJxlOrPoi() throws Exception {
		// .xls 表样、read.engin=jxl：jxl 按表样填写
		Download d = export("RegularReport?type=export-summary.xls&branch=001", "xls");
		assertEquals("attachment; filename=\"report.xls\"", d.disposition);
		jxl.Sheet jxlSheet = jxl.Workbook.getWorkbook(new ByteArrayInputStream(d.body)).getSheet(0);
		assertEquals("机构余额汇总表（xls）", jxlSheet.getCell(0, 0).getContents());
		// jxl addresses a cell by column and then row, so (1, 3) is column B, row 4.
		assertEquals("150", jxlSheet.getCell(1, 3).getContents());
		assertEquals("15", jxlSheet.getCell(1, 5).getContents());
		// .xlsx 表样：jxl 读不了，按 POI 表样填写
		d = export("RegularReport?type=export-summary.xlsx&branch=001", "xlsx");
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(d.body)).getSheetAt(0);
		assertEquals("003", sheet.getRow(5).getCell(0).getStringCellValue());
		// POI counts rows and then cells from zero, so row 3, cell 2 is C4.
		assertEquals(224826.75, sheet.getRow(3).getCell(2).getNumericCellValue(), 0.001);
	}

	@Test
	public void pdfHasAllPagesAndTitle() throws Exception {
		Download d = export(SAMPLE, "pdf");
		assertEquals("attachment; filename=\"report.pdf\"", d.disposition);
		PdfReader reader = new PdfReader(d.body);
		// 150 行，A4 纵向每页 34 行
		assertEquals(5, reader.getNumberOfPages());
		// 文字都用 iText 映射的中文字体 STSong-Light（编码 UniGB-UCS2-H，不嵌入）写出；
		// iText 2.1.7 的 PdfTextExtractor 解不出这种字体的文字，按该编码（UCS-2 大端）在页面内容中查找
		assertTrue(new String(d.body, StandardCharsets.ISO_8859_1).contains("/BaseFont/STSong-Light-UniGB-UCS2-H/Encoding/UniGB-UCS2-H"));
		assertTrue(pageShows(reader, 1, "机构账户余额明细表"));
		assertTrue(pageShows(reader, 1, "0010000001"));
		assertTrue(pageShows(reader, 5, "0010000150"));
		// The last account appears only on page 5, which checks where the pages split and not just
		// how many there are.
		assertFalse(pageShows(reader, 4, "0010000150"));
	}

	private static boolean pageShows(PdfReader reader, int page, String text) throws Exception {
		String content = new String(reader.getPageContent(page), StandardCharsets.ISO_8859_1);
		// Text is matched by its UTF-16BE bytes read as ISO-8859-1, which maps each byte to
		// exactly one char, so a plain contains works on the raw content stream.
		return content.contains(new String(text.getBytes(StandardCharsets.UTF_16BE), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void formatFirstTemplateExportsGzippedMht() throws Exception {
		Download d = export("RegularReport?type=export-formatfirst.xlsx&branch=001", "xlsg");
		assertEquals("attachment; filename=\"report.xls\"", d.disposition);
		String mht = new String(d.body, StandardCharsets.UTF_8);
		// The downloaded body begins with MIME headers and is read directly as UTF-8 text.
		assertTrue(mht.startsWith("MIME-Version: 1.0"));
		assertTrue(mht.contains("Content-Type: multipart/related"));
		assertTrue(mht.contains("0010000150"));
	}

	@Test
	public void mhtIsMultipartWithTableAndStylesheet() throws Exception {
		HttpURLConnection conn = open(SAMPLE + "&op=mht");
		assertTrue(conn.getContentType().startsWith("message/rfc822"));
		String mht = new String(read(conn.getInputStream()), StandardCharsets.UTF_8);
		assertTrue(mht.contains("Content-Type: multipart/related"));
		// =3D is the quoted-printable form of =, so the HTML part is encoded that way.
		assertTrue(mht.contains("class=3D'regularTable'"));
		assertTrue(mht.contains("0010000001") && mht.contains("0010000150"));
		assertTrue(mht.contains("Content-Location: file:///report/css/base/excellReportGrid.css"));
	}

	@Test
	public void spreadsheetMlHoldsTheRows() throws Exception {
		byte[] xml = getBytes(SAMPLE + "&op=xml");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		// 标题、表上文字、列表头、150 行数据、表下文字
		assertEquals(154, doc.getElementsByTagName("Row").getLength());
		String text = new String(xml, StandardCharsets.UTF_8);
		assertTrue(text.contains("<Data ss:Type=\"String\">0010000150</Data>"));
		// Numeric cells keep the Number type rather than being written as strings.
		assertTrue(text.contains("<Data ss:Type=\"Number\">1878.5</Data>"));
		assertTrue(text.contains("<Data ss:Type=\"String\">单位：元</Data>"));
	}

	@Test
	public void cancelRemovesTheTask() throws Exception {
		export(SAMPLE, "xlsx");
		// Cancel answers notExist with the cancel message; after that, download returns 404 with
		// the missing-file text in the error stream.
		JSONObject st = new JSONObject(get(SAMPLE + "&op=cancel&fmt=xlsx"));
		assertEquals("notExist", st.getString("status"));
		assertEquals("下载任务被取消", st.getString("info"));
		HttpURLConnection missing = open(SAMPLE + "&op=download&fmt=xlsx");
		assertEquals(HttpURLConnection.HTTP_NOT_FOUND, missing.getResponseCode());
		assertTrue(new String(read(missing.getErrorStream()), "UTF-8").contains("导出文件不存在，请先导出！"));
		// 下次查询重新开始导出
		assertEquals("notExist", new JSONObject(get(SAMPLE + "&op=export&fmt=xlsx")).getString("status"));
		// Without overwrite, the export starts again from the state that cancel left and still
		// runs to completion.
		assertEquals("attachment; filename=\"report.xlsx\"", export(SAMPLE, "xlsx", false).disposition);
	}

	@Test
	public void cellWithAccessRuleIsExportedOnlyForUserWithRole() throws Exception {
		String m = "RegularReport?type=modify.xlsx&branch=003";
		// u1 sees the protected value for branch 003, while u2 gets the cell filled with # marks
		// instead of the amount.
		assertTrue(sheetText(export(m + "&uid=u1", "xlsx").body).contains("|10035.6|"));
		// 导出文件按用户区分：u2 不会下载到 u1 的文件
		String u2 = sheetText(export(m + "&uid=u2", "xlsx", false).body);
		assertTrue(u2.contains("|#########|") && !u2.contains("10035.6"));
	}

	private static String sheetText(byte[] body) throws Exception {
		StringBuilder text = new StringBuilder("|");
		// Wraps every cell in '|' so that a value can be matched whole, for example "|10035.6|".
		for (Row row : WorkbookFactory.create(new ByteArrayInputStream(body)).getSheetAt(0))
			for (Cell cell : row)
				text.append(cell).append('|');
		return text.toString();
	}

	@Test
	public void unknownFormatIsRefused() throws Exception {
		// An unknown fmt is refused when the export starts, with an error status, and download
		// repeats the same message.
		JSONObject st = new JSONObject(get(SAMPLE + "&op=export&fmt=doc"));
		assertEquals("error", st.getString("status"));
		assertEquals("不支持的导出格式：doc !", st.getString("info"));
		assertTrue(get(SAMPLE + "&op=download&fmt=doc").contains("不支持的导出格式：doc !"));
	}

	private static Download export(String report, String fmt) throws Exception {
		return export(report, fmt, true);
	}

	/** 启动（overwrite 时重新生成）并轮询到完成，然后下载 */
	private static Download export(String report, String fmt, boolean overwrite) throws Exception {
		String url = report + "&op=export&fmt=" + fmt;
		// overwrite=true goes only with the first request; later polls send the plain export URL.
		JSONObject st = new JSONObject(get(url + (overwrite ? "&overwrite=true" : "")));
		// Polls up to 150 times at 200 ms, about 30 seconds in all, failing at once on an error
		// status and at the end if the task is still not done.
		for (int i = 0; i < 150 && !"done".equals(st.getString("status")); i++) {
			assertTrue(st.toString(), !"error".equals(st.getString("status")));
			Thread.sleep(200);
			st = new JSONObject(get(url));
		}
		assertEquals(st.toString(), "done", st.getString("status"));
		HttpURLConnection conn = open(report + "&op=download&fmt=" + fmt);
		Download d = new Download();
		d.disposition = conn.getHeaderField("Content-Disposition");
		// The Content-Disposition header is kept so that callers can check the file name the
		// server chose.
		d.body = read(conn.getInputStream());
		return d;
	}

	private static HttpURLConnection open(String path) throws Exception {
		return (HttpURLConnection) new URL(base + path).openConnection();
	}

	private static class Download {
		String disposition;
		byte[] body;
	}
}
