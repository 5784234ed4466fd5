package com.dc.bicenter.frontend.web;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 套表（sampleset.xlsx：套表目录、校验规则）与引用报表（refsample.xlsx 引用 setsum.xlsx）
 */
public class ReportSetAndReferenceTest extends WebTestBase {

	@Test
	public void reportSetShowsItsCatalogue() throws Exception {
		String html = getFinished("RegularReport?type=sampleset.xlsx&branch=002");
		assertTrue(html.contains("机构汇总套表"));
		assertTrue(html.contains("branch=002"));
	}

	@Test
	public void reportSetRulesOneHoldsOneFails() throws Exception {
		String html = get("RegularReport?type=sampleset.xlsx&branch=002&op=checkRules");
		// 全行 205 户 >= 本机构 40 户；本机构 40 户 < 100 户
		assertTrue(html.contains("<tr class='pass'><td>全行账户数不小于本机构账户数</td><td>qh!A4（205）</td>"));
		assertTrue(html.contains("<tr class='fail'><td>本机构账户数不少于100户</td><td>bj!A4（40）</td>"));
		assertTrue(html.contains("共 2 条规则，1 条未通过"));
	}

	@Test
	public void rulesOfAReportThatIsNoSet() throws Exception {
		assertTrue(get("RegularReport?type=setsum.xlsx&branch=002&op=checkRules").contains("不是套表"));
	}

	@Test
	public void referencedCellsOnThePage() throws Exception {
		String html = getFinished("RegularReport?type=refsample.xlsx&branch=002");
		assertTrue(html.contains("城东支行"));
		// [汇总]!A4、[汇总]!B4：setsum.xlsx 在机构 002 下的账户数与余额合计
		assertTrue(html.contains("val='40' >\r\n40\r\n"));
		assertTrue(html.contains("val='39777.8' >\r\n39,777.80"));
	}
}
