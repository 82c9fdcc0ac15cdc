/*
 * Sends the SDK init request to the open API host held in baseUrl. initSdk builds a parameter map,
 * and postAsync POSTs it on an AsyncTask background thread. The body comes from encodeParams: a
 * JSON object of string values passed through EncryptUtils.encrypt. readStream collects the
 * response bytes. Success reaches onSuccess through onPostExecute on the main thread, while
 * failures call onFailure directly from the background thread.
 */
package com.yolanda.health.qnblesdk.util;

import android.os.AsyncTask;

import com.torvavio.ble.utils.EncryptUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    /**
     * onSuccess receives the raw response text exactly as the server sent it, with no decoding or
     * parsing.
     */
    public interface HttpCallback {
        void onSuccess(String str);

        void onFailure(Throwable th);
    }

    private static String baseUrl = "https://open.vendor.example";

    private static String sitHost = "api.sit.vendor.example";

    private static String buildUrl(String path) {
        return baseUrl + path;
    }

    /**
     * The app id and the fixed version string "0.1.0" are sent to baseUrl plus
     * "/open_api/sdk/init".
     */
    public static void initSdk(String appId, HttpCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("business_app_id", appId);
        params.put("current_sdk_version", "0.1.0");

        QNLogUtils.log("QNNetUtils", "请求参数:", appId + ";" + "0.1.0");
        postAsync(buildUrl("/open_api/sdk/init"), params, callback);
    }

    /**
     * Exactly one callback fires per request. A null result from doInBackground means onFailure
     * has already run, which suppresses onSuccess. The outer catch swallows errors raised while
     * the task is started.
     */
    public static void postAsync(String url, final Map<String, Object> params, final HttpCallback callback) {
        try {
            new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String... param) {
                    try {
                        URL url2 = new URL(param[0]);
                        HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setConnectTimeout(20000);
                        conn.setReadTimeout(20000);
                        // 请求方式为POST
                        conn.setRequestMethod("POST");
                        // The body is the encrypted parameter string, not plain JSON.
                        conn.setRequestProperty("Content-type", "text/plain");

                        OutputStream out = conn.getOutputStream();
                        // encodeParams already returns a String, so toString changes nothing here.
                        String paramsString = HttpUtils.encodeParams(params).toString();
                        QNLogUtils.log("QNNetUtils", "请求参数加密:", paramsString);
                        out.write(paramsString.getBytes("UTF-8"));
                        out.flush();
                        out.close();
                        // 获取响应消息
                        InputStream is = conn.getInputStream();
                        byte[] readStream = HttpUtils.readStream(is);

                        String srcMsg = new String(readStream, "UTF-8");
                        return srcMsg;
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    if (s != null) {
                        callback.onSuccess(s);
                    }
                }
            }.execute(url);
        } catch (Exception e) {
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams.
     */
    static byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        inStream.close();
        return data;
    }

    /**
     * Null values are skipped and every other value is stored as its toString, so the number 5 is
     * sent as "5". Keys come out in HashMap order, which is unspecified.
     */
    static String encodeParams(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value != null) {
                try {
                    jsonObject.put(entry.getKey(), value.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        String content = jsonObject.toString();

        return EncryptUtils.encrypt(content);
    }
}
