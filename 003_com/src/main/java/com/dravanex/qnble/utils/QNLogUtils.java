/*
 * Static SDK logger with two separate switches: DEBUG sends messages to Logcat and WRITE_ENABLE
 * allows appending them to a file. logAndWrite first offers each message to a
 * QNExternalLogListener from QNExternalLogManager, and writes to the file only when no listener is
 * registered. Messages are built from varargs joined by spaces.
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
    /**
     * Both switches start off, so nothing is logged or written until the setters are called.
     */
    private static boolean DEBUG = false;
    private static boolean WRITE_ENABLE = false;
    private static final String TAG = "qn-ble-log";
    private static int MAX_FILE_SAVE = 7;

    public static void setLogEnable(boolean isDebug) {
        DEBUG = isDebug;
    }

    public static void setWriteEnable(boolean writeEnable) {
        WRITE_ENABLE = writeEnable;
    }

    public static void companyLog(Object... args) {
    }

    public static void log(Object... args) {
        if (!DEBUG) return;
        Log.d(TAG, getString(args));
    }


    /**
     * The message goes to Logcat at error level whenever DEBUG is on, whether or not a listener
     * exists. The file write happens only when no listener is registered, and onlyWrite still
     * requires WRITE_ENABLE.
     */
    public static void logAndWrite(Object... args) {
        String message = getString(args);
        if (DEBUG) {
            Log.e(TAG, message);
        }
        QNExternalLogListener qnExternalLogListener = QNExternalLogManager.getInstance().getQnExternalLogListener();
        if (qnExternalLogListener != null) {
            qnExternalLogListener.onExternalLog(message);
        }else {
            onlyWrite(message);
        }
    }

    /**
     * Computed once when the class loads; setFilePath and initFilePath can replace it later.
     */
    static String filePath = getBleFilePath();
    public static final String FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";
    public static void onlyWrite(String message) {
        if(!WRITE_ENABLE){
            return;
        }
        try {
            // Opens the file in append mode and closes it after each message, so every call adds
            // one line of the form timestamp:message.
            FileWriter filter = new FileWriter(filePath, true);
            SimpleDateFormat format = new SimpleDateFormat(FORMAT_LONG, Locale.CHINA);
            String withLongZone = format.format(new Date());
            filter.write(withLongZone + ":" + message + "\n");
            filter.flush();
            filter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static void error(Object... args) {
        if (!DEBUG) return;
        // A trailing Throwable that follows at least one other argument is passed to Log.e
        // separately so its stack trace is printed. For example, error("read", ex) logs "read "
        // together with ex.
        if (args.length >= 2 && args[args.length - 1] instanceof Throwable) {
            Throwable throwable = (Throwable)args[args.length - 1];
            Object[] args2 = new Object[args.length - 1];
            System.arraycopy(args, 0, args2, 0, args2.length);
            Log.e(TAG, getString(args2), throwable);
        } else {
            Log.e(TAG, getString(args));
        }
    }

    private static String getString(Object[] args) {
        StringBuilder msg = new StringBuilder();
        // Appends each argument followed by a space, so ("scan", 3) gives "scan 3 " with a
        // trailing space; null arguments print as null.
        for (Object o : args) {
            msg.append(o).append(' ');
        }
        return msg.toString();
    }

    /**
     * Convert byte array to hex string
     *
     * @param bytes byte array
     * @return hex string
     */
    public static String byte2hex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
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
        QNLogUtils.filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk.log";
    }

    public static String getBleFilePath() {
        String fileP = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk.log";
        return fileP;
    }
}
