/*
 * Tests unrelated rules, each on its own input: amounts written in Chinese capital words, access
 * rules parsed from JSON, the average computed by AggrCalcDefine over rows from an in-memory H2
 * query, and parameter labels split around full-width brackets.
 */
package com.dc.bicenter.frontend.report.freereport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.util.Triple;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * 规则：金额大写、存取规则的JSON、参数的括号值、聚合平均值
 */
public class RulesTest {

	@Test
	public void moneyInChineseWords() {
		// Cases cover zero, a fraction, zero gaps inside a large whole amount and a negative
		// amount.
		assertEquals("零", MoneyUtil.toChinese(0));
		assertEquals("壹拾元零伍角伍分", MoneyUtil.toChinese(10.55));
		assertEquals("壹佰贰拾万零叁仟肆佰元整", MoneyUtil.toChinese(1203400));
		assertEquals("负壹元零伍分", MoneyUtil.toChinese(-1.05));
	}

	@Test
	public void accessRuleReadFromJson() {
		// Single quotes and unquoted keys are accepted; conditions are keyed by id and split by
		// type into level and member conditions.
		AccessRule rule = AccessRule.readFromJson("{policy:'deny',rel:'acceptIfAnyone',conditions:["
				+ "{id:'c1',hier:'branch',vals:'1',op:'higher',type:'level'},"
				+ "{id:'c2',hier:'branch',vals:'001,002',op:'includeBy',type:'member'}]}");
		assertEquals(AccessRule.Policy.deny, rule.getPolicy());
		assertEquals(AccessRule.ConditionPolicy.acceptIfAnyone, rule.getcPolicy());
		Triple<String, AccessRule.HierarchyMemberOp, String> member = rule.getHierMemberConditions().get("c2");
		assertEquals(AccessRule.HierarchyMemberOp.includeBy, member.getE2());
		assertEquals("001,002", member.getE3());
		assertEquals(AccessRule.HierarchyLevelOp.higher, rule.getHierLevelConditions().get("c1").getE2());
		// No customer policy expression is given, so it stays null.
		assertNull(rule.getCustomerPolicyExpr());
	}

	@Test(expected = BicenterException.class)
	public void accessRuleWithoutPolicyIsRefused() {
		// The JSON lacks a policy, so parsing is expected to throw.
		AccessRule.readFromJson("{conditions:[]}");
	}

	@Test
	public void averageOfIntegersKeepsTheFraction() throws Exception {
		AggrCalcDefine aggr = new AggrCalcDefine();
		aggr.setSqlName("q1");
		aggr.registerAggrFunction("q1", "AMT");
		// The unnamed jdbc:h2:mem: database is private to this connection; the query yields the
		// integers 1 and 2 in column AMT.
		ResultSet rs = DriverManager.getConnection("jdbc:h2:mem:").createStatement().executeQuery("select * from (values (1), (2)) t(AMT)");
		while (rs.next())
			aggr.feedRow(rs);
		// The average of 1 and 2 must be 1.5, not integer-truncated to 1.
		assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) aggr.getCalcValue("AMT", "$aggrAvg")));
	}

	@Test
	public void paramBracketValues() {
		assertArrayEquals(new String[] { "万元", "10000" }, ParamDefine.readBracketValues("万元（10000）"));
		// Without brackets the label is null and the whole text becomes the value.
		assertArrayEquals(new String[] { null, "10000" }, ParamDefine.readBracketValues("10000"));
	}
}
