/*
 * Copies both sample templates into a scratch folder, runs the template compiler with the jxl
 * reader, and reloads the serialized .xls definition to check its title and first locator
 * parameter.
 */
package com.dc.bicenter.frontend.report.freereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.bicenter.util.ObjectUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * 表样编译作业：ReportTemplatesManager.main &lt;目录&gt; &lt;poi|jxl&gt; 为每个表样写出 .obj
 */
public class TemplateCompilerTest {

	@Test
	public void compilesEachTemplateToObj() throws Exception {
		File dir = new File("target/compile-test");
		dir.mkdirs();
		for (String name : new String[] { "sample.xlsx", "sample.xls" })
			Files.copy(new File("src/main/webapp/WEB-INF/reports", name).toPath(), new File(dir, name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		// Deleting the old .obj lets the exists check show that this run wrote it.
		new File(dir, "sample.xls.obj").delete();
		ReportTemplatesManager.main(new String[] { dir.getPath(), "jxl" });
		File obj = new File(dir, "sample.xls.obj");
		assertTrue(obj.exists());
		ReportDefine define = (ReportDefine) ObjectUtil.loadObject(obj.getPath());
		assertEquals("机构账户余额明细表（xls）", define.getTitle());
		// Only the locator map's first value is read, so branch must be its first entry.
		assertEquals("branch", define.getLocatorParams().values().iterator().next().getVarName());
		assertTrue(new File(dir, "sample.xlsx.obj").exists());
	}
}
