package com.dc.bicenter.frontend.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * 补录与审核、回写、参数选项与访问规则：用户由请求参数 uid 识别（设置 userId），
 * u1 可补录且有 manager 角色，a1 可审核，u2 无权限且在维度 org 中只绑定 002
 */
public class ModifyAuditWritebackTest extends WebTestBase {
	private static final String MODIFY = "RegularReport?type=modify.xlsx";

	private static String data(String val) throws Exception {
		return URLEncoder.encode("{\"D1\":{\"val\":\"" + val + "\"}}", "UTF-8");
	}

	@Test
	public void draftIsSavedAndReadBack() throws Exception {
		String m = MODIFY + "&branch=001&uid=u1";
		assertEquals("ok", new JSONObject(get(m + "&op=saveDraft&comments=draft1&data=" + data("11.5"))).get("status"));
		JSONObject draft = new JSONObject(get(m + "&op=readDraft"));
		assertEquals("11.5", draft.getJSONObject("data").getJSONObject("D1").get("val"));
		assertEquals("draft1", draft.get("comments"));
		assertEquals("0", draft.get("status"));
		// 暂存的数据不显示在报表上
		assertFalse(getFinished(m).contains("val='11.5'"));
	}

	@Test
	public void submittedValueShowsForAuditorThenOnPageAfterApproval() throws Exception {
		String m = MODIFY + "&branch=002";
		assertEquals("ok", new JSONObject(get(m + "&uid=u1&op=submit&data=" + data("246"))).get("status"));
		assertFalse(getFinished(m + "&uid=u1").contains("val='246'"));
		assertTrue(getFinished(m + "&uid=a1&op=audit").contains("val='246'"));
		assertEquals("ok", new JSONObject(get(m + "&uid=a1&op=approve&comments=ok")).get("status"));
		assertTrue(getFinished(m + "&uid=u1").contains("val='246'"));
	}

	@Test
	public void userWithoutRightIsRefused() throws Exception {
		String m = MODIFY + "&branch=003";
		JSONObject rights = new JSONObject(get(m + "&uid=u2&op=rights"));
		assertFalse(rights.getBoolean("modify"));
		assertEquals("D1", rights.getJSONArray("editableCells").get(0));
		assertTrue(get(m + "&uid=u2&op=submit&data=" + data("1")).contains("您没有补录该报表的权限！"));
		assertTrue(get(m + "&op=saveDraft&data=" + data("1")).contains("您没有补录该报表的权限！"));
		assertTrue(get(m + "&uid=u1&op=approve").contains("您没有审核该报表补录数据的权限！"));
		// 只能补录可编辑单元格，number 规则的单元格须为数值
		assertTrue(get(m + "&uid=u1&op=submit&data=" + URLEncoder.encode("{\"B1\":{\"val\":\"1\"}}", "UTF-8")).contains("单元格B1不允许补录！"));
		assertTrue(get(m + "&uid=u1&op=submit&data=" + data("abc")).contains("单元格D1须为数值！"));
		assertFalse(new JSONObject(get(m + "&uid=u1&op=readDraft")).has("data"));
	}

	@Test
	public void writebackLeavesTheRowsInTheTable() throws Exception {
		String w = "RegularReport?type=writeback.xlsx&branch=003&op=writeback";
		assertEquals(15, new JSONObject(get(w)).getInt("rows"));
		assertEquals(15, new JSONObject(get(w)).getInt("rows"));
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:bicenter;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "")) {
			ResultSet rs = conn.createStatement().executeQuery(
					"select count(*), sum(BALANCE), max(SRC) from SAMPLE_WRITEBACK where BRANCH_ID='003'");
			rs.next();
			assertEquals(15, rs.getInt(1));
			ResultSet src = conn.createStatement().executeQuery("select sum(BALANCE) from SAMPLE_LEDGER where BRANCH_ID='003'");
			src.next();
			assertEquals(0, src.getBigDecimal(1).compareTo(rs.getBigDecimal(2)));
			assertEquals("writeback.xlsx", rs.getString(3));
		}
	}

	@Test
	public void restrictedUserOptionListHoldsOnlyBoundMembers() throws Exception {
		String o = MODIFY + "&branch=001&op=options";
		JSONArray org = new JSONArray(get(o + "&hierarchy=org&uid=u2"));
		assertEquals(1, org.length());
		assertEquals("002", org.getJSONObject(0).get("id"));
		assertEquals(2, org.getJSONObject(0).getJSONArray("children").length());
		JSONArray all = new JSONArray(get(o + "&hierarchy=org&uid=u1"));
		assertEquals("000", all.getJSONObject(0).get("id"));
		assertEquals(3, all.getJSONObject(0).getJSONArray("children").length());
		JSONArray area = new JSONArray(get(o + "&hierarchy=area&uid=u2"));
		assertEquals(1, area.length());
		assertEquals("003", area.getJSONObject(0).getJSONArray("children").getJSONObject(0).get("id"));
		JSONArray dict = new JSONArray(get(o + "&dictionary=branch"));
		assertEquals(3, dict.length());
		assertEquals("城东支行", dict.getJSONObject(1).get("name"));
	}

	@Test
	public void cellWithAccessRuleIsMaskedForUserWithoutRole() throws Exception {
		String m = MODIFY + "&branch=003";
		String u2 = getFinished(m + "&uid=u2");
		assertTrue(u2.contains("#########"));
		assertFalse(u2.contains("10,035.60"));
		String u1 = getFinished(m + "&uid=u1");
		assertTrue(u1.contains("10,035.60"));
		assertFalse(u1.contains("#########"));
	}
}
