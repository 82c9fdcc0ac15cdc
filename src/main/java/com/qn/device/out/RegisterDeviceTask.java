/*
 * Registers one device MAC with a server in the background and reports the outcome through a
 * QNResultCallback. It takes its parameters in this order: app id, MAC, key. The task decodes the
 * server reply with NewUtils.jiem and reads its JSON "code". On success it adds the MAC to the
 * caller-owned registeredMacs list before calling back with OK. Every other outcome reports
 * ERROR_REGISTER_DEVICE, except blank input, which returns without any callback. After the task
 * ends, the callback reference is dropped.
 */
package com.qn.device.out;

import app.util.NetUtils;
import app.util.AsyncWeakTask;

import android.text.TextUtils;

import com.torvavio.ble.utils.NewUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import java.util.List;

import org.json.JSONObject;

class RegisterDeviceTask extends AsyncWeakTask<String, Void, Void, QNBleApi> {

    private QNResultCallback callback;
    private List<String> registeredMacs;

    public RegisterDeviceTask(QNBleApi target, QNResultCallback callback, List<String> registeredMacs) {
        super(target);
        this.callback = callback;
        this.registeredMacs = registeredMacs;
    }


    @Override
    protected Void runInBackground(QNBleApi tar, String... params) {
        // Needs at least three params. Fewer throw ArrayIndexOutOfBoundsException here, before the
        // try block.
        String appId = params[0];
        String mac = params[1];
        String key = params[2];
        // Each blank parameter only logs and returns, so the caller gets no callback at all.
        if (TextUtils.isEmpty(appId)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + appId);
            return null;
        }
        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + mac);
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + key);
            return null;
        }
        try {
            String nadores = NetUtils.registerDevice(appId, mac, key);
            String jibjib = NewUtils.jiem(nadores);

            if (!TextUtils.isEmpty(jibjib)) {
                JSONObject jsonObject = new JSONObject(jibjib);
                // getString throws if "code" is absent, and the catch below turns that into
                // ERROR_REGISTER_DEVICE.
                String code = jsonObject.getString("code");
                // "20000" means the MAC was registered and "50000" means the server lacked a
                // parameter. Any other code is reported as ERROR_REGISTER_DEVICE.
                if (code.equalsIgnoreCase("20000")) {
                    // The list is shared with the caller and is not checked for duplicates, so
                    // registering the same MAC twice adds it twice.
                    registeredMacs.add(mac);
                    callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                    return null;
                } else if (code.equalsIgnoreCase("50000")) {
                    QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器缺少参数");
                    callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
                    return null;
                }
                callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
                return null;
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
    protected void onPreTarget(QNBleApi t) {

    }

    @Override
    protected void onPostTarget(QNBleApi t, Void result) {
        // Drops the callback once the task finishes, so the task holds no reference to the caller
        // afterwards.
        callback = null;
    }


}
