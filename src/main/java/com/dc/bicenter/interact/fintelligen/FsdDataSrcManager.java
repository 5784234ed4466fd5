package com.dc.bicenter.interact.fintelligen;

/**
 * Fintelligen数据源管理的日志分类（维度数据读取的日志记在此名下）。
 * 替身（stand-in）：宿主产品Fintelligen不在本工程中。
 */
public class FsdDataSrcManager {
}
