/*
 * Two-call connection contract: start with a context and a TapeUser, then stop with no arguments.
 */
package com.dravanex.tape.decode;

import android.content.Context;

import com.dravanex.tape.model.TapeUser;

/**
 * 智能卷尺连接服务对外的操作：开始连接、断开连接
 */
public interface TapeServiceManagerCallBack {

    void startConnect(Context context, TapeUser tapeUser);

    void stopConnect();
}
