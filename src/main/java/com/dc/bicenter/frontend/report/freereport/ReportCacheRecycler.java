/*
 * Base class for report cache cleaners; each subclass implements doRecycle. The constructor
 * replaces the default disk-space and lifetime limits with values from domain settings, and
 * helpers throttle runs, read free disk space and check whether a file is in use.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.util.NumberUtil;

import java.io.File;
import java.util.Date;

public abstract class ReportCacheRecycler {

	protected String cachePath;

	/**
	 * 执行垃圾回收的频率
	 */
	protected long exeRecycleInterval = 10 * 1000;
	
	/**
	 * Both this field and exeRecycleInterval are in milliseconds, matching Date.getTime.
	 */
	protected long lastExeRecycleTime = 0;
	
	/**
	 * 最后一次创建缓存的时间
	 */
	protected Date lastBuildTime;
	
	protected FileCacheHierarchy.CacheContents cache;
	
	protected String cacheRootPath = FreeReportMdxResultSetFileLocator.getCacheFilePath();
	
	/**
	 * That is 500 * 1024 * 1024 = 524,288,000 bytes.
	 */
	protected long maxAllowDiskSpace = 1024 * 1024 * 500;//默认总空间上限500M

	/**
	 * 缓存的最大存活时间
	 */
	protected long defaultCacheTime = 60 * 60;//默认1个小时
	
	public ReportCacheRecycler() {
		try {
			// A missing or invalid setting comes back as -1, which keeps the default; only
			// positive values replace it.
			long diskSpaceSetting = readDiskSpaceSetting("cache.report.disk.max");
			if(diskSpaceSetting > 0 && diskSpaceSetting != this.maxAllowDiskSpace) {
				maxAllowDiskSpace = diskSpaceSetting;
				LoggerAgent.info(ResourceMonitor.class, "cache.report.disk.max="+diskSpaceSetting);
			}
			
			long intervalSetting = this.readIntervalSetting("cache.report.disk.max.live.time");
			if(intervalSetting > 0 && intervalSetting != this.defaultCacheTime) {
				this.defaultCacheTime = intervalSetting;
				LoggerAgent.info(ResourceMonitor.class, "cache.report.disk.max.live.time="+intervalSetting);
			}
		}catch(Throwable e) {
			e.printStackTrace();
		}
	}
	
	public abstract void doRecycle();
	
	protected boolean allowToRecycle() {
		// The first call always passes because the last run time starts at 0. After that, with the
		// 10 s interval, a call 4 s later is refused and one 12 s later passes.
		long nowTime = new Date().getTime();
		if((nowTime - lastExeRecycleTime) < exeRecycleInterval)
			return false;
		lastExeRecycleTime = nowTime;
		return true;
	}
	
	protected long getDiskFreeSpace() {
		File file = new File(cacheRootPath);  
		// File.getFreeSpace returns 0 when the path names no partition.
		return  file.getFreeSpace();
	}

	protected long readDiskSpaceSetting(String cfgKey) {
		try {
			String cfgVal 	= DomainSettingManager.getSetting(null, cfgKey);
			if(cfgVal == null)
				return -1;
			cfgVal = cfgVal.trim().toUpperCase();
			// 2G gives 2 * 1024^3 bytes, 300M gives 300 * 1024^2, and a bare number is read as
			// gigabytes. longValue truncates before scaling, so 1.5G gives 1 GiB.
			if(cfgVal.endsWith("G")) {
				cfgVal = cfgVal.substring(0, cfgVal.length() - 1);
				if(!NumberUtil.isNumber(cfgVal))
					throw new BicenterException(String.format("%s : 配置项不正确！", cfgKey));
				return NumberUtil.parseNumber(cfgVal).longValue()  * 1024 * 1024 * 1024;
			}
			
			if(cfgVal.endsWith("M")) {
				cfgVal = cfgVal.substring(0, cfgVal.length() - 1);
				if(!NumberUtil.isNumber(cfgVal))
					throw new BicenterException(String.format("%s : 配置项不正确！", cfgKey));
				return NumberUtil.parseNumber(cfgVal).longValue()  * 1024 * 1024;
			}
			
			if(!NumberUtil.isNumber(cfgVal))
				throw new BicenterException(String.format("%s : 配置项不正确！",cfgKey));
			return NumberUtil.parseNumber(cfgVal).longValue()  * 1024 * 1024 * 1024;
		}catch(Exception e) {
			return -1;
		}
	}
	
	protected long readIntervalSetting(String cfgKey) {
		try {
			String cfgVal 	= DomainSettingManager.getSetting(null, cfgKey);
			if(cfgVal == null)
				return -1;
			return DomainSettingManager.parseSecondsFromSettingVal(cfgVal);
		}catch(Exception e) {
			return -1;
		}
	}
	
	protected boolean isInuse(File file) {
		return ResourceManager.isInuse(file);
	}
}
