/*
 * Static logging for the BLE code. log and error print to logcat only when DEBUG is on.
 * logAndWrite passes every message to an external listener and, when writing is enabled, appends
 * it with a timestamp to a file. Both switches start off, and the file path is set at class load
 * to the external storage root.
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
     * Computed when the class loads; setFilePath and initFilePath replace it later.
     */
    static String filePath = getBleFilePath();
    public static final String FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";

    /**
     * 是否打印log,true都打印，false都不打印
     *
     * @param enable true表示打印，false表示不打印
     */
    public static void setLogEnable(boolean enable) {
        QNLogUtils.DEBUG = enable;
    }


    /**
     * 设置文件保存开关
     *
     * @param enable true 保存，false不保存
     */
    public static void setWriteEnable(boolean enable) {
        WRITE_ENABLE = enable;
    }


    public static void companyLog(Object... msg) {

    }

    public static void log(Object... msg) {
        if (!DEBUG) return;
        Log.d(TAG, getString(msg));
    }

    /**
     * The message is built even with DEBUG off, because the external listener receives it whatever
     * either switch is set to.
     */
    public static void logAndWrite(Object... msg) {

        String string = getString(msg);
        if (DEBUG) {
            Log.e(TAG, string);
        }
        QNExternalLogListener qnExternalLogListener = QNExternalLogManager.getInstance().getQnExternalLogListener();
        if (qnExternalLogListener != null)
            qnExternalLogListener.onExternalLog(string);
        onlyWrite(string);
    }


    public static void onlyWrite(String writeString) {
        if (!WRITE_ENABLE) return;
        FileWriter writer;
        try {
            // Opened in append mode and closed after each line, so every call reopens the file.
            writer = new FileWriter(filePath, true);
            SimpleDateFormat format = new SimpleDateFormat(FORMAT_LONG, Locale.CHINA);
            String time = format.format(new Date());
            // Each line holds the FORMAT_LONG time, a colon and the message.
            writer.write(time + ":" + writeString + "\n");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 错误日志
     *
     * @param msg 可以是Object 也可以是 e:Throwable
     */
    public static void error(Object... msg) {
        if (!DEBUG) return;
        // A trailing Throwable is split off only when at least one other argument comes before it.
        // Example: error("read", e) logs "read " with the stack trace, while error(e) logs only
        // e's toString.
        if (msg.length >= 2 && msg[msg.length - 1] instanceof Throwable) {
            Throwable e = (Throwable) msg[msg.length - 1];
            Object[] objects = new Object[msg.length - 1];
            System.arraycopy(msg, 0, objects, 0, objects.length);
            Log.e(TAG, getString(objects), e);
        } else {
            Log.e(TAG, getString(msg));
        }
    }

    /**
     * Each argument is followed by one space and a null prints as "null". Example: ("a", 1) gives
     * "a 1 " with a trailing space.
     */
    private static String getString(Object[] objects) {
        StringBuilder msgBuilder = new StringBuilder();
        for (Object obj : objects) {
            msgBuilder.append(obj);
            msgBuilder.append(' ');
        }
        return msgBuilder.toString();
    }

    /**
     * Example: {0x0A, -1} gives "0A FF "; null or empty input gives an empty string.
     */
    public static String byte2hex(byte[] buffer) {
        if (null == buffer || buffer.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        for (byte aBuffer : buffer) {
            builder.append(String.format("%02X ", aBuffer));
        }
        return builder.toString();
    }

    public static String getFilePath() {
        return filePath;
    }

    public static void setFilePath(String filePath) {
        QNLogUtils.filePath = filePath;
    }

    /**
     * Sets the same path that getBleFilePath returns, so it undoes any earlier setFilePath.
     */
    public static void initFilePath() {
        QNLogUtils.filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk.log";


    }

    public static String getBleFilePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk.log";

    }
}
