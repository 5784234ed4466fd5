/*
 * Command-line tool that scans a directory and, for each file ReportTemplatesManager accepts as a
 * template, generates XML twice, with "jxl" then "poi", printing a final count.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.io.File;

public class CompareTemplateFile {
	public static void main(String[] args) {
		String dir;
		if(args.length>0){
			dir = args[0];
		}
		else{
			dir = "I:\\freeReportDir\\rptdef5\\tmpls\\new\\tmp";
		}
		
		if(!new File(dir).exists()){
			System.out.println("the path is not exist!");
		}
		FileInfo fileInfo = FileInfo.getFileInfo(dir);
		int iCount=0;
		for (File file : fileInfo.getFiles())
			if (ReportTemplatesManager.isTemplateFile(file.getName())){
			try {
				System.out.print("生成表样的xml文件：　" + file.getName() + "...");
				ReportTemplatesManager.genXml(dir, file, "jxl");
				ReportTemplatesManager.genXml(dir, file, "poi");
				System.out.println("  完成");
				// A file is counted only when both genXml calls finish; an exception in either
				// skips the increment and the loop moves on.
				iCount++;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		System.out.println("共生成：" + iCount+" 个表样的xml文件");
	}
}
