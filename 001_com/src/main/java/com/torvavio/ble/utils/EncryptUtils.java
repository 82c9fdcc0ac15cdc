package com.torvavio.ble.utils;

import com.dravanex.qnble.utils.QNLogUtils;

public class EncryptUtils {

    private static native String getEncryptKey();

    protected static String getSoEncryptkey() {
        return getEncryptKey();
    }

    static {
        try {
            System.loadLibrary("yolanda_calc");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("EncryptUtils", "加载so文件异常:" + e.getLocalizedMessage());
        }
    }

    private EncryptUtils() {
    }
}
