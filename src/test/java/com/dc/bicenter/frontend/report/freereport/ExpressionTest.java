/*
 * Runs expressions through calc against a name-to-value map, renders SQL templates through
 * ExpressionString with a ParametersHolder, checks InputValidator rules and reads a run date from
 * a query. loadSettings runs once before every test and loads the domain properties file by a path
 * relative to the working directory, so the tests must start from the project root. The run-date
 * test also registers its own named domain, "nodate", built from inline properties.
 */
package com.dc.bicenter.frontend.report.freereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.util.DateUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 表达式引擎，经由其调用者：CalculateEngine、ExpressionString、InputValidator
 */
public class ExpressionTest {

	@BeforeClass
	public static void loadSettings() throws Exception {
		DomainSettingManager.init("", new FileInputStream("src/main/webapp/WEB-INF/jdbcDomain.properties"));
	}

	/**
	 * Arguments alternate name, value, so an odd count throws at nameValues[i + 1]; numbers are
	 * passed as strings and the engine is fetched with a null argument.
	 */
	private static Object calc(String expr, Object... nameValues) {
		Map<String, Object> vars = new HashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2)
			vars.put((String) nameValues[i], nameValues[i + 1]);
		return CalculateEngine.getEngine(null).calculate(expr, vars);
	}

	@Test
	public void arithmeticWithNumericStringsAndComparisons() {
		// Uses compareTo rather than equals because BigDecimal equals also compares scale: 1 + 2.5
		// * 2 may come back as 6.0, which equals would reject.
		assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) calc("a + b * 2", "a", "1", "b", "2.5")));
		// The var. prefix names the same variable a, so (1 + 2) / 1 gives 3.
		assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) calc("(var.a + 2) / 1", "a", "1")));
		// "10" and "9" compare as numbers here; compared as text, "10" would sort before "9".
		assertEquals(Boolean.TRUE, calc("a > b", "a", "10", "b", "9"));
		assertEquals(Boolean.TRUE, calc("a = \"x\" and not (b <> 2)", "a", "x", "b", "2"));
	}

	@Test
	public void divisionByZeroIsAnError() {
		// A zero divisor comes back as a result whose text carries the message, not as a thrown
		// exception.
		assertTrue(String.valueOf(calc("a / b", "a", "1", "b", "0")).contains("除数为零"));
	}

	@Test
	public void syntaxErrorIsWrapped() {
		try {
			calc("a # b", "a", "1", "b", "2");
			// AssertionError is not a BicenterException, so it escapes the catch when calc returns
			// normally.
			throw new AssertionError("no error");
		} catch (BicenterException e) {
			assertEquals("表达式语法错误！", e.getMessage());
		}
	}

	@Test
	public void sqlTextWithParameterAndDomainFunction() {
		// sqlWhereIfNotNull is expected to quote each comma-separated item of area and join them
		// with commas, so "a,b" becomes 'a','b'.
		String sql = "select * from t where org='${branch}' ${sqlWhereIfNotNull(var.area,\"and area in ({|'*'|,})\")}";
		Map<String, String> params = new HashMap<String, String>();
		params.put("branch", "001");
		params.put("area", "a,b");
		assertEquals("select * from t where org='001' and area in ('a','b')",
				ExpressionString.parse(sql).getText(new ParametersHolder(null, params)).trim());
		// A quote inside a value is doubled for SQL.
		params.put("area", "O'Brien,x");
		assertEquals("select * from t where org='001' and area in ('O''Brien','x')",
				ExpressionString.parse(sql).getText(new ParametersHolder(null, params)).trim());
		// An empty area drops the whole clause; trim removes the whitespace left behind.
		params.put("area", "");
		assertEquals("select * from t where org='001'",
				ExpressionString.parse(sql).getText(new ParametersHolder(null, params)).trim());
		// 作为SQL执行时，含参数的字符串常量以 ? 传值
		params.put("branch", "O'Brien");
		List<Object> args = new ArrayList<Object>();
		// With an argument list, each quoted literal holding a parameter becomes ?, and its value
		// is added to args in order, with the doubled '' in the literal turned back into one
		// quote.
		assertEquals("select * from t where org=? and n like ?",
				ExpressionString.parse("select * from t where org='${branch}' and n like '%${branch}''s%'").getText(new ParametersHolder(null, params), args));
		assertEquals(Arrays.asList("O'Brien", "%O'Brien's%"), args);
	}

	@Test
	public void descendantsOfAFlatHierarchyMember() {
		// 维度 area 为扁平表：片区 E 下的两个机构同在多行中出现
		assertEquals("001,002", calc("decendants(\"area\", \"E\", \"机构\", \"self\")"));
	}

	@Test
	public void runDateWithoutQueryResultIsToday() {
		// In-memory H2 runs in Oracle mode so sysdate and dual work; the where 1 = 0 query returns
		// no rows, and today's date is expected instead.
		DomainSettingManager.init("nodate", new ByteArrayInputStream(("ds1.jdbc.driver=org.h2.Driver\nds1.jdbc.url=jdbc:h2:mem:nodate;MODE=Oracle\n"
				+ "ds1.jdbc.user=sa\nds1.jdbc.password=\nrundate.datasource=ds1\nrundate.sql=select sysdate from dual where 1 = 0").getBytes()));
		assertEquals(DateUtil.convertDate(new Date(), "yyyyMMdd"), DateUtil.convertDate(RunDateManager.getDate("nodate"), "yyyyMMdd"));
	}

	@Test
	public void validationRuleHoldsOrFails() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("amt", "120");
		// $amt reads the amt parameter: 120 lies inside [100, 1000) and 99 falls below it.
		assertTrue(InputValidator.validateRule("$amt >= 100 and $amt < 1000", params));
		params.put("amt", "99");
		assertFalse(InputValidator.validateRule("$amt >= 100 and $amt < 1000", params));
	}
}
