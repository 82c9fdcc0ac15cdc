/*
 * Static logging switches for the BLE code. DEBUG gates all Logcat output, and WRITE_ENABLE gates
 * appending lines to a file on external storage. logAndWrite sends one message to both, so a file
 * line appears only when both switches are on; onlyWrite, called directly, checks WRITE_ENABLE
 * alone. Arguments are joined by getString, each one followed by a space.
 */
package com.dravanex.qnble.utils;

import android.os.Environment;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QNLogUtils {
    private static boolean DEBUG = false;
    private static boolean WRITE_ENABLE = false;

    static final String TAG = "qn-ble-log";
    /**
     * The path is computed once, when the class is first loaded.
     */
    static String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk.log";

    public static void setLogEnable(boolean logEnable) {
        DEBUG = logEnable;
    }

    public static void setWriteEnable(boolean writeEnable) {
        WRITE_ENABLE = writeEnable;
    }

    public static void log(Object... args) {
        if (!DEBUG) {
            return;
        }
        Log.d(TAG, getString(args));
    }

    public static void logAndWrite(Object... args) {
        if (!DEBUG) {
            return;
        }
        String string = getString(args);
        Log.e(TAG, string);
        onlyWrite(string);
    }

    public static void onlyWrite(String log) {
        if (!WRITE_ENABLE) {
            return;
        }

        try {
            // Each call opens the file in append mode and writes one line of the form
            // "<time>:message"; an IOException is printed and not rethrown.
            FileWriter fw = new FileWriter(filename, true);//true指在原文件后追加

            String format = "yyyy-MM-dd HH:mm:ss";
            String data = new SimpleDateFormat(format).format(new Date());
            fw.write(data + ":" + log + "\n");
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void error(Object... args) {
        if (!DEBUG) {
            return;
        }
        // A trailing Throwable is split off and passed to Log.e separately, so error("A", "B", ex)
        // logs "A B " with ex's stack trace. A lone Throwable argument is logged as plain text.
        if (args.length >= 2 && (args[args.length - 1] instanceof Throwable)) {
            Throwable throwable = (Throwable) args[args.length - 1];
            Object[] param = new Object[args.length - 1];
            System.arraycopy(args, 0, param, 0, param.length);
            Log.e(TAG, getString(param), throwable);
        } else {
            Log.e(TAG, getString(args));
        }
    }

    private static String getString(Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (Object msg : args) {
            sb.append(msg);
            sb.append(' ');
        }
        return sb.toString();
    }



    /**
     * 字节转十六进制
     *
     * @param b 需要进行转换的byte字节
     * @return 转换后的Hex字符
     */
    public static String byte2hex(byte[] b) {
        if (b == null || b.length == 0) {
            return "";
        }
        StringBuilder hs = new StringBuilder();
        String stmp;
        for (byte aB : b) {
            // Each byte becomes two uppercase hex digits plus a space, so {0x0A, (byte) 0xFF}
            // gives "0A FF ".
            stmp = String.format("%02X ", aB);
            hs.append(stmp);
        }
        return hs.toString();
    }

    /**
     *   时间格式
     */
    public static final String FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";
}
