/*
 * Reads a named dictionary's settings and serves its rows keyed by code, with caching. read builds
 * an instance only when a data source is configured, and it fills in defaults for the table, name
 * field and cache duration. getDictionary runs query on first use, and again once TimeoutChecker
 * reports that the cached TimestampedValue has expired. query selects every row and keys it either
 * by the configured id column or by the first value of the row.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.report.QueryTemplate;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.MapListHandler;

/**
 * 字典定义：一张代码表（或一条查询），按代码取各字段的值。配置项（&lt;name&gt; 为字典名）：
 * <ul>
 * <li>&lt;name&gt;.dictionary.datasource：数据源（必须）</li>
 * <li>&lt;name&gt;.dictionary.table.name：表名或 select 语句（缺省为字典名）</li>
 * <li>&lt;name&gt;.dictionary.member.id：代码字段（缺省为第一列）</li>
 * <li>&lt;name&gt;.dictionary.member.name：名称字段（缺省为 name）</li>
 * <li>&lt;name&gt;.dictionary.cache.durance：缓存时长（缺省 1D）</li>
 * </ul>
 */
public class DictionaryDefine {
	private static final String DEFAULT_CACHE_DURANCE = "1D";

	private String pack;
	private String name;
	private String dataSrcName;
	private String tableName;
	private String idField;
	private String nameField;
	private String cacheDurance;

	/**
	 * Holds the cached rows together with their load time. It is null until the first
	 * getDictionary call and is only read or replaced inside the synchronized getDictionary.
	 */
	private TimestampedValue<Map<String, Map<String, Object>>> data;

	private DictionaryDefine() {
	}

	/**
	 * 读取字典配置，未配置时返回 null
	 */
	public static DictionaryDefine read(String pack, String name) {
		String dataSrc = readSetting(pack, name, "dictionary.datasource");
		// A missing or blank data source means the dictionary is not configured.
		if (StringUtil.isNullOrBlank(dataSrc))
			return null;
		DictionaryDefine dict = new DictionaryDefine();
		dict.pack = pack;
		dict.name = name;
		dict.dataSrcName = dataSrc;
		dict.tableName = readSetting(pack, name, "dictionary.table.name");
		if (StringUtil.isNullOrBlank(dict.tableName))
			dict.tableName = name;
		// idField may remain blank; in that case query takes each row's first value as its code.
		dict.idField = readSetting(pack, name, "dictionary.member.id");
		dict.nameField = readSetting(pack, name, "dictionary.member.name");
		if (StringUtil.isNullOrBlank(dict.nameField))
			dict.nameField = "name";
		dict.cacheDurance = readSetting(pack, name, "dictionary.cache.durance");
		if (StringUtil.isNullOrBlank(dict.cacheDurance))
			dict.cacheDurance = DEFAULT_CACHE_DURANCE;
		return dict;
	}

	public String getNameField() {
		return nameField;
	}

	public String getCacheDurance() {
		return cacheDurance;
	}

	/**
	 * 字典数据：代码 -> (字段名 -> 值)，字段名不区分大小写；超过缓存时长后重新查询
	 */
	public synchronized Map<String, Map<String, Object>> getDictionary() {
		Date now = new Date();
		// Because the method is synchronized, at most one caller reloads at a time, and callers
		// waiting behind it then see the fresh data.
		if (data == null || TimeoutChecker.isTimedOut(cacheDurance, data, now)) {
			data = new TimestampedValue<Map<String, Map<String, Object>>>(query(), now);
		}
		return data.getValue();
	}

	private Map<String, Map<String, Object>> query() {
		String source = tableName.trim();
		// A source that starts with select (any case, allowed to span lines) is wrapped as a
		// derived table aliased t. For example, select a from b becomes select * from (select a
		// from b) t. Any other source is used as a table name.
		if (source.toLowerCase().matches("(?s)\\s*select\\s.*"))
			source = String.format("(%s) t", source);
		String sql = String.format("select * from %s", source);

		QueryTemplate<List<Map<String, Object>>> qt = new QueryTemplate<List<Map<String, Object>>>();
		List<Map<String, Object>> rows = qt.doQuery(pack, dataSrcName, sql, new MapListHandler());

		Map<String, Map<String, Object>> dict = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			Object id;
			if (StringUtil.isNullOrBlank(idField)) {
				// With no id field configured, the code is the first value the row map yields; an
				// empty row gets no code.
				id = row.isEmpty() ? null : row.values().iterator().next();
			} else {
				// A configured id column missing from a row fails the whole load.
				if (!row.containsKey(idField))
					throw new BicenterException(String.format("字典 %s 中不存在代码字段 %s！", name, idField));
				id = row.get(idField);
			}
			// Rows with a null code are skipped. Codes are trimmed strings, so a later row with
			// the same code replaces the earlier row's value while keeping its position in the
			// LinkedHashMap.
			if (id != null)
				dict.put(id.toString().trim(), row);
		}
		return dict;
	}

	private static String readSetting(String pack, String name, String key) {
		// The setting key is the trimmed dictionary name plus the suffix; for example, name " area
		// " and key dictionary.datasource give area.dictionary.datasource. Values are trimmed, and
		// null stays null.
		String value = DomainSettingManager.getSetting(pack, String.format("%s.%s", name.trim(), key));
		if (value != null)
			value = value.trim();
		return value;
	}
}
