package com.dc.bicenter.expression;

import java.io.Serializable;

/**
 * 表达式中的变量。值由调用方按 getType() 与 getKey() 取得后用 setValue 设置。
 * 同一表达式中 key 相同的引用共用一个 Variable。
 */
public class Variable implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Type {
		/** 参数：var.x、var[x]、$x 或裸名称 x；key 为 var.x */
		var,
		/** request.x */
		request,
		/** session.x、session.x.method() */
		session,
		/** 单元格：A1、alias!A1 */
		cell,
		/** 单元格区间：A1:B3、alias!A1:B3，值为 List */
		cell_range,
		/** 数据集字段：q1.FIELD */
		ds_val,
		/** 集合字段：ds!(col=value,...)field，初始值为其 ContextFreeDatasetDefine */
		context_free_ds_val,
		/** 数据集聚合：aggrSum(q1.FIELD)、count(q1) */
		ds_func,
		/** 分组聚合：groupAggrSum(q1.FIELD, 分组字段...) */
		ds_group_func,
		/** 字典：dict(字典名, 键[, 取值字段]) */
		dictionary,
		/** 引用报表的单元格：[引用名称]!B5 */
		report_ref,
		/** 未知类型（解析器不产生，按参数处理） */
		unknow
	}

	private final Type type;
	private final String key;
	/** 按类型解析出的定义（集合字段为其 ContextFreeDatasetDefine，也是初始值） */
	final Object def;
	private Object value;

	Variable(Type type, String key, Object def) {
		this.type = type;
		this.key = key;
		this.def = def;
		this.value = type == Type.context_free_ds_val ? def : null;
	}

	public Type getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** 已赋值：值非 null，且不是集合字段的定义（占位） */
	public boolean isSet() {
		return value != null && !(value instanceof Expression.ContextFreeDatasetDefine);
	}

	/** 回到初始状态（集合字段回到其定义） */
	public void reset() {
		this.value = type == Type.context_free_ds_val ? def : null;
	}

	@Override
	public String toString() {
		return key + "=" + (isSet() ? String.valueOf(value) : "<未赋值>");
	}
}
