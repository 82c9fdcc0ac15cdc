/*
 * Sends an SDK initialization request to a remote server: initSdk builds a parameter map, post
 * turns it into JSON, encrypts it with EncryptUtils, writes it as the POST body and returns the
 * whole response body decoded as UTF-8. Every call blocks on the network, so on Android it must
 * run off the main thread.
 */
package com.yolanda.health.qnblesdk.utils;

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

public class NetUtils {
    private static String baseUrl = "https://sdk.scale-vendor.example/";

    private static String buildUrl(String path) {
        return baseUrl + path;
    }

    /**
     * 初始化sdk
     *
     * @param businessId 业务id
     * @return 返回结果
     * @throws IOException 抛出异常
     */
    public static String initSdk(String businessId) throws IOException {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("business_app_id", businessId);
        map.put("current_sdk_version", "0.1.0");
        QNLogUtils.companyLog("QNNetUtils", "请求参数:", businessId + ";" + "0.1.0");
        return post(buildUrl("/open_api/sdk/init"), map);
    }

    /**
     * 发送POST
     */
    public static String post(String path, Map<String, Object> params) throws IOException {
        try {
            URL url = new URL(path);
            //构建输出流
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // The connect and read steps each time out after 5000 ms; a timeout reaches the caller
            // as an IOException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");

            // The body is the encrypted string rather than form fields or raw JSON, so it is sent
            // as plain text.
            connection.setRequestProperty("Content-type", "text/plain");
            OutputStream out = connection.getOutputStream();

            String linxRequest = encryptParams(params);
            QNLogUtils.log("QNNetUtils", "请求参数加密:", linxRequest);
            out.write(linxRequest.getBytes("UTF-8"));
            out.flush();
            out.close();
            //获取返回数据
            byte[] result = readStream(connection.getInputStream());
            String resultStr = new String(result, "UTF-8");
            return resultStr;
        } catch (Exception e) {
            // Logs the stack trace and rethrows the same exception; Java's precise rethrow lets it
            // pass the IOException-only throws clause.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 从输入流中获取字节数组
     */
    static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // Reads 1024-byte chunks until read returns -1, then closes both streams, so the stream is
        // fully consumed and released here.
        while ((len = inputStream.read(buffer)) != -1) {
            bout.write(buffer, 0, len);
        }
        byte[] data = bout.toByteArray();
        bout.close();
        inputStream.close();
        return data;
    }

    /**
     * 变量加密
     */
    static String encryptParams(Map<String, Object> params) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Null values are dropped; every other value is stored as its toString() text, so
            // numbers become JSON strings.
            if (entry.getValue() != null) {
                try {
                    jsonObject.put(entry.getKey(), entry.getValue().toString());
                } catch (JSONException e) {
                    // A JSONException here skips just that entry and the rest are still encoded.
                    e.printStackTrace();
                }
            }
        }
        String jsonString = jsonObject.toString();
        String jsonEncrypted = EncryptUtils.encrypt(jsonString);
        return jsonEncrypted;
    }
}
