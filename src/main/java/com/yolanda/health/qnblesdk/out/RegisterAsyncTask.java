/*
 * Registers one device for an app through a server request and reports the outcome through a
 * QNResultCallback. runInBackground takes appId, mac and type as its params and rejects any empty
 * one. It then passes RequestBuilder.registerDevice(appId, mac, type) to EncryptUtils.decrypt and
 * reads the JSON code from the reply. On success the mac is appended to the registerDevice list
 * the caller handed in, so that list is shared with whoever made the task. onPostTarget then drops
 * the callback.
 */
package com.yolanda.health.qnblesdk.out;

import android.text.TextUtils;

import com.torvavio.ble.utils.EncryptUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;
import com.yolanda.health.qnblesdk.utils.RequestBuilder;
import com.yolanda.health.qnblesdk.utils.WeakTargetAsyncTask;

import java.util.List;

import org.json.JSONObject;

class RegisterAsyncTask extends WeakTargetAsyncTask<String, Integer, Void, QNBleApi> {

    private QNResultCallback qnResultCallback;
    private List<String> registerDevice;

    /**
     * The list is kept by reference, and the task appends to it on success.
     */
    public RegisterAsyncTask(QNBleApi qnBleApi, QNResultCallback qnResultCallback, List<String> registerDevice) {
        super(qnBleApi);
        this.qnResultCallback = qnResultCallback;
        this.registerDevice = registerDevice;
    }

    
    /**
     * Nothing needs preparing before the background step.
     */
    @Override
    protected void onPreTarget(QNBleApi qnBleApi) {
        
    }

    @SuppressWarnings("HardCodedStringLiteral")
    @Override
    protected Void runInBackground(QNBleApi qnBleApi, String... params) {
        // params must hold at least appId, mac and type, in that order.
        String appId = params[0];
        String mac = params[1];
        String type = params[2];
        if (TextUtils.isEmpty(appId)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + appId);
            // Empty arguments report ERROR_REGISTER_DEVICE.
            qnResultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
            return null;
        }
        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + mac);
            qnResultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
            return null;
        }
        if (TextUtils.isEmpty(type)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + type);
            qnResultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
            return null;
        }
        try { 
            // An empty decrypted reply is reported as a register error. A reply that isn't JSON
            // throws and ends up in the catch below.
            String result = EncryptUtils.decrypt(RequestBuilder.registerDevice(appId, mac, type));
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonObject = new JSONObject(result); 
                // Codes other than "20000" are reported as a register error. A missing "code" key
                // throws and is reported as a register error.
                String code = jsonObject.getString("code");
                if (code.equalsIgnoreCase("50000")) {
                    //表明上传服务器少了参数
                    QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器缺少参数");
                    qnResultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
                } else if (code.equalsIgnoreCase("20000")) {
                    //注册成功
                    registerDevice.add(mac);
                    qnResultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                } else {
                    QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器返回码:" + code);
                    qnResultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
                }
            } else {
                QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器数据返回数据为空");
                qnResultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器请求错误：" + e.getMessage());
            qnResultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
        }
        return null;
    }

    
    @Override
    protected void onPostTarget(QNBleApi qnBleApi, Void aVoid) { 
        // Clearing the field after the background step lets go of the caller's callback, so
        // nothing here may report through it afterwards.
        qnResultCallback = null;
    }

    
}
