/*
 * Routes log messages to logcat and to a file. Arguments are joined with spaces, and log and error
 * print only while DEBUG is set. logAndWrite sends each message to the listener held by
 * QNExternalLogManager or, when none is set, to onlyWrite, which appends to filePath only while
 * WRITE_ENABLE is set. Both flags are static and start false.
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
     * Resolved once when the class loads, to a fixed file name under the external storage root;
     * setFilePath or initFilePath can change it later.
     */
    static String filePath = getBleFilePath();


    public static void setLogEnable(boolean isEnable) {
        DEBUG = isEnable;
    }


    public static void setWriteEnable(boolean isWriteEnable) {
        WRITE_ENABLE = isWriteEnable;
    }


    /**
     * 体脂称官方排查调试使用,不打印日志
     */
    public static void companyLog(Object... text) {
    }

    public static void log(Object... text) {
        if(!DEBUG) return;

        String str = getString(text);
        Log.d(TAG, str);
    }

    //记录日志，有外部日志监听时交给监听处理，否则写入本地日志文件
    public static void logAndWrite(Object... text) {
        String str = getString(text);
        // The logcat copy depends only on DEBUG. A registered listener receives the text instead
        // of the file, not in addition to it.
        if(DEBUG)Log.e(TAG, str);
        QNExternalLogListener listener = QNExternalLogManager.getInstance().getQnExternalLogListener();
        if(listener != null){
            listener.onExternalLog(str);
        }else{
            onlyWrite(str);
        }
    }


    //记录日志到本地日志文件
    public static void onlyWrite(String str) {
        if(!WRITE_ENABLE) return;
        try {
            // The file is reopened in append mode for every message, and each line starts with the
            // local time in FORMAT_LONG; an IOException is printed and the message is dropped.
            FileWriter fw = new FileWriter(filePath, true);
            SimpleDateFormat f = new SimpleDateFormat(FORMAT_LONG, Locale.CHINA);
            String curTime = f.format(new Date());
            fw.write(curTime + ":" + str + "\n");
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static void error(Object... text) {
        if(!DEBUG) return;

        Throwable throwable = null;
        // A trailing Throwable is split off only when another argument precedes it. So error("read
        // failed", e) logs "read failed " with e's stack trace, while error(e) alone logs e as
        // text.
        if (text.length >= 2 && text[text.length - 1] instanceof Throwable) {
            throwable = (Throwable) text[text.length - 1];
            Object[] newText = new Object[text.length - 1];
            System.arraycopy(text, 0, newText, 0, newText.length);
            text = newText;
        }

        String str = getString(text);
        if (throwable == null) {
            Log.e(TAG, str);
        } else {
            Log.e(TAG, str, throwable);
        }

    }

    public static final String FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";

    /**
     * Each element gets one following space, and nulls print as "null": ("a", 1) gives "a 1 ".
     */
    private static String getString(Object[] text) {
        StringBuilder sb = new StringBuilder();
        for (Object s : text) {
            sb.append(s).append(' ');
        }
        return sb.toString();
    }


    /**
     * Byte 字节数组转换成 16 进制字符串
     */
    public static String byte2hex(byte[] data) {
        if (data == null || data.length == 0){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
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

    public static void initFilePath(){
        filePath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/qn_ble_sdk.log";
    }

    public static String getBleFilePath(){
        return Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/qn_ble_sdk.log";
    }

}
