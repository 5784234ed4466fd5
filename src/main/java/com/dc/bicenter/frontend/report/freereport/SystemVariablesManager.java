/*
 * Resolves report variables for a package. "today" is the current date, "rundate" comes from
 * RunDateManager, and other names are read from DomainSettingManager under "<name>.var.value".
 * Setting values go into a static cache keyed by package and name, which both exist and
 * resolveVariable fill through loadSetting. A name missing for a package is retried with a null
 * package as the global level.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;

import java.util.Date;
import java.util.HashMap;

public class SystemVariablesManager {
    /**
     * Shared across callers and written only in the synchronized loadSetting.
     */
    private static HashMap<String, String> cache = new HashMap<String, String>();

    public static boolean exist(String pack, String variable) {
        if ("today".equalsIgnoreCase(variable) || "rundate".equalsIgnoreCase(variable)) {
            return true;
        }

        // try pack-level-variable
        if (loadSetting(pack, variable)) {
            return true;
        } else if (!StringUtil.isNullOrBlank(pack)) {
            // try global-level-variable
            if (loadSetting(null, variable)) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    public static Object getValue(String pack, String variable) {
        if ("today".equalsIgnoreCase(variable)) {
            return new Date();
        } else if ("rundate".equalsIgnoreCase(variable)) {
            return RunDateManager.getDate(pack);
        } else {
            return resolveVariable(pack, variable);
        }
    }

    /**
     * A package-level miss falls back to getValue with a null pack, and that result is not cached
     * under the package key; with no pack, a miss throws BicenterException.
     */
    private static String resolveVariable(String pack, String variable) {
        String key = CacheKey.genCacheKey(pack, variable);

        if (!cache.containsKey(key)) {
            if (!hasSetting(pack, variable)) {
                if (StringUtil.isNullOrBlank(pack)) {
                    throw new BicenterException("全局变量：" + variable + " 未定义");
                } else {
                    // try global-level variables
                    return (String) getValue(null, variable);
                }
            } else {
                loadSetting(pack, variable);
            }
        }
        return cache.get(key);
    }

    private static boolean hasSetting(String pack, String variable) {
        // 包中变量的键格式为 <variable>.var.value
        return !StringUtil.isNullOrBlank(DomainSettingManager.getSetting(pack, settingKey(variable, "var.value")));
    }

    /**
     * Unlike hasSetting, this accepts an empty value; only null counts as missing.
     */
    private static synchronized boolean loadSetting(String pack, String variable) {
        pack = CacheKey.normalizePackName(pack);

        String value = DomainSettingManager.getSetting(pack, settingKey(variable, "var.value"));

        if (value == null) {
            return false;
        }
        String insKey = CacheKey.genCacheKey(pack, variable);
        cache.put(insKey, value);

        return true;

    }

    /**
     * (" rate ", "var.value") gives "rate.var.value".
     */
    private static String settingKey(String variable, String property) {
        return String.format("%s.%s", variable.trim(), property.trim());
    }

}
