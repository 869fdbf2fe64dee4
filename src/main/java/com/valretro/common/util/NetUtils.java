/*
 * Network helpers. fetchHeaders performs a GET on a new thread and passes a map of response
 * headers, keeping the first value of each name, to its callback, or null on any failure.
 * requestJson sends a Volley JSON request through one lazily created queue shared by all callers
 * and returns the response as text. The queue is created once, under the class lock in
 * getRequestQueue.
 */
package com.valretro.common.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 客户端发起网络请求的工具类
 */
public class NetUtils {

    private static RequestQueue requestQueue;

    /**
     * 获取网络请求队列实例，首次调用时创建，之后复用同一实例，避免重复创建
     *
     * @param context 上下文
     * @return 请求队列实例
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public static void fetchHeaders(final String url, Callback<Map<String, String>> callback) {
        // The callback runs on this new thread, not on the UI thread, so callers that touch views
        // must post back themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL urlObj = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                    conn.setRequestMethod("GET");
                    // Connect and read each time out after 30 seconds.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);

                    // getResponseCode() performs the request and throws when it fails, where
                    // getHeaderFields() would hide the failure behind an empty map.
                    conn.getResponseCode();
                    Map<String, String> httpResponseHeaders = new HashMap<>();
                    // HttpURLConnection keys the status line under null, which the empty check
                    // below skips.
                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    for (String headerKey : headerFields.keySet()) {
                        if (StringUtils.isEmpty(headerKey)) continue;
                        List<String> headerValues = headerFields.get(headerKey);
                        // Only the first value survives, so a header sent twice, such as two
                        // Set-Cookie lines, yields just the first.
                        httpResponseHeaders.put(headerKey, headerValues.get(0));
                    }
                    // The body is not read, so the connection is released here.
                    conn.disconnect();

                    callback.accept(httpResponseHeaders);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Null tells the callback that something failed, whether a malformed URL, a
                    // timeout or an I/O error.
                    callback.accept(null);
                }
            }
        }).start();
    }

    public abstract static class RequestCallback {
        public abstract void onSuccess(String json);

        public abstract void onError(String message, Throwable ex);
    }

    /**
     * 发起JSON请求（jsonBody不为null时使用post方式），返回结果也必须为JSON，
     * 因为返回结果会被解析为JSONObject
     *
     * @param context      上下文
     * @param url      请求地址
     * @param jsonBody 要传递给服务器的JSON参数
     * @param callback 成功失败回调
     */
    public static void requestJson(Context context, String url, JSONObject jsonBody, final RequestCallback callback) {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The parsed JSONObject is serialized again, so the text may differ in key order
                // and spacing from what the server sent.
                callback.onSuccess(response.toString());
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A VolleyError may have no message, so the error itself is passed as well.
                callback.onError(error.getMessage(), error);
            }
        };
        JsonObjectRequest jsonReq = new JsonObjectRequest(url, jsonBody,
                successListener, errorListener);
        // Clearing the cache of the shared queue before each add keeps this request from being
        // answered from cache, and affects every request using that queue.
        getRequestQueue(context).getCache().clear();
        getRequestQueue(context).add(jsonReq);
    }
}
