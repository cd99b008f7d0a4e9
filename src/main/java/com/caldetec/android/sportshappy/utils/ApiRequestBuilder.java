/*
 * Builds the request map that HttpRequestTask.post reads: "url" holds the address after rewrite,
 * and "params" holds the form fields in the order of the given arrays.
 */
package com.caldetec.android.sportshappy.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 生成请求用的 Map：url 及表单参数 params
 */
public class ApiRequestBuilder {

    public static Map<String, Object> build(Context context, String url, String[] keys, String[] values) {
        // LinkedHashMap keeps the array order in the encoded body; a repeated key keeps its first
        // position but takes the last value.
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Keys and values are paired by index, so values must be at least as long as keys. Null
        // values become empty, e.g. keys {a, b} with values {"1", null} give a=1 and b= in the
        // body.
        for (int i = 0; i < keys.length; i++) {
            params.put(keys[i], values[i] == null ? "" : values[i]);
        }
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("url", rewrite(url));
        request.put("params", params);
        return request;
    }

    /**
     * 设置了系统属性 sportshappy.server 时，用它替换 url 中的协议、主机和端口
     */
    public static String rewrite(String url) {
        String server = System.getProperty("sportshappy.server");
        if (url == null || server == null) {
            return url;
        }
        return url.replaceFirst("^[a-zA-Z]+://[^/?#]*", server);
    }
}
