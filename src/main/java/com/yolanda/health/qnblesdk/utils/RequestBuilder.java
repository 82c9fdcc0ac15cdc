/*
 * Sends POST requests whose parameters are turned into a JSON object, encrypted and written as the
 * body, and returns the response body as a UTF-8 string. requestInit and registerDevice build a
 * parameter map, log it and call post with a path joined onto baseUrl. post calls encryptParams
 * for the body and readAll for the reply.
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

public class RequestBuilder {

    /**
     * Static and not final, so one value is shared by every request built through buildUrl.
     */
    private static String baseUrl = "https://sdk.vendor.example/";

    /**
     * Only a doubled slash is removed; if the base lacks a trailing slash and the path lacks a
     * leading one, none is added.
     */
    private static String buildUrl(String path){
        // Concatenation that keeps a single slash between base and path.
        return baseUrl.endsWith("/") && path.startsWith("/") ? baseUrl + path.substring(1) : baseUrl + path;
    }

    /**
     * 请求取App配置信息
     */
    public static String requestInit(String qnAppId) throws IOException {
        // encryptParams skips null values, so a null qnAppId is left out of the body rather than
        // sent as null.
        Map<String, Object> params = new HashMap<>();
        params.put("business_app_id", qnAppId);
        // The version sent here is also written in the log line below, so keep the two the same.
        params.put("current_sdk_version", "0.1.0");

        QNLogUtils.companyLog("QNNetUtils", "请求参数:", qnAppId +";"+ "0.1.0");

        return post(buildUrl("/open_api/sdk/init"), params);
    }

    /**
     * 注册设备
     */
    public static String registerDevice(String appId, String mac, String internalModel) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("appid", appId);
        params.put("mac", mac);
        params.put("internal_model", internalModel);

        QNLogUtils.companyLog("QNNetUtils", "请求参数:", appId + ";" + mac + ";" + internalModel);

        return post(buildUrl("/open_api/sdk/register_device"), params);
    }

    /**
     * 基础请求方法
     */
    public static String post(String uriStr, Map<String, Object> params) throws IOException {
        try {
            URL url = new URL(uriStr);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Without setDoOutput(true), getOutputStream below would throw.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestMethod("POST");
            // The body is the encrypted string from EncryptUtils.encrypt, not raw JSON.
            urlConnection.setRequestProperty("Content-type", "text/plain");

            OutputStream outputStream = urlConnection.getOutputStream();
            String contentJson = encryptParams(params);
            QNLogUtils.log("QNNetUtils", "请求参数加密:", contentJson);
            byte[] content = contentJson.getBytes("UTF-8");
            outputStream.write(content);
            outputStream.flush();
            outputStream.close();

            // HttpURLConnection throws an IOException here on error status codes, so only
            // successful responses are returned.
            byte[] data = readAll(urlConnection.getInputStream());
            return new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 读取数据流内容
     */
    static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int rc = 0;
        // read may fill less than the buffer, so only rc bytes are copied; a 2500-byte reply might
        // arrive as 1024, 1024 and 452.
        while ((rc = inputStream.read(buff)) != -1) {
            swapStream.write(buff, 0, rc);
        }
        byte[] in_b = swapStream.toByteArray();
        swapStream.close();
        // The caller's stream is closed here, so it cannot be reused after readAll returns.
        inputStream.close();
        return in_b;
    }


    /**
     * 请求参数加密
     */
    static String encryptParams(Map<String, Object> params) {
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String value;
            // Every value is stored through toString(), so a number arrives as a JSON string. A
            // key whose put fails is only logged and left out.
            if (entry.getValue() != null) {
                value = entry.getValue().toString();
                try {
                    jsonObject.put(entry.getKey(), value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        String jsonStr = jsonObject.toString();
        return EncryptUtils.encrypt(jsonStr);
    }

}
