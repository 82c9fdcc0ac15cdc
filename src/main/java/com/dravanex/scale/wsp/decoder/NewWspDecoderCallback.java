/*
 * Adds two callbacks to WSPDecoderCallBack: a request to sync a new user found while weighing, and
 * the scale's list of supported functions.
 */
package com.dravanex.scale.wsp.decoder;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.fuction.NewWspSupportFunction;

public interface NewWspDecoderCallback extends WSPDecoderCallBack {
    /**
     * 扫描体重的时候，有新用户要求同步用户信息
     */
    void onNeedSyncUserInfo(BleUser user);

    /**
     * 秤返回支持的功能列表
     */
    void onSupportFunction(NewWspSupportFunction supportFunction);
}
