/*
 * Background sampler meant to run on its own thread: every five seconds it reads the system load
 * average and records whether the machine is free. cpuIsFree reports that flag only when
 * monitoring is enabled by setting.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * 周期性采样系统负载；设置cpu.monitor=true时启用，未启用时CPU总视为空闲。
 */
public class CpuMonitor implements Runnable {
	private static volatile boolean free = true;

	public static boolean isAllowToMonitor() {
		return "true".equalsIgnoreCase(DomainSettingManager.getSetting(null, "cpu.monitor"));
	}

	public static boolean cpuIsFree() {
		return !isAllowToMonitor() || free;
	}

	@Override
	public void run() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		while (true) {
			double load = os.getSystemLoadAverage();
			// Free when load is under 80% of the processor count, e.g. below 6.4 on 8 processors;
			// a negative load, meaning unavailable, counts as free.
			free = load < 0 || load < os.getAvailableProcessors() * 0.8;
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				LoggerAgent.error(CpuMonitor.class, e.getMessage(), e);
				return;
			}
		}
	}
}
