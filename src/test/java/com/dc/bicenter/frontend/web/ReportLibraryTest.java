package com.dc.bicenter.frontend.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.bicenter.frontend.report.freereport.DomainSettingManager;
import com.dc.bicenter.frontend.report.freereport.ReportPackage;
import com.dc.bicenter.frontend.report.freereport.ReportTemplatesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * 表样库：把 WEB-INF/reportlib/samplelib 编译、打包成设置 samplelib.report.lib 所指的库，
 * 再以 samplelib/libsample.xlsx 打开（数据源 libds 只在库自己的 jdbcDomain.properties 中）
 */
public class ReportLibraryTest extends WebTestBase {

	@Test
	public void reportFromPackedLibrary() throws Exception {
		File dir = new File("target/reportlib-build/samplelib");
		dir.mkdirs();
		for (String name : new String[] { "libsample.xlsx", "jdbcDomain.properties" })
			Files.copy(new File("src/main/webapp/WEB-INF/reportlib/samplelib", name).toPath(), new File(dir, name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		ReportTemplatesManager.main(new String[] { dir.getPath(), "jxl" });
		String lib = DomainSettingManager.getSetting(null, "samplelib.report.lib");
		ReportPackage.main(new String[] { "pack", dir.getPath(), lib });
		List<String> entries = Arrays.asList(ReportPackage.list(lib));
		assertTrue(entries.contains("libsample.xlsx.obj") && entries.contains("jdbcDomain.properties"));
		ReportPackage.main(new String[] { "unpack", lib, "target/reportlib-unpacked" });
		assertTrue(new File("target/reportlib-unpacked/libsample.xlsx.obj").isFile());

		String html = getFinished("RegularReport?type=samplelib/libsample.xlsx&branch=002");
		assertTrue(html.contains("表样库示例：机构列表"));
		assertTrue(html.contains("城东支行"));
		assertFalse(html.contains("总行营业部"));
		assertTrue(get("RegularReport?type=samplelib/nothere.xlsx").contains("报表库中不存在名为：nothere.xlsx 的表样"));
	}

	@Test
	public void unpackArchiveWithFolderEntries() throws Exception {
		// 其他压缩工具打的包带有目录项
		File zip = new File("target/reportlib-folders.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("sub/"));
			out.putNextEntry(new ZipEntry("sub/jdbcDomain.properties"));
			out.write("a=1".getBytes("UTF-8"));
		}
		ReportPackage.main(new String[] { "unpack", zip.getPath(), "target/reportlib-folders" });
		assertTrue(new File("target/reportlib-folders/sub/jdbcDomain.properties").isFile());
	}
}
