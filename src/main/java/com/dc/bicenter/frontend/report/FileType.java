package com.dc.bicenter.frontend.report;

public enum FileType {
	dynamic, //动态报表
	snapshot, //快照报表
	parameterized, //参数报表
	dashboard, //仪表盘报表
	dataSource, //数据源报表
	kpireport //指标报表
}
