/*
 * Sends the SDK's two HTTP calls, initialisation and device registration. Each builds a parameter
 * map, turns it into a JSON object of string values, encrypts that with EncryptUtils, and posts
 * the ciphertext as a text/plain body. postEncrypted writes the body and then reads the whole
 * response into a UTF-8 string through readStream. Errors are printed and then rethrown, so
 * callers receive the IOException.
 */
package com.yolanda.health.qnblesdk.support;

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
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于发送网络请求，并处理网络请求的参数
 */
public class RequestBuilder {
    private static String baseUrl = "https://sdk.example/";

    /**
     * Plain concatenation: no slash is added or removed between the base and the path.
     */
    private static String buildUrl(String path) {
        return baseUrl + path;
    }

    /**
     * 初始化sdk
     *
     * @param appId 初始化秤的 appId
     * @return 结果
     */
    public static String initSdk(String appId) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("business_app_id", appId);
        params.put("current_sdk_version", "0.1.0");
        QNLogUtils.companyLog("QNNetUtils", "请求参数:", appId + ";" + "0.1.0");
        return postEncrypted(buildUrl("/open_api/sdk/init"), params);
    }

    public static String registerDevice(String appId, String mac, String model) throws IOException {
        Map<String, Object> params = new HashMap<>();
        // The key names differ between the two calls: appid here, business_app_id in initSdk.
        params.put("appid", appId);
        params.put("mac", mac);
        params.put("internal_model", model);
        QNLogUtils.companyLog("QNNetUtils", "请求参数:", appId + ";" + mac + ";" + model);
        return postEncrypted(buildUrl("/open_api/sdk/register_device"), params);

    }

    /**
     * 提交请求到网络
     *
     * @param url    网络请求地址
     * @param params 网络请求的参数
     * @return 网络请求的结果
     */
    public static String postEncrypted(String url, Map<String, Object> params) throws IOException {
        try {

            URL serverUrl = new URL(url);//请求的地址
            // 得到连接对象
            HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
            conn.setDoOutput(true);//设置连接输出流为true,默认false (post 请求是以流的方式隐式的传递参数)

            conn.setDoInput(true);//设置连接输入流为true
            //设置链接建立的超时时间
            conn.setConnectTimeout(30000);
            //设置网络报文收发超时时间
            conn.setReadTimeout(10000);

            conn.setRequestMethod("POST");//设置请求方式为post
            conn.setRequestProperty("Content-type", "text/plain");//设置请求的头

            OutputStream os = conn.getOutputStream(); //获得一个输出流,向服务器写数据
            // The body is the encrypted JSON string sent as UTF-8 bytes, with no form encoding.
            String content = encryptParams(params);
            QNLogUtils.log("QNNetUtils", "请求参数加密:", content);
            os.write(content.getBytes("UTF-8"));//设置参数
            os.flush();
            // Closing the output stream finishes the request body before the response is
            // requested.
            os.close();

            // 获取服务器返回的流,存有响应数据
            InputStream is = conn.getInputStream();

            // For an HTTP error status, getInputStream throws an IOException, so only successful
            // responses reach readStream.
            byte[] data = readStream(is);

            String responseContent = new String(data, "UTF-8");

            return responseContent;
        } catch (Exception e) {
            e.printStackTrace();
            // This is a precise rethrow: only IOException and unchecked exceptions can reach this
            // point, which is what lets the throws clause stay IOException. Adding a call that
            // throws another checked exception would break compilation.
            throw e;
        }
    }

    /**
     * 读取一个输入流,返回字节数组。
     *
     * @param inStream 网络流（inputStream）
     * @return 字节数组
     * @throws IOException
     */
    static byte[] readStream(InputStream inStream) throws IOException {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len = 0;

        // read returns -1 only at end of stream. Each pass copies just the len bytes actually
        // read, so a short final read adds no leftover buffer bytes.
        while ((len = inStream.read(buffer)) != -1) {
            bout.write(buffer, 0, len);
        }

        byte[] data = bout.toByteArray();

        bout.close();
        // This also closes the caller's stream, so the stream cannot be read again after the
        // method returns.
        inStream.close();
        return data;
    }

    /**
     * 把参数转成密文
     *
     * @param requestParam Map集合
     * @return 密文
     */
    static String encryptParams(Map<String, Object> requestParam) {
        JSONObject jsonObject = new JSONObject();
        Set<Entry<String, Object>> es = requestParam.entrySet();
        for (Entry<String, Object> entry : es) {
            // Null values are skipped, and all other values are stored through toString, so every
            // field in the JSON is a string. Field order follows HashMap iteration, which is
            // unspecified.
            if (entry.getValue() != null) {
                try {
                    jsonObject.put(entry.getKey(), entry.getValue().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return EncryptUtils.encrypt(jsonObject.toString());
    }
}
