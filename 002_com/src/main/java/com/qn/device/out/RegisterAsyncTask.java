/*
 * Registers a scale with a server on a background task: doInBackground takes the model, MAC and
 * app ID, sends them through RegisterRequest, unpacks the reply and parses it as JSON, then
 * reports one result through the callback. Only a "20000" code appends the MAC to the caller's
 * list and reports CheckStatus.OK. A "50000" code, any other code, an empty reply and any
 * exception each report ERROR_REGISTER_DEVICE. onPostExecute then drops the callback reference.
 */
package com.qn.device.out;

import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;

import java.util.List;

import sdk.device.core.network.ApiAsyncTask;
import sdk.device.core.network.RegisterRequest;

import org.json.JSONObject;

class RegisterAsyncTask extends ApiAsyncTask<String, Void, Void, QNBleApi> {
    private QNResultCallback callback;
    /**
     * List supplied and owned by the caller; it grows by one entry, the registered MAC, each time
     * the server answers with the success code.
     */
    private List<String> registeredMacs;

    public RegisterAsyncTask(QNBleApi bleApi, QNResultCallback callback, List<String> macs) {
        super(bleApi);
        this.callback = callback;
        this.registeredMacs = macs;
    }

    @Override
    protected void onPreExecute(QNBleApi bleApi) {

    }

    @Override
    protected Void doInBackground(QNBleApi bleApi, String... params) {
        // Precondition: params holds at least three strings in the order model, MAC, app ID; fewer
        // throws here, before the try block, so the catch below does not handle it.
        String scaleModel = params[0];
        String mac = params[1];
        String appId = params[2];
        // A null or empty value in any of the three only logs and returns, so the callback is
        // never invoked for such a call.
        if (TextUtils.isEmpty(scaleModel)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + scaleModel);
            return null;
        }
        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + mac);
            return null;
        }
        if (TextUtils.isEmpty(appId)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + appId);
            return null;
        }
        int resultCode = 0;
        String resultMsg = "";
        try {
            // A failure in the request, the unpacking or the parsing, including a reply without a
            // "code" key, lands in the catch below and is reported as the registration error.
            String jsonStr = YLPacker.unpack(RegisterRequest.request(scaleModel, mac, appId));
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject object = new JSONObject(jsonStr);
                String code = object.getString("code");
                if (code.equalsIgnoreCase("50000")) {
                    QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器缺少参数");
                    resultCode = CheckStatus.ERROR_REGISTER_DEVICE.getCode();
                    resultMsg = CheckStatus.ERROR_REGISTER_DEVICE.getMsg();
                    callback.onResult(resultCode, resultMsg);
                    return null;
                } else if (code.equalsIgnoreCase("20000")) {
                    registeredMacs.add(mac);
                    resultCode = CheckStatus.OK.getCode();
                    resultMsg = CheckStatus.OK.getMsg();
                    callback.onResult(resultCode, resultMsg);
                } else {
                    resultCode = CheckStatus.ERROR_REGISTER_DEVICE.getCode();
                    resultMsg = CheckStatus.ERROR_REGISTER_DEVICE.getMsg();
                    callback.onResult(resultCode, resultMsg);
                }
            } else {
                QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器数据返回数据为空");
                resultCode = CheckStatus.ERROR_REGISTER_DEVICE.getCode();
                resultMsg = CheckStatus.ERROR_REGISTER_DEVICE.getMsg();
                callback.onResult(resultCode, resultMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器请求错误：" + e.getMessage());
            resultCode = CheckStatus.ERROR_REGISTER_DEVICE.getCode();
            resultMsg = CheckStatus.ERROR_REGISTER_DEVICE.getMsg();
            callback.onResult(resultCode, resultMsg);
        }
        return null;
    }

    @Override
    protected void onPostExecute(QNBleApi bleApi, Void result) {
        // Every path that passed the input checks has already called the callback by this point,
        // so the reference is no longer needed after the task ends.
        this.callback = null;
    }
}
