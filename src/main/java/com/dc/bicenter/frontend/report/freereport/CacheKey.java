/*
 * Builds lower-cased cache keys from an optional pack name and a report path, e.g. "Pack" and
 * "A.xml" give "pack/a.xml". A blank pack name yields just the path.
 */
package com.dc.bicenter.frontend.report.freereport;

public class CacheKey {
    /**
     * 生成缓存的key
     */
    public static String genCacheKey(String packName, String reportPath) {
        String cacheKey;
        if( StringUtil.isNullOrBlank(packName) ){
            cacheKey = reportPath.toLowerCase();
        }else{
            cacheKey = String.format("%s/%s", packName, reportPath).toLowerCase();
        }
        return cacheKey;
    }
    

    public static String normalizePackName(String packName) {
        if( null == packName ) packName = "";
        return packName.toLowerCase();
    }    
}
