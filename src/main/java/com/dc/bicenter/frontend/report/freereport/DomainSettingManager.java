/*
 * Loads and serves web-application configuration. Per-domain properties are kept in memory,
 * together with key files named by those properties, an optional i18n captions file and the
 * session cookie name. The servlet-context init is the entry point: it may read the cookie name
 * from weblogic.xml, then loads jdbcDomain.properties as the base domain "", then reads the key
 * files that those properties point to, then loads captions. All properties are stored with
 * lower-cased keys, so lookups such as getSetting lower-case the requested key to match. The
 * static maps are shared by every caller for the life of the class.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.web.app.config.XmlReaderUtils;
import com.dc.bicenter.util.NumberUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import org.xml.sax.XMLReader;

public class DomainSettingManager {
		
	
	/**
	 * Set only after a properties file has been parsed and stored; getSetting uses a null value to
	 * tell "not initialised" apart from "key absent".
	 */
	private static Date loadTime = null;
	/**
	 * Keyed by CacheKey.normalizePackName(domainId); the base configuration from the servlet init
	 * is stored under "".
	 */
	private static ConcurrentHashMap<String, Properties> domainProperties = new ConcurrentHashMap<String, Properties>();
	/**
	 * Maps the text before the first dot of a ".hierarchy.key" property name to the content of the
	 * file that property names.
	 */
	private static ConcurrentHashMap<String, String> rsaKeys = new ConcurrentHashMap<String, String>();
	
    private static  Properties i18nProperties=null;
    
    /**
     * Once non-blank, getCookieName returns this value without consulting the properties again.
     */
    private static String cookieName = null;
	
    
	/**
	 * Order matters: loadRSAKeyContent iterates over domainProperties, so the base properties must
	 * be stored first. Any failure in this block is rethrown as a BicenterException. The captions
	 * load runs after the finally block and swallows its own errors.
	 */
	public synchronized static void init(ServletContext context) {
		InputStream srcStream = null;
		InputStream weblogicxmlStream=null;
		try {
			srcStream = context.getResourceAsStream("/WEB-INF/jdbcDomain.properties");
			// weblogic.xml is only read when the container's server info contains "weblogic",
			// case-insensitively.
			if(context.getServerInfo().toLowerCase().indexOf("weblogic")>-1){
				weblogicxmlStream = context.getResourceAsStream("/WEB-INF/weblogic.xml");
				loadCookieName(weblogicxmlStream);
			}
			
			DomainSettingManager.init("", srcStream);
			loadRSAKeyContent(context);
		} catch (Throwable th) {
			throw new BicenterException("读配置信息出错！", th);
		} finally {
			if (srcStream != null) {
				try {
					srcStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(weblogicxmlStream!=null){
				try {
					weblogicxmlStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		loadI18nSetting(context,"captions.properties");
	}
	
	/**
	 * The cookie name is searched under root, then session-descriptor (exact match), then
	 * session-param, then param-name and param-value (both case-insensitive). The first
	 * session-param whose name is CookieName and whose value is non-blank wins and ends the
	 * search. With no match, cookieName keeps its previous value.
	 */
	private static void loadCookieName(InputStream srcStream) throws ValidityException, ParsingException, IOException{
		
		if (srcStream==null)
			return;
		
		XMLReader parser = XmlReaderUtils.getParser();
		Builder builder = new Builder(parser, false);
		Element rootElement= builder.build(srcStream, null).getRootElement();
		
		String paramName=null;
		String paramValue =null;
		
		Elements elements = rootElement.getChildElements();
		for(int i=0;i<elements.size();i++){
			if("session-descriptor".equals(elements.get(i).getLocalName())){
				Elements elements2=elements.get(i).getChildElements();
				
				for(int k=0;k<elements2.size();k++){
					if("session-param".equalsIgnoreCase(elements2.get(k).getLocalName())){
						Elements elements3=elements2.get(k).getChildElements();
						for(int j=0;j<elements3.size();j++){
							if("param-name".equalsIgnoreCase(elements3.get(j).getLocalName())){
								paramName=elements3.get(j).getValue();
							}else if("param-value".equalsIgnoreCase(elements3.get(j).getLocalName())){
								paramValue=elements3.get(j).getValue();
							}				
						}
						
						if("CookieName".equalsIgnoreCase(paramName) && !StringUtil.isNullOrBlank(paramValue)){
							cookieName=paramValue;
							return;
						}
					}
					
				}
				
			}

		}
		
	}
	
	/**
	 * Stores only after a successful parse, so on an exception neither the map nor loadTime
	 * changes. The caller's stream is closed here in every case.
	 */
	public static void init(String domainId, InputStream srcStream) {
		Date curDate = new Date();
		Properties p = new Properties();
		InputStreamReader in = null;
		ByteArrayInputStream bis = null;
		try {
			in = new InputStreamReader(srcStream,"UTF-8");
			
			/* 兼容没有 Properties.load(Reader) 方法的旧版本 JDK */
			try {
				p.load(in);
			}catch(NoSuchMethodError e) {
				StringBuilder sb = new StringBuilder();
				CharBuffer sb1 = CharBuffer.allocate(1000);
				int re = 0;
				while ( (re=in.read(sb1)) > 0) {
					sb.append(sb1.array(), 0, re);
					sb1.clear();
				}

				bis = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
				p.load(bis);
			}finally {
				if(bis!=null)
					bis.close();
			}
			
			// Keys are lower-cased before storing; an existing entry for the same normalized
			// domain is replaced.
			domainProperties.put(CacheKey.normalizePackName(domainId), toLowerCaseKey(p));
			loadTime = curDate;
		} catch (Throwable t) {
			throw new BicenterException("读配置信息出错！", t);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (srcStream != null) {
				try {
					srcStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Looks under /WEB-INF/. A missing resource or any read error leaves i18nProperties unchanged.
	 */
	public static void loadI18nSetting(ServletContext context, String resource) {
		InputStream srcStream = null;
		try {
			srcStream=context.getResourceAsStream("/WEB-INF/"+resource);
			if (srcStream==null)
				return;
			
			Properties properties = new Properties();
			 InputStreamReader in=null;
			 ByteArrayInputStream bis=null;
			
			 in = new InputStreamReader(srcStream,"UTF-8");
			 properties.load(in);
			 i18nProperties= properties;
			 
		} catch (Throwable t) {
			// 读取失败时忽略，不影响启动
		} finally {
			if (srcStream != null) {
				try {
					srcStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Builds a new Properties rather than changing p. If two keys differ only in case, the one
	 * iterated last overwrites the other.
	 */
	public static Properties toLowerCaseKey(Properties p) {
		Properties properties = new Properties();
		for(Object key : p.keySet()){
			properties.put(((String)key).toLowerCase(), p.get(key));
		}
		return properties;
	}

	/**
	 * Example: the property "sales.hierarchy.key=keys/s.txt" reads /WEB-INF/keys/s.txt and stores
	 * its text under "sales". Bytes are gathered in 1024-byte reads and turned into a String with
	 * the platform default charset.
	 */
	public static void loadRSAKeyContent(ServletContext ctx) {
		for(Properties dbMem : domainProperties.values()) {
			for(Map.Entry<Object, Object> dbItem : dbMem.entrySet()) {
				
				if(dbItem.getKey().toString().endsWith(".hierarchy.key")) {
					InputStream res = ctx.getResourceAsStream("/WEB-INF/" + dbItem.getValue());
					
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					try {
						byte[] bs = new byte[1024];
						int re = 0;
						while ((re=res.read(bs)) > 0) {
							bo.write(bs, 0, re);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					String rsaKey = dbItem.getKey().toString();
					rsaKeys.put(rsaKey.substring(0, rsaKey.indexOf(".")), bo.toString());
				}
			}
		}
	}
	
	public static String getRSAKey(String pkid) {
		return rsaKeys.get(pkid);
	}
	
	/**
	 * A blank domainId falls back to the base "" entry. An unknown domain yields null.
	 */
	private static Properties getDomainProperties(String domainId){
		if(StringUtil.isNullOrBlank(domainId)){
			return getBaseProperties();
		}
		return domainProperties.get(CacheKey.normalizePackName(domainId));
	}
	
	public static Properties getBaseProperties(){
		return domainProperties.get("");
	}
	
	public static String getSetting(String packName, String key) {
		return getSetting(packName, key, null);
	}
	
	/**
	 * The first non-blank result is cached in the static field, so later calls ignore packName.
	 * "JSESSIONID" is returned when neither weblogic.xml nor the setting gives a name.
	 */
	public static String getCookieName(String packName) {
		
		if (!StringUtil.isNullOrBlank(cookieName))
			return cookieName;
		
		cookieName= getSetting(packName,"user.session.cookie.name",null);
		
		if (StringUtil.isNullOrBlank(cookieName)){
			return "JSESSIONID";
		}
		return cookieName;
		
	}
	
	/**
	 * Returns whole keys, suffix included, from the base properties only.
	 */
	public static String[] getAllTemplateRoot() {
		ArrayList<String> list = new ArrayList<String>();
		for (Iterator<Object> iterator = getBaseProperties().keySet().iterator(); iterator
				.hasNext();) {
			String key = (String) iterator.next();
			if (key.endsWith(".report.lib")) {
				list.add(key);
			}
		}
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Collects the prefix of keys ending in either suffix. The set merges a name defined both
	 * ways. Example: "a.datasource.name" and "a.jdbc.url" give one entry, "a".
	 */
	public static String[] getAllDataSourceNames(String packName) {
		HashSet<String> list = new HashSet<String>();
		for (Iterator<Object> iterator = getDomainProperties(packName).keySet().iterator(); iterator
				.hasNext();) {
			String key = (String) iterator.next();
			
			if (key.endsWith(".datasource.name")) {
				list.add(key.replace(".datasource.name", ""));
			} else if(key.endsWith(".jdbc.url")) {
				list.add(key.replace(".jdbc.url", ""));
			}
		}
		
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * String.replace removes every occurrence of suffix, not only the trailing one. The HashSet
	 * makes the returned order unspecified.
	 */
	private static String[] getNamesWithSuffix(String packName, String suffix) {
		HashSet<String> list = new HashSet<String>();
		for (Iterator<Object> iterator = getDomainProperties(packName).keySet().iterator(); iterator
				.hasNext();) {
			String key = (String) iterator.next();
			if (key.endsWith(suffix)) {
				list.add(key.replace(suffix, ""));
			}
		}
		return list.toArray(new String[list.size()]);
	}
	
	public static String[] getAllHierarchyNames(String packName) {
		return getNamesWithSuffix(packName, ".hierarchy.datasource");
	}
	
	public static String[] getAllDictionaryNames(String packName) {
		return getNamesWithSuffix(packName, ".dictionary.datasource");
	}

	public static String[] getAllVarValueNames(String packName) {
		return getNamesWithSuffix(packName, ".var.value");	}

	public static String[] getAllReportLibNames(String packName) {
		return getNamesWithSuffix(null, ".report.lib");	
	}

	public static String[] getAllChartColorNames(String packName) {
		return getNamesWithSuffix(null, ".color");	
	}

	/**
	 * Unlike the suffix helpers, this keeps the full key, including the "dashboard.color." prefix.
	 */
	public static String[] getAllDashboardColorKey(String packName) {
		HashSet<String> set = new HashSet<String>();
		for (Iterator<Object> iterator = getDomainProperties(packName).keySet().iterator(); iterator
				.hasNext();) {
			String key = (String) iterator.next();
			if(key.startsWith("dashboard.color.")){
				set.add(key);
			}
		}
		return set.toArray(new String[set.size()]);
	}

	/**
	 * 根据jdbcdomain参数值，获取对应配置中的信息值
	 * @param packName
	 * @param key
	 * @param defVal
	 * @return
	 */
	public static String getSetting(String packName, String key, String defVal) {
		// Lower-cased to match the keys stored by toLowerCaseKey.
		key = key.toLowerCase();
		Properties baseProp = getBaseProperties();
		if(!StringUtil.isNullOrBlank(packName)){
			baseProp = getDomainProperties(packName);
		}
		// Returns null here even when defVal is given.
		if (baseProp==null) return null;
		// A present key yields its trimmed value. A non-String value makes getProperty return
		// null, so defVal is used instead.
		if (baseProp.containsKey(key)) {
			String val = baseProp.getProperty(key);
			if (val != null) {
				val = val.trim();
			} else {
				val = defVal;
			}
			return val;
		} else {
			// An absent key before any successful load is treated as an uninitialised environment
			// rather than returning defVal.
			if(loadTime==null){
				throw new BicenterException("运行环境未正常初始化！");
			}
			return defVal;
		}
	}

	/**
	 * 以秒为单位解析配置值。配置值格式应为[数字]D或[数字]H或[数字]M或[数字]
	 * 例如7m（7分钟）,1d（1天）,10（10天）
	 * @param settingVal
	 * @return
	 */
	public static long parseSecondsFromSettingVal(String settingVal) {
		// Blank input yields -1. Examples: "7m" gives 7*60 = 420, "1d" gives 86400, and a bare
		// "10" is read as days: 10*86400 = 864000.
		if (StringUtil.isNullOrBlank(settingVal)) return -1;
		settingVal = settingVal.trim().toUpperCase();
		
		String tmpVal;
		if (settingVal.endsWith("D")) {
			tmpVal = settingVal.substring(0, settingVal.length() -1);
			if (NumberUtil.isNumber(tmpVal)) {
				return NumberUtil.parseNumber(tmpVal).longValue() * 24 * 60 * 60;
			} else {
				throw new BicenterException("配置文件中，时间值表达语法错误！");
			}
		}else if (settingVal.endsWith("H")) {
			tmpVal = settingVal.substring(0, settingVal.length() -1);
			if (NumberUtil.isNumber(tmpVal)) {
				return NumberUtil.parseNumber(tmpVal).longValue() * 60 * 60;
			} else {
				throw new BicenterException("配置文件中，时间值表达语法错误！");
			}
		}else if (settingVal.endsWith("M")) {
			tmpVal = settingVal.substring(0, settingVal.length() -1);
			if (NumberUtil.isNumber(tmpVal)) {
				return NumberUtil.parseNumber(tmpVal).longValue() * 60;
			} else {
				throw new BicenterException("配置文件中，时间值表达语法错误！");
			}
		}else {
			if (NumberUtil.isNumber(settingVal)) {
				return NumberUtil.parseNumber(settingVal).longValue() * 24 * 60 * 60;
			} else {
				throw new BicenterException("配置文件中，时间值表达单位错误！");
			}
		}
	}
	
	/**
	 * Accepts a day part and an hour part in either order. For "12D12H", the text after the D,
	 * "12H", gives 43200 and "12D" gives 1036800, for 1080000 in total. "12H12D" splits at the H
	 * and gives the same total. Input ending in neither H nor D, such as "5M", returns -1.
	 */
	public static long parseSecondsFromStr(String settingVal) {
		if (StringUtil.isNullOrBlank(settingVal)) return -1;
		settingVal = settingVal.trim().toUpperCase();
		
		long secs=-1;
		
		if (settingVal.endsWith("H")) {
			// 12D12H
			if (settingVal.indexOf("D")>0) {
				secs=parseSecondsFromSettingVal(settingVal.substring(settingVal.indexOf("D")+1))+parseSecondsFromSettingVal(settingVal.substring(0,settingVal.indexOf("D")+1));
			} else {
			// 12H
				secs=parseSecondsFromSettingVal(settingVal);
			}
		} else if (settingVal.endsWith("D")) {
			// 12H12D
			if (settingVal.indexOf("H")>0) {
				secs=parseSecondsFromSettingVal(settingVal.substring(settingVal.indexOf("H")+1))+parseSecondsFromSettingVal(settingVal.substring(0,settingVal.indexOf("H")+1));
			} else {
				// 12D
				secs=parseSecondsFromSettingVal(settingVal);
			}
		} 
		return secs;
	}
	
	/**
	 * A new controller is built on each call, wired with the current user info provider.
	 */
	public static IAccessController getAccessController() {
		IAccessController ctrl = new AccessControllerImpl();
		ctrl.setUserInfoProvider(InterfaceManager.getUserInfoProvider());
		return ctrl;
	}

	/**
	 * Null until loadI18nSetting has loaded the captions file.
	 */
	public static Properties getI18nSetting() {
		return i18nProperties;
	}
	
	/**
	 * Reads a weblogic.xml from a local file through loadCookieName and prints the cookie name
	 * found, or null.
	 */
	public static void main(String[] args) {
	    InputStream weblogicxmlStream=null;
		try {
			
			weblogicxmlStream = new FileInputStream("I:\\weblogic.xml");
			
			loadCookieName(weblogicxmlStream);
			
			System.out.println(cookieName);
		} catch (Exception e) {
		e.printStackTrace();
		}finally {
			if(weblogicxmlStream!=null){
				try {
					weblogicxmlStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
}
