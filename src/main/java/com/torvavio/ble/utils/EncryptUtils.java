/*
 * Loads the native library that holds the AES key and exposes text encryption and decryption that
 * delegate to NewUtils. A load failure is logged rather than rethrown, so the class still
 * initializes and the error only appears when the key is requested.
 */
package com.torvavio.ble.utils;

import com.dravanex.qnble.utils.QNLogUtils;

public class EncryptUtils {

    private static native String getEncryptKey();

    protected static String getSoEncryptkey() {
        // Called from NewUtils's static initializer, which catches the UnsatisfiedLinkError thrown
        // when the library did not load.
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

    /**
     * Same as {@link NewUtils#jiam}: AES with the native library's key, as hex.
     */
    public static String encrypt(String str) {
        return NewUtils.jiam(str);
    }

    /**
     * Same as {@link NewUtils#jiem}.
     */
    public static String decrypt(String secretStr) {
        return NewUtils.jiem(secretStr);
    }
}
