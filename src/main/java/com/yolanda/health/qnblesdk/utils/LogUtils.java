/*
 * Routes SDK log messages to an optional listener and, depending on two static flags, to Android
 * Logcat or to an appended text file. Every public method first hands the space-joined text to the
 * listener, whatever the flags say. After that, debug and error write to Logcat only when
 * debugEnabled is set, and writeToFile appends only when fileLogEnabled is set. Both flags start
 * false, and all state is static and shared by every caller.
 */
package com.yolanda.health.qnblesdk.utils;

import android.os.Environment;
import android.util.Log;

import com.yolanda.health.qnblesdk.listener.QNLogListener;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtils {

    private static QNLogListener listener;

    /**
     * Computed once at class load from the external storage root; entries are appended, never
     * truncated.
     */
    static String logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk.log";
    private static boolean fileLogEnabled = false;
    private static boolean debugEnabled = false;

    public static void setListener(QNLogListener listener) {
        LogUtils.listener = listener;
    }

    public static void log(Object... objs) {
        if (null != listener) {
            listener.onLog(join(objs));
        }
    }

    public static void debug(Object... objs){
        if (null != listener) {
            listener.onLog(join(objs));
        }

        if(!debugEnabled){
            return;
        }

        Log.d("qn-ble-log", join(objs));
    }

    public static void logAndWrite(Object... objs) {
        if (null != listener) {
            listener.onLog(join(objs));
        }
        // writeToFile notifies the listener again, so a listener hears each logAndWrite message
        // twice.
        writeToFile(join(objs));
    }

    public static void writeToFile(String content){
        if (null != listener) {
            listener.onLog(content);
        }

        if(!fileLogEnabled){
            return;
        }

        try {
            FileWriter writer = new FileWriter(logFilePath, true);
            // Each line reads timestamp, colon, message; an IOException is printed and that
            // message is dropped.
            String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            writer.write(timeStr + ":" + content + "\n");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void error(Object... objs){
        if (null != listener) {
            listener.onLog(join(objs));
        }

        if(!debugEnabled){
            return;
        }

        // A trailing Throwable is split off and passed to Log.e for a stack trace only when at
        // least one other argument precedes it; a lone Throwable is logged as text.
        if(objs.length < 2 || !(objs[objs.length-1] instanceof Throwable)){
            Log.e("qn-ble-log", join(objs));
        }else{
            Throwable throwable = (Throwable)objs[objs.length - 1];
            Object[] objs2 = new Object[objs.length - 1];
            System.arraycopy(objs, 0, objs2, 0, objs2.length);
            Log.e("qn-ble-log", join(objs2), throwable);
        }
    }

    private static String join(Object[] array) {
        StringBuilder stringBuilder = new StringBuilder();
        // Every item, null included, is followed by one space, so the output has a trailing space
        // and an empty array gives an empty string.
        for (Object item : array) {
            stringBuilder.append(item).append(' ');
        }
        return stringBuilder.toString();
    }

}
