/*
 * Static logging switches that print to Logcat when DEBUG is on and pass logAndWrite messages
 * either to an external listener or to an appended log file. Both flags start false and change
 * only through their setters. filePath is set when the class loads and can be replaced. log and
 * error print only when DEBUG is on. logAndWrite forwards its message whatever DEBUG is set to,
 * and onlyWrite touches the file only when WRITE_ENABLE is on.
 */
package com.dravanex.qnble.utils;

import android.os.Environment;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QNLogUtils {
    private static boolean DEBUG = false;
    private static boolean WRITE_ENABLE = false;
    private static final String TAG = "qn-ble-log";
    private static int MAX_FILE_SAVE = 7;
    /**
     * Evaluated once when the class loads, so it points at the external-storage root path until
     * setFilePath or initFilePath changes it.
     */
    static String filePath = getBleFilePath();
    public static final String FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";

    /**
     * 总开关，控制所有Log
     */
    public static void setLogEnable(boolean logEnable) {
        DEBUG = logEnable;
    }

    /**
     * 蓝牙日志写入文件
     */
    public static void setWriteEnable(boolean writeEnable) {
        WRITE_ENABLE = writeEnable;
    }

    public static void companyLog(Object... args) {
    }

    public static void log(Object... args) {
        if (!DEBUG) {
            return;
        }

        Log.d(TAG, getString(args));
    }

    public static void logAndWrite(Object... args) {
        String string = getString(args);
        if (DEBUG) {
            Log.e(TAG, string);
        }
        // When a listener is registered it receives the message instead of the file, and onlyWrite
        // is skipped entirely.
        QNExternalLogListener qnExternalLogListener = QNExternalLogManager.getInstance().getQnExternalLogListener();
        if (qnExternalLogListener != null) {
            qnExternalLogListener.onExternalLog(string);
        } else {
            onlyWrite(string);
        }

    }

    public static void onlyWrite(String string) {
        if (WRITE_ENABLE) {
            // Each call opens the file in append mode and writes one line of the form
            // "<FORMAT_LONG time>:<message>\n". An IOException is printed and then swallowed.
            try {
                // 追加写入
                FileWriter fileWriter = new FileWriter(filePath, true);
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_LONG, Locale.CHINA);
                String time = sdf.format(new Date());// new Date()为获取当前系统时间
                fileWriter.write(time + ":" + string + "\n");
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public static void error(Object... args) {
        if (!DEBUG) {
            return;
        }

        // A trailing Throwable is split off only when there are at least two arguments; for
        // example, ("connect", ex) logs "connect " with ex's stack trace, while a lone Throwable
        // is logged as plain text.
        if (args.length >= 2 && args[args.length - 1] instanceof Throwable) {
            Throwable throwable = (Throwable) args[args.length - 1];
            Object[] args2 = new Object[args.length - 1];
            System.arraycopy(args, 0, args2, 0, args2.length);
            Log.e(TAG, getString(args2), throwable);
        } else {
            Log.e(TAG, getString(args));
        }
    }

    private static String getString(Object... args) {
        StringBuilder builder = new StringBuilder();
        // Each argument is appended followed by a space, so a null prints as "null" and the result
        // always ends with a space.
        for (Object object : args) {
            builder.append(object).append(' ');
        }
        return builder.toString();
    }

    /**
     * 转换16进制字符串
     */
    public static String byte2hex(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    public static String getFilePath() {
        return filePath;
    }

    public static void setFilePath(String filePath) {
        QNLogUtils.filePath = filePath;
    }

    public static void initFilePath() {
        // Resets to the same default path that getBleFilePath builds.
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk.log";

    }

    public static String getBleFilePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk.log";
    }
}
