/*
 * Runs a console self-check of the report settings. It reads the cache directory, the template
 * repository paths and the data source names from DomainSettingManager, wraps each finding in a
 * Result with a level and a message, and prints them to standard output. main builds one instance
 * and runs the cache, repository and data source checks in that order. Whether a directory exists
 * on disk decides between ok and error or warn. Data sources are only listed, at level unknow.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelfChecker {
	public enum ErrorLevel {
		error, warn, ok, unknow
	}

	public static class Result {
		public String settingValue;
		public ErrorLevel errLevel;
		public String msg;

		public Result(String settingValue, ErrorLevel errLevel, String msg) {
			super();
			this.settingValue = settingValue;
			this.errLevel = errLevel;
			this.msg = msg;
		}

		/**
		 * Writes three lines, always in the order level, message, setting value.
		 */
		public void print(PrintStream out) {
			out.println(errLevel);
			out.println(msg);
			out.println(settingValue);
		}
	}

	public static void main() {
		SelfChecker c = new SelfChecker();
		System.out.println("===catche setting===");
		c.checkCacheSetting().print(System.out);

		System.out.println("===repository settting===");
		Map<String, Result> reps = c.checkRepositories();
		for (Result r : reps.values()) {
			System.out.print("=====");
			r.print(System.out);
			System.out.print("=====");
		}
		Map<String, Result> dss = c.checkDataSources();
		for (Result r : dss.values()) {
			System.out.print("=====");
			r.print(System.out);
			System.out.print("=====");
		}
	}

	/**
	 * Only the directory is checked. The live time and the disk limit are read with the fallback
	 * values 7D and 500M and only appear in the ok message.
	 */
	private Result checkCacheSetting() {
		String dir = DomainSettingManager
				.getSetting("", "cache.report.path");
		String liveTime = DomainSettingManager.getSetting(null,
				"cache.report.disk.max.live.time", "7D");
		String maxspace = DomainSettingManager.getSetting(null,
				"cache.report.disk.max", "500M");
		if (new File(dir).exists()) {
			return new Result(dir, ErrorLevel.ok, String.format("缓存生命周期：%s, 最大磁盘空间（非强制）：%s", liveTime, maxspace));
		} else {
			return new Result(dir, ErrorLevel.error, "磁盘缓存配置错误！目录不存在!");
		}
	}

	private Map<String, Result> checkRepositories() {
		// A LinkedHashMap keeps insertion order, so the root entry prints first and the template
		// roots follow in the order getAllTemplateRoot returns them.
		Map<String, Result> reports = new LinkedHashMap<String, Result>();
		// root
		String root = DomainSettingManager.getSetting(null, "report.base.path");
		if (new File(root).exists()) {
			reports.put("report.base.path",
					new Result(root, ErrorLevel.ok, "工作区表样库根目录设置"));
		} else {
			reports.put("report.base.path",
					new Result(root, ErrorLevel.error, "工作区表样库根目录设置错误，目录不存在！"));
		}

		// top path
		for (String item : DomainSettingManager.getAllTemplateRoot()) {
			String path = DomainSettingManager.getSetting(null, item);
			if (new File(path).exists()) {
				reports.put(item, new Result(path, ErrorLevel.ok,
						String.format("%s 表样库目录设置", item.replace(".report.lib", ""))));
			} else {
				reports.put(item, new Result(path, ErrorLevel.warn,
						String.format("%s 表样库目录不存在", item.replace(".report.lib", ""))));
			}
		}

		return reports;
	}

	private Map<String, Result> checkDataSources() {
		// A HashMap gives no fixed print order. Each name is both the key and the stored value, so
		// duplicate names collapse into one entry.
		Map<String, Result> dataSources = new HashMap<String, Result>();
		String[] list = DomainSettingManager.getAllDataSourceNames("");
		for (String p : list) {
			dataSources.put(p, new Result(p, ErrorLevel.unknow, ""));
		}
		return dataSources;
	}
}
