/*
 * Resolves a named data source to a JDBC connection, caching one DataSource per owning package and
 * name in a concurrent map. getConnection decides whether the package or the base settings own the
 * name, then reuses the cached DataSource or builds one under a class lock: a JNDI lookup when a
 * datasource name is configured, otherwise a c3p0 pool from the jdbc settings.
 * preHandleDatasourceName is a separate step that expands ${...} placeholders in a name before
 * lookup.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * 数据源管理：按配置（jdbcDomain.properties）取得数据库连接。
 * <ul>
 * <li>&lt;ds&gt;.datasource.name：应用服务器中的 JNDI 数据源名，配置后优先使用；</li>
 * <li>&lt;ds&gt;.jdbc.url、&lt;ds&gt;.jdbc.driver、&lt;ds&gt;.jdbc.user、&lt;ds&gt;.jdbc.password：
 * 直连数据库，以 c3p0 连接池（每个 包+数据源 一个池）管理。</li>
 * </ul>
 * 包（表样库）的配置文件中未定义该数据源时，使用基础配置中的定义。
 */
public class DataSrcManager {

	/**
	 * Keyed by CacheKey of owner package and name; nothing in this class removes entries, so a
	 * created pool stays in use.
	 */
	private static final Map<String, DataSource> dataSources = new ConcurrentHashMap<String, DataSource>();

	public static Connection getConnection(String packName, String dsName)
			throws ClassNotFoundException, SQLException, PropertyVetoException {
		if (StringUtil.isNullOrBlank(dsName))
			throw new BicenterException("未指定数据源！");
		dsName = dsName.trim();
		String ownerPack = findOwnerPack(packName, dsName);
		String key = CacheKey.genCacheKey(ownerPack, dsName);
		// Lock-free fast path; a miss goes to the synchronized creator, which checks the map
		// again.
		DataSource ds = dataSources.get(key);
		if (ds == null)
			ds = createDataSource(ownerPack, dsName, key);
		return ds.getConnection();
	}

	/**
	 * 数据源名中可含表达式（如 ${var.ds}），按当前查询的参数取值
	 */
	public static String preHandleDatasourceName(String dsName, IContext context) {
		if (StringUtil.isNullOrBlank(dsName))
			return dsName;
		String name = dsName.trim();
		if (context != null && name.indexOf("${") >= 0) {
			ExpressionString expr = ExpressionString.parse(name);
			// With a template file in the context the expression is evaluated against the context;
			// otherwise against the globleParams holder.
			if (context.getAttribute("tmpleFile") != null) {
				name = expr.getText(context, false);
			} else {
				ParametersHolder params = context.getAttribute("globleParams");
				name = expr.getText(params);
			}
			if (name != null)
				name = name.trim();
		}
		return name;
	}

	/**
	 * 包中定义了该数据源时用包的配置，否则用基础配置
	 */
	private static String findOwnerPack(String packName, String dsName) {
		// A blank package, or one defining neither key for this name, resolves to null, meaning
		// the base configuration.
		if (StringUtil.isNullOrBlank(packName))
			return null;
		if (DomainSettingManager.getSetting(packName, dsName + ".datasource.name") != null
				|| DomainSettingManager.getSetting(packName, dsName + ".jdbc.url") != null)
			return packName;
		return null;
	}

	private static synchronized DataSource createDataSource(String packName, String dsName, String key)
			throws ClassNotFoundException, SQLException, PropertyVetoException {
		// Second check under the lock, so concurrent first calls build only one pool per key.
		DataSource ds = dataSources.get(key);
		if (ds != null)
			return ds;

		String jndiName = DomainSettingManager.getSetting(packName, dsName + ".datasource.name");
		if (!StringUtil.isNullOrBlank(jndiName)) {
			ds = lookup(jndiName);
			LoggerAgent.info(DataSrcManager.class, String.format("数据源 %s 使用 JNDI：%s", dsName, jndiName));
		} else {
			String url = DomainSettingManager.getSetting(packName, dsName + ".jdbc.url");
			if (StringUtil.isNullOrBlank(url))
				throw new BicenterException(String.format("数据源 %s 未配置（需设置 %s.jdbc.url 或 %s.datasource.name）！",
						dsName, dsName, dsName));
			String driver = DomainSettingManager.getSetting(packName, dsName + ".jdbc.driver");
			String user = DomainSettingManager.getSetting(packName, dsName + ".jdbc.user");
			String password = DomainSettingManager.getSetting(packName, dsName + ".jdbc.password");

			ComboPooledDataSource pool = new ComboPooledDataSource();
			if (!StringUtil.isNullOrBlank(driver)) {
				// Loading the driver class first makes a bad driver name fail here with
				// ClassNotFoundException.
				Class.forName(driver);
				pool.setDriverClass(driver);
			}
			pool.setJdbcUrl(url);
			if (user != null)
				pool.setUser(user);
			if (password != null)
				pool.setPassword(password);
			pool.setDataSourceName(key);
			// Starts with one connection and grows one at a time up to 20; checkout waits at most
			// 60 s (milliseconds setting) and idle connections are dropped after 30 minutes
			// (seconds setting).
			pool.setInitialPoolSize(1);
			pool.setMinPoolSize(1);
			pool.setAcquireIncrement(1);
			pool.setMaxPoolSize(20);
			pool.setAcquireRetryAttempts(3);
			pool.setCheckoutTimeout(60 * 1000);
			pool.setMaxIdleTime(30 * 60);
			// Connections are tested as they are returned to the pool.
			pool.setTestConnectionOnCheckin(true);
			ds = pool;
			LoggerAgent.info(DataSrcManager.class, String.format("数据源 %s 使用连接池：%s", dsName, url));
		}
		dataSources.put(key, ds);
		return ds;
	}

	private static DataSource lookup(String jndiName) throws SQLException {
		InitialContext ctx = null;
		try {
			ctx = new InitialContext();
			Object obj;
			try {
				// Tries the name as given, then under java:comp/env/ for short resource names;
				// names already starting with java: are not retried.
				obj = ctx.lookup(jndiName);
			} catch (NamingException e) {
				if (jndiName.startsWith("java:"))
					throw e;
				obj = ctx.lookup("java:comp/env/" + jndiName);
			}
			// A bound object that is not a DataSource is rejected rather than cast.
			if (!(obj instanceof DataSource))
				throw new SQLException(String.format("JNDI 名称 %s 不是数据源！", jndiName));
			return (DataSource) obj;
		} catch (NamingException e) {
			throw new SQLException(String.format("查找 JNDI 数据源 %s 出错！", jndiName), e);
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					LoggerAgent.warn(DataSrcManager.class, "", e);
				}
			}
		}
	}
}
