/*
 * Registers a device MAC with a remote service from runWork and reports the outcome through a
 * QNResultCallback. runWork validates the three string parameters and sends them with
 * RequestBuilder.registerDevice. It then decrypts the reply with EncryptUtils.decrypt and reads
 * the code field from the JSON. On success the MAC is appended to the registeredDevices list the
 * caller passed in; the task keeps a reference to that list, so the caller sees the change.
 * onPostRun clears the callback, so results are delivered only from runWork.
 */
package com.yolanda.health.qnblesdk.out;

import android.text.TextUtils;

import com.torvavio.ble.utils.EncryptUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.support.RequestBuilder;
import com.yolanda.health.qnblesdk.support.BleAsyncTask;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;

import java.util.List;

import org.json.JSONObject;

class RegisterDeviceTask extends BleAsyncTask<String, Integer, Void, QNBleApi> {

    /**
     * runWork calls this with either the OK or the ERROR_REGISTER_DEVICE code and message and
     * never null-checks it, so a non-null callback is a precondition.
     */
    private QNResultCallback callback;
    /**
     * Only a successful registration adds to this list, and no duplicate check is made, so
     * repeated successes for the same MAC add it again.
     */
    private List<String> registeredDevices;

    public RegisterDeviceTask(QNBleApi api, QNResultCallback callback, List<String> registeredDevices) {
        super(api);
        this.callback = callback;
        this.registeredDevices = registeredDevices;
    }

    @Override
    protected void onPreRun(QNBleApi api) {

    }

    @Override
    protected Void runWork(QNBleApi api, String... params) {

        // Expects params as appId, mac, modeId in that order; fewer than three throws
        // ArrayIndexOutOfBoundsException.
        final String appId = params[0];
        final String mac = params[1];
        final String modeId = params[2];

        // Any empty parameter aborts after logging and reports ERROR_REGISTER_DEVICE.
        if (TextUtils.isEmpty(appId)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + appId);
            callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
            return null;
        }
        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + mac);
            callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
            return null;
        }
        if (TextUtils.isEmpty(modeId)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + modeId);
            callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
            return null;
        }

        // Any exception from the request, the decryption or the JSON parsing, including
        // JSONException from getString when the code field is absent, is caught below and reported
        // as ERROR_REGISTER_DEVICE.
        try {
            // 注册设备数据
            String response = RequestBuilder.registerDevice(appId, mac, modeId);
            // A null or empty decrypted string is not parsed; it falls to the empty-response
            // branch below.
            String jsonStr = EncryptUtils.decrypt(response);
            // 判断是否注册成功
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject responseObj = new JSONObject(jsonStr);
                String code = responseObj.getString("code");
                // Code 20000 reports success; 50000 and any other code report
                // ERROR_REGISTER_DEVICE.
                if (code.equalsIgnoreCase("50000")) {
                    QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器缺少参数");
                    callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
                } else if (code.equalsIgnoreCase("20000")) {
                    // 注册成功，添加到已经注册的列表中
                    registeredDevices.add(mac);
                    // mac is added to the shared list before success is reported, so the list
                    // is already updated when the callback runs.
                    callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                } else {
                    QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器返回错误码:" + code);
                    callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
                }
            } else {
                QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器数据返回数据为空");
                callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器请求错误：" + e.getMessage());
            callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
        }
        // The task produces no result value; outcomes travel only through the callback.
        return null;
    }

    /**
     * The callback reference is released once the run finishes, so nothing after this point can
     * reach the caller through it.
     */
    @Override
    protected void onPostRun(QNBleApi api, Void result) {
        callback = null;
    }
}
