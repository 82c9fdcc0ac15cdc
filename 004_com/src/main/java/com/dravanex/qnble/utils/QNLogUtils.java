/*
 * Static logging helpers gated by two independent switches, one for Logcat output and one for
 * appending timestamped lines to a file. Both switches start off. The file path is computed from
 * external storage when the class loads and can be replaced later. Varargs messages are joined by
 * getString before they are logged or written.
 */
package com.dravanex.qnble.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QNLogUtils {
    /**
     * Process-wide statics, so toggling them affects every caller.
     */
    private static boolean DEBUG = false;
    private static boolean WRITE_ENABLE = false;
    private static final String TAG = "qn-ble-log";
    /**
     * Resolved once at class load; setFilePath or initFilePath change it for later writes.
     */
    static String filePath = getBleFilePath();

    public static final String FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";

    public static void setLogEnable(boolean enable) {
        DEBUG = enable;
    }

    public static void setWriteEnable(boolean enable) {
        WRITE_ENABLE = enable;
    }

    public static void companyLog(Object... messages) {

    }

    public static void log(Object... messages) {
        if (!DEBUG) return;

        Log.d(TAG, getString(messages));
    }

    /**
     * The Logcat line depends on DEBUG, while the file write is decided separately by WRITE_ENABLE
     * inside onlyWrite.
     */
    public static void logAndWrite(Object... messages) {
        String msg = getString(messages);
        if (DEBUG) {
            Log.e(TAG, msg);
        }
        onlyWrite(msg);
    }

    public static void onlyWrite(String msg) {
        if (!WRITE_ENABLE) return;
        //文件输出器
        FileWriter fileWriter = null;
        try {
            // Opened in append mode, so each call adds one "time:msg" line to the existing file.
            fileWriter = new FileWriter(filePath, true);
            SimpleDateFormat df = new SimpleDateFormat(FORMAT_LONG, Locale.CHINA);
            String time = df.format(new Date());
            //写入文件
            fileWriter.write(time + ":" + msg + "\n");
            fileWriter.flush();

            //关闭文件输出器
            fileWriter.close();

        } catch (IOException e) {
            // I/O failures are only printed; the caller is not told that the write failed.
            e.printStackTrace();
        }

    }


    public static void error(Object... messages) {
        if (!DEBUG) return;

        // A trailing Throwable is split off and passed to Log.e so its stack trace is logged; a
        // lone Throwable argument is joined as text instead.
        if (messages.length >= 2 && (messages[messages.length - 1] instanceof Throwable)) {
            Throwable throwable = (Throwable) messages[messages.length - 1];
            Object[] newMess = new Object[messages.length - 1];
            System.arraycopy(messages, 0, newMess, 0, newMess.length);
            Log.e(TAG, getString(newMess), throwable);
        } else {
            Log.e(TAG, getString(messages));
        }
    }

    /**
     * Each element is followed by a space, so ("w", 1.5) becomes "w 1.5 "; null elements appear as
     * "null".
     */
    private static String getString(Object[] messages) {
        StringBuilder builder = new StringBuilder();
        for (Object msg : messages) {
            builder.append(msg);
            builder.append(' ');
        }
        return builder.toString();
    }

    public static String byte2hex(byte[] buffer) {

        if (buffer == null || buffer.length == 0) {
            return "";
        }

        final StringBuilder buf = new StringBuilder();
        // 每个字节转换成两位16进制字符，以空格分隔
        for (byte b : buffer) {
            buf.append(String.format("%02X ", b));
        }
        return buf.toString();
    }

    /**
     * 获取日志文件路径
     *
     * @return 日志文件路径
     */
    public static String getFilePath() {
        return filePath;
    }

    public static void setFilePath(String filePath) {
        QNLogUtils.filePath = filePath;
    }

    public static void initFilePath() {
        //需要写入文件的路径
        File file = Environment.getExternalStorageDirectory();
        filePath = file.getAbsolutePath() + "/qn_ble_sdk.log";
    }

    public static String getBleFilePath() {
        File file = Environment.getExternalStorageDirectory();
        return file.getAbsolutePath() + "/qn_ble_sdk.log";
    }

}
