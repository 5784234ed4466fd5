/*
 * Stores each access rule as a UTF-8 JSON text file beside a report's definition file and loads it
 * back as an AccessRule. getRuleFile builds the path from the template path and the rule name.
 * getAccessRule and getRuleDescription treat a missing file as no rule, while saveRule overwrites
 * the file without parsing the JSON.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class AccessRuleManager {
	private static final String deniedAccessDescription = "<span style='font-weight:600;'>不允许</span>任何用户访问";
	
	/**
	 * Replaces any existing file. An IOException while writing is rethrown as BicenterException,
	 * while a failure on close is only printed.
	 */
	public static void writeToFile(String absoFilePath, String text) {
		File absFile = new File(absoFilePath);
		OutputStreamWriter outputWriter = null ;
        try {
        	FileOutputStream os = new FileOutputStream(absFile);
        	outputWriter = new OutputStreamWriter(os, "utf-8");
        	outputWriter.write(text);
        	outputWriter.flush();
        	os.flush();
        } catch (IOException e) {
        	throw new BicenterException(e);
		}  finally {
        	if (outputWriter!= null) {
        		try {
                    outputWriter.close(); 
                } catch (IOException e) {
                    e.printStackTrace();
                }
        	}
        }
	}

	/**
	 * Throws RuntimeException when the file is missing. Each line read gets the platform line
	 * separator appended, including the last one, and errors on close are ignored.
	 */
	public static String readFromFile(String absoFilePath) throws IOException {
        String text = "";
        InputStreamReader reader = null;
		try {
			if (!new File(absoFilePath).exists()) {
				throw new RuntimeException("" + absoFilePath + " file not exist!");
			}
    		reader = new InputStreamReader(new FileInputStream(absoFilePath), "UTF-8");
    		BufferedReader bufferReader = new BufferedReader(reader);
    		while(bufferReader.ready()) {
    			text = text + bufferReader.readLine()+System.getProperty("line.separator");
    		}
    	} finally {
    		try {
    			reader.close();
    		} catch (Exception e) {
    			
    		}
    	}
    	return text;
	}
	
	public static AccessRule getAccessRule(String templeFilePath, String ruleName) {
		AccessRule rule = null;
		File ruleFile = getRuleFile(templeFilePath, ruleName);
		if (ruleFile.exists()) {
			try {
				rule = AccessRule.readFromJson(readFromFile(ruleFile.getAbsolutePath()));
			} catch (Exception e) {
				throw new BicenterException("读规则文件出错!", e);
			}
		}
		return rule;
	}

	/**
	 * With no rule file, HTML callers get the fixed description that no user may access, and other
	 * content types get null.
	 */
	public static String getRuleDescription(String templeFilePath, String ruleName, String contentType) {
		String description = null;
		final AccessRule accessRule = getAccessRule(templeFilePath, ruleName);
		if (accessRule != null) {
			description = accessRule.getDescription(contentType);
		} else {
			if ("text/html".equalsIgnoreCase(contentType)) {
				description = deniedAccessDescription;
			}
		}
		return description;
	}
	
	public static void saveRule(String templeFilePath, String ruleName, String json) {
		final File ruleFile = getRuleFile(templeFilePath, ruleName);
		writeToFile(ruleFile.getAbsolutePath(), json);
	}
	
	private static File getRuleFile(String templeFilePath, String ruleName) {
		String absoBicTrunkName = FreeReportMdxResultSetFileLocator.getDefFileFullPathName(templeFilePath);
		if (ReportTemplatesManager.isTemplateFile(absoBicTrunkName)) {
			absoBicTrunkName = FileUtil.trunkExtName(absoBicTrunkName);
		}
		// Example: base X and rule name view give X.view.rule. The base is the definition file
		// path, passed through FileUtil.trunkExtName when ReportTemplatesManager reports it as a
		// template file.
		String accessRuleFileName = String.format("%s.%s.rule", absoBicTrunkName, ruleName);
		return new File(accessRuleFileName);
	}
}
