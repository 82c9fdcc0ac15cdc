// Stand-in for the SDK vendor's device-registration server (the host the SDK's RequestBuilder
// names, reached through StubHttpRoutes): it reads the parameters the SDK posts to
// /open_api/sdk/register_device, registers the scale's MAC and answers code 20000, or 50000 when a
// parameter is missing. Requests and answers travel in the SDK's own encoding (EncryptUtils),
// whose key only the SDK's native library holds.
package com.yolanda.health.qnblesdk.stub;

import android.text.TextUtils;

import com.torvavio.ble.utils.EncryptUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegisterServerStub implements StubHttpRoutes.Server {

    private final List<String> registeredMacs = new CopyOnWriteArrayList<>();

    @Override
    public byte[] answer(String method, String path, byte[] body) throws IOException {
        if (!"POST".equals(method) || !path.replaceFirst("^/+", "/").equals("/open_api/sdk/register_device")) {
            throw new IOException("404 " + method + " " + path);
        }
        String code = "50000";
        String params = EncryptUtils.decrypt(new String(body, StandardCharsets.UTF_8));
        if (params != null) {
            try {
                JSONObject request = new JSONObject(params);
                String mac = request.optString("mac");
                if (!TextUtils.isEmpty(request.optString("appid")) && !TextUtils.isEmpty(mac)
                        && !TextUtils.isEmpty(request.optString("internal_model"))) {
                    registeredMacs.add(mac);
                    code = "20000";
                }
            } catch (JSONException e) {
                code = "50000";
            }
        }
        String answer = EncryptUtils.encrypt("{\"code\":\"" + code + "\"}");
        return answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
    }

    /** The MACs this server registered. */
    public List<String> getRegisteredMacs() {
        return registeredMacs;
    }
}
