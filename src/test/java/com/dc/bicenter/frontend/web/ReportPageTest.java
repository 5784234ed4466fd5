package com.dc.bicenter.frontend.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReportPageTest extends WebTestBase {
	private static final String SAMPLE = "RegularReport?type=sample.xlsx&branch=001";

	@Test
	public void firstPageShowsTitleHeaderRowsFormulaAndNavigation() throws Exception {
		String html = getFinished(SAMPLE);
		assertTrue(html.contains("机构账户余额明细表"));
		assertTrue(html.contains("class='regularTable'"));
		assertTrue(html.contains("余额（万元）"));
		assertEquals(100, count(html, ">\r\n00100001") + count(html, ">\r\n00100000"));
		// 公式单元格 =SUM(D4:D4)/10000（RowCalculator对区域求和）：余额1,079.19 -> 0.1079
		assertTrue(html.contains("val='0.1079'"));
		assertTrue(html.contains("id='nextPageBtn'"));
		assertTrue(html.contains("共2页"));
		// 机构列按hideIf隐藏
		assertTrue(html.contains("display:none;"));
	}

	@Test
	public void nextAndLastPage() throws Exception {
		getFinished(SAMPLE);
		String last = get(SAMPLE + "&page=1&section=0");
		assertEquals(50, count(last, ">\r\n00100001") + count(last, ">\r\n00100000"));
		assertTrue(last.contains("0010000150"));
		assertFalse(last.contains("id='nextPageBtn'"));
		assertTrue(last.contains("id='prevPageBtn'"));
	}

	@Test
	public void xlsTemplateReadByJxl() throws Exception {
		String html = getFinished("RegularReport?type=sample.xls&branch=002");
		assertTrue(html.contains("机构账户余额明细表（xls）"));
		assertEquals(40, count(html, ">\r\n0020000"));
		assertFalse(html.contains("nextPageBtn"));
	}

	@Test
	public void selectorListsAllBranchesAndShowsBranchColumn() throws Exception {
		String html = getFinished("RegularReport?type=sample.xlsx&branch=000");
		assertTrue(html.contains("共3页"));
		assertFalse(html.contains("display:none;"));
	}

	@Test
	public void refreshRegeneratesTheReport() throws Exception {
		getFinished(SAMPLE);
		String html = getFinished(SAMPLE + "&refresh=true");
		assertTrue(html.contains("0010000001"));
	}

	@Test
	public void badParameterShowsValidationMessage() throws Exception {
		String html = get("RegularReport?type=sample.xlsx&branch=999");
		// 提示信息经HtmlEncoder编码：“机构代码不能为999”
		assertTrue(html.contains("未能符合下列录入规则") && html.contains("&#26426;&#26500;&#20195;&#30721;&#19981;&#33021;&#20026;999"));
		assertFalse(html.contains("regularTable"));
	}

	@Test
	public void missingTemplateShowsError() throws Exception {
		assertTrue(get("RegularReport?type=nothere.xlsx").contains("表样 : nothere.xlsx  不存在！"));
	}
}
