/*
 * Asks a server in the background to register a device serial and reports the outcome through a
 * QNResultCallback. doInBackground validates host, serial and path, sends the request through
 * RequestBuilder, decrypts the response and reads the code field of its JSON. A code of 20000 adds
 * the serial to the list shared with the caller and reports OK, while every other outcome reports
 * ERROR_REGISTER_DEVICE. onPostExecute then drops the callback reference.
 */
package com.yolanda.health.qnblesdk.out;

import android.text.TextUtils;

import com.torvavio.ble.utils.EncryptUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.internal.ApiAsyncTask;
import com.yolanda.health.qnblesdk.internal.RequestBuilder;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * 通知服务器进行设备的注册工作
 */
class RegisterTask extends ApiAsyncTask<String, Integer, Void, QNBleApi> {
    /**
     * Cleared in onPostExecute, and used only inside doInBackground.
     */
    private QNResultCallback callback;
    /**
     * The same list object that was passed to the constructor; successful registrations are
     * appended to it.
     */
    private List<String> registeredSns;

    public RegisterTask(QNBleApi qnBleApi, QNResultCallback qnResultCallback, List<String> registeredSns) {
        super(qnBleApi);
        this.callback = qnResultCallback;
        this.registeredSns = registeredSns;
    }

    @Override
    protected void onPreExecute(QNBleApi qnBleApi) {
    }

    @Override
    protected Void doInBackground(QNBleApi qnBleApi, String... strings) {
        // Expects at least three arguments in the order host, serial, path; fewer would throw
        // before the try block.
        String host = strings[0];
        String sn = strings[1];
        String path = strings[2];
        // These early returns report an error through the callback for empty input.
        if (TextUtils.isEmpty(host)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + host);
            callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
            return null;
        } else if (TextUtils.isEmpty(sn)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + sn);
            callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
            return null;
        } else if (TextUtils.isEmpty(path)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + path);
            callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
            return null;
        }
        try {
            //访问注册设备服务
            String response = RequestBuilder.requestRegister(host, sn, path);
            // The raw response is decrypted before JSON parsing; bad JSON or a missing code field
            // throws and is reported in the catch.
            response = EncryptUtils.decrypt(response);

            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);
                String responseCode = jsonObject.getString("code");
                // Codes other than 50000 and 20000 are reported as a registration error.
                if (responseCode.equalsIgnoreCase("50000")) {
                    QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器缺少参数");
                    callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
                } else if (responseCode.equalsIgnoreCase("20000")) {
                    // The serial is recorded before OK is reported, so the callback already sees
                    // the updated list.
                    registeredSns.add(sn);
                    callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                } else {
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
        return null;
    }

    @Override
    protected void onPostExecute(QNBleApi qnBleApi, Void aVoid) {
        // Releases the callback once the task has finished, so no report can follow this point.
        this.callback = null;
    }
}
