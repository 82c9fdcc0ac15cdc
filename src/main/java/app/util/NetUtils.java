/*
 * Posts SDK initialization and device registration requests to a fixed service and returns the raw
 * response text. Each public call builds a parameter map. encodeParams keeps the non-null values
 * as strings in a JSON object and passes its text through NewUtils.jiam. post then sends that as
 * the UTF-8 body and reads the UTF-8 reply through readStream. Failures in post or readStream are
 * rethrown unchanged through sneakyThrow, so checked exceptions reach callers undeclared.
 */
package app.util;

import com.torvavio.ble.utils.NewUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils {

    private static String BASE_URL = "https://sdk.scale-service.example/";

    private static String getUrl(String url) {
        return BASE_URL + url;
    }

    /**
     * 初始化 SDK
     */
    public static String initSdk(String appId) {
        Map<String, Object> params = new HashMap<>();
        params.put("business_app_id", appId);
        // The same literal is written into the log line below, so both must change together.
        params.put("current_sdk_version", "0.1.0");
        QNLogUtils.companyLog("QNNetUtils", "请求参数:", appId + ";" + "0.1.0");
        return post(getUrl("/open_api/sdk/init"), params);
    }

    /**
     * 注册设备
     */
    public static String registerDevice(String appId, String mac, String internal_model) {
        Map<String, Object> params = new HashMap<>();
        params.put("appid", appId);
        params.put("mac", mac);
        params.put("internal_model", internal_model);
        QNLogUtils.companyLog("QNNetUtils", "请求参数:", appId + ";" + mac + ";" + internal_model);
        return post(getUrl("/open_api/sdk/register_device"), params);
    }

    /**
     * Runs synchronously and blocks the calling thread until the reply is read: up to 30 s to
     * connect and 10 s per read.
     */
    public static String post(String actionUrl, Map<String, Object> params) {
        try {
            URL url = new URL(actionUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(10 * 1000); // 读取超时
            conn.setRequestMethod("POST");
            // 请求头
            conn.setRequestProperty("Content-type", "text/plain");

            // getOutputStream opens the connection, so the timeouts, method and headers must all
            // be set before this line.
            OutputStream dos = conn.getOutputStream();

            String param = encodeParams(params);

            QNLogUtils.log("QNNetUtils", "请求参数加密:", param);
            dos.write(param.getBytes("UTF-8"));
            dos.flush();
            dos.close();

            // For HTTP status 400 and above, getInputStream throws, so error replies reach callers
            // as exceptions rather than as text.
            InputStream input = conn.getInputStream();
            return new String(readStream(input), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
            throw sneakyThrow(e);
        }
    }

    static byte[] readStream(InputStream in) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len = 0;

        try {
            // Copies 1 KB chunks until end of stream, then closes both streams.
            while ((len = in.read(buffer)) != -1) {
                bout.write(buffer, 0, len);
            }
            byte[] byte_data = bout.toByteArray();
            bout.close();
            in.close();
            return byte_data;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    static String encodeParams(Map<String, Object> params) {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Null values are dropped rather than sent; other values become strings via toString,
            // so numbers arrive quoted.
            if (entry.getValue() == null) {
                continue;
            }
            try {
                obj.put(entry.getKey(), entry.getValue().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return NewUtils.jiam(obj.toString());
    }

    // 原样抛出受检异常，无需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown; the return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
