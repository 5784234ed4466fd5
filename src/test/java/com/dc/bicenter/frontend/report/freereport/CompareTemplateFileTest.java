/*
 * Runs the template comparison entry point on a scratch copy of the sample .xls and checks that
 * both the jxl and the POI definition XML come out with the expected header cell.
 */
package com.dc.bicenter.frontend.report.freereport;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * 表样比对：CompareTemplateFile.main &lt;目录&gt; 为每个表样写出 jxl 与 POI 读得的定义（XML）
 */
public class CompareTemplateFileTest {

	@Test
	public void writesJxlAndPoiXml() throws Exception {
		File dir = new File("target/compare-test");
		dir.mkdirs();
		Files.copy(new File("src/main/webapp/WEB-INF/reports/sample.xls").toPath(), new File(dir, "sample.xls").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		File jxl = new File(dir, "sample.xls-jxl.xml"), poi = new File(dir, "sample.xls-poi.xml");
		// Old outputs are removed first so that files left by a previous run cannot make the
		// assertions pass.
		jxl.delete();
		poi.delete();
		CompareTemplateFile.main(new String[] { dir.getPath() });
		for (File f : new File[] { jxl, poi }) {
			String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			assertTrue(xml.startsWith("<FreeReportDefineResultSet") && xml.contains("val=\"账号\""));
		}
	}
}
