/*
 * Loads a dimension hierarchy from an HTTP data provider and turns its flat JSON rows into a tree
 * of header cells. getHierarchy builds the request URL from the data source setting plus the
 * caption pattern, and opens a connection with the RSA key looked up by name. It then reads the
 * body and parses it as a JSON array. Each row becomes a cell: rows without a pId go to the top
 * level, others go under a parent already seen, and rows whose parent comes later are attached in
 * extra passes. Failures return null and are kept in lastError.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.report.result.Header;
import com.dc.bicenter.frontend.report.result.HeaderCell;
import com.dc.bicenter.frontend.report.result.SortedHeaderCell;
import com.dc.bicenter.net.HttpURLConnectionUtil;
import com.dc.bicenter.util.JsonUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class UrlHierarchyDefine extends HierarchyDefine {
    /**
     * Holds the exception from the latest failed getHierarchy call and is reset to null on
     * success, so callers can check it when null comes back.
     */
    private Exception lastError = null;

    public Exception getLastError() {
        return lastError;
    }

    @Override
    public Header getHierarchy() {
        try {
            String rsaKey = DomainSettingManager.getRSAKey(name);
            HttpURLConnection conn = HttpURLConnectionUtil.getValidateConnection(buildDataUrl(), rsaKey, 0);
            if (null == conn)
                throw new BicenterException(String.format("访问服务器%s出错", buildDataUrl()));
            InputStream is = conn.getInputStream();
            StringBuffer result = new StringBuffer();
            String line = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            while (null != (line = reader.readLine())) {
                result.append(line);
            }

            reader.close();
            // A provider reports failure with a plain-text body beginning with error, in any case,
            // instead of JSON.
            if (result.toString().toLowerCase().startsWith("error")) {
                throw new BicenterException("读取维度数据错误,数据提供者返回信息：\r\n" + result);
            }

            JSONArray json = null;
            try {
                json = JsonUtil.String2JSONArray(result.toString());
            } catch (Exception ex) {
                throw new BicenterException("读取维度数据错误,数据提供者返回信息：\r\n" + result);
            }
            // cache is the inherited members map itself, so attached nodes stay registered there
            // by id after the call, and entries already in it can act as parents.
            HashMap<String, HeaderCell> cache = members;
            HashMap<String, HeaderCell> orphans = new HashMap<String, HeaderCell>();
            Header h = new Header();
            for (int i = 0; i < json.length(); i++) {
                JSONObject o = json.getJSONObject(i);
                String memberName = String.valueOf(o.get("id"));
                String parentName = null;
                // A row whose id equals its pId, ignoring case, is taken as the root and adds no
                // cell; a missing pId leaves parentName null and makes the row top-level.
                if (o.has("pId")) parentName = String.valueOf(o.get("pId"));
                // 根
                if (memberName.equalsIgnoreCase(parentName))
                    continue;
                HeaderCell node = createHeaderCell(o);

                if (null == parentName) {
                    h.addCell(node);
                    cache.put(memberName, node);
                } else if (cache.containsKey(parentName)) {
                    HeaderCell parent = cache.get(parentName);
                    parent.addCell(node);
                    cache.put(memberName, node);
                } else {
                    // The parent may still appear later in the array, so the node waits in orphans
                    // instead of being dropped.
                    orphans.put(memberName, node);
                }
            }
            // Each pass attaches every orphan whose parent is now cached. Example: rows C(pId B),
            // B(pId A), A(no pId) leave B and C orphaned; B and then C are attached in one or two
            // passes, depending on HashMap order. Orphans whose parent never appears are left out
            // of the tree.
            while(orphans.size()>0){
                boolean attached = false;
                Iterator<String> keys = orphans.keySet().iterator();
                while(keys.hasNext()){
                    String key = keys.next();
                    HeaderCell orphan = orphans.get(key);
                    // pid holds the text of pId and cache keys hold the text of id, so both sides
                    // compare as the same strings.
                    String pid = orphan.getProperty("pid");
                    if(cache.containsKey(pid)){
                        HeaderCell parent = cache.get(pid);
                        parent.addCell(orphan);
                        cache.put(orphan.getMemberUniqueName(),orphan);
                        keys.remove();
                        attached = true;
                    }
                }
                // the remaining nodes have no reachable parent
                if(!attached) break;
            }
            lastError = null;
            return h;
        } catch (UnsupportedEncodingException e) {
            lastError = e;
            e.printStackTrace();
        } catch (IOException e) {
            lastError = e;
            e.printStackTrace();
        } catch (Exception e) {
            lastError = e;
            e.printStackTrace();
        }
        return null;
    }

    private String encodeQueryParams(String data) throws UnsupportedEncodingException {
        int p = data.indexOf("?");
        if (p < 0) return "";
        StringBuilder params = new StringBuilder();
        String[] fields = data.substring(p + 1).split("&");
        for (String field : fields) {
            String[] pair = field.split("=");
            if (pair.length > 2)
                params.append(String.format("%s=%s", pair[0].trim(), URLEncoder.encode(pair[1].trim(), "UTF-8")));
            else {
                params.append(String.format("%s=", pair[0].trim()));
            }
            params.append("&");
        }
        params.setLength(params.length() - 1);
        return params.toString();
    }

    private HeaderCell createHeaderCell(JSONObject o) throws JSONException {
        HeaderCell node = null;

        // A null or none sort gives a plain cell. Any other value gives a SortedHeaderCell, with
        // desc true only for desc in any case, so asc gives false.
        if (null == sort || "none".equalsIgnoreCase(sort)) {
            node = new HeaderCell();
        } else {
            boolean desc = false;
            if ("desc".equalsIgnoreCase(sort))
                desc = true;
            node = new SortedHeaderCell(sortType, sortPattern, desc);
        }
        // name and uniqueName are read with getString, so a row lacking either one throws
        // JSONException, and getHierarchy returns null.
        node.setCaption(o.getString("name"));
        node.setMemberUniqueName(String.valueOf(o.get("id")));
        node.setMemberName(String.valueOf(o.get("id")));
        node.setProperty("uniqueName", o.getString("uniqueName"));
        if (o.has("pId")) node.setProperty("pid", String.valueOf(o.get("pId")));
        return node;
    }

    private String buildDataUrl() throws UnsupportedEncodingException {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // Query fields are kept in a LinkedHashMap to preserve their order; a field without = gets
        // an empty value, and a repeated key keeps its last value.
        String[] spl = dataSrcName.split("[?]");
        String baseUrl = spl[0];
        if (spl.length > 1) {
            String[] fi = spl[1].split("&");
            for (String f : fi) {
                String[] pv = f.split("=");
                params.put(pv[0].trim(), pv.length > 1 ? pv[1].trim() : "");
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("?");

        for (String key : params.keySet()) {
            // Values are URL-encoded here, so they must be given raw: base?a&b=x y becomes
            // base?a=&b=x+y&namePattern=... The trailing & is absorbed by namePattern.
            sb.append(String.format("%s=%s&", key.trim(), URLEncoder.encode(params.get(key), "UTF-8")));
        }
        sb.append("namePattern=");
        sb.append(URLEncoder.encode(captionPattern, "UTF-8"));

        return sb.toString();
    }

}
