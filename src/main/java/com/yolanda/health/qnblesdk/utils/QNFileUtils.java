/*
 * Reads and writes text for the SDK: one data file kept under qnSDK in the app's internal files
 * directory, any plain file path, and assets named with ASSETS_FILE_PATH_PREFIX. readSyncFileData
 * sends a path to the assets reader or the file reader. readFileData and writeFileData run the
 * blocking read or write on a new thread and report through a callback. Read and write failures
 * are logged and come back as null or false instead of exceptions.
 */
package com.yolanda.health.qnblesdk.utils;

import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.listener.ReadCallback;
import com.yolanda.health.qnblesdk.listener.WriteCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class QNFileUtils {

    /**
     * With getFilesDir these build filesDir/qnSDK/sdk.txt, the file that writerDataToFile writes
     * and isSdkFileExist checks.
     */
    static final String QN_SDK_DIR = "/qnSDK/";
    static final String QN_SDK_DATA_FILE = "sdk.txt";
    public static final String ASSETS_FILE_PATH_PREFIX = "file:///android_asset/";

    /**
     * 写入数据到指定的文件
     *
     * @param context 上下文
     * @param content 需要写入到文件的内容
     * @return 是否写入成功 true:成功 false:失败
     */
    public static boolean writerDataToFile(
            final Context context,
            final String content) {
        String filePath = getSdkFilePath(context);
        return writerStringToFile(content, filePath);
    }

    /**
     * 写入数据到指定的文件
     *
     * @param content  需要写入到文件的内容
     * @param filePath 文件地址
     */
    public static boolean writerStringToFile(final String content, String filePath) {
        File file = new File(filePath);
        boolean isSuc = true;
        try {
            // Parent folders and the file are created only when missing; an existing file is
            // truncated and rewritten, not appended to, because FileOutputStream opens in
            // overwrite mode.
            if (!file.exists()) {
                File dir = new File(file.getParent());
                dir.mkdirs();
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            // getBytes uses the default charset, which is UTF-8 on Android.
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("写数据到指定的文件异常:" + e.getLocalizedMessage());
            isSuc = false;
        }
        return isSuc;
    }

    /**
     * 判断SDK的默认配置文件是否存在
     *
     * @return true:存在 false:不存在
     */
    public static boolean isSdkFileExist(Context context) {
        String filePath = getSdkFilePath(context);
        File file = new File(filePath);
        return isCanReadFile(file);
    }


    /**
     * 判断文件地址当前是否可读
     */
    public static boolean isCanReadFile(File file) {
        if (file.exists() && file.canRead()) {
            return true;
        }
        return false;
    }

    /**
     * 判断文件是否存在
     *
     * @param filePath 文件地址
     * @return true:存在 false:不存在
     */
    public static boolean isFileExists(Context context, String filePath) {
        // Assets are checked first; otherwise the path must name a file that exists and is
        // readable.
        boolean isAssetsFileExists = isAssetsFileExists(context, filePath);
        if (isAssetsFileExists) {
            return true;
        }
        File file = new File(filePath);
        if (isCanReadFile(file)) {
            return true;
        }
        return false;
    }

    /**
     * 判断文件地址是否属于assets内的
     *
     * @param filePath 文件地址
     */
    public static boolean isAssetsFile(String filePath) {
        return filePath != null && filePath.startsWith(ASSETS_FILE_PATH_PREFIX);
    }

    /**
     * 判断文件地址是否属于assets内的并且存在
     *
     * @param filePath 文件地址
     */
    public static boolean isAssetsFileExists(Context context, String filePath) {
        boolean isAssetsPath = isAssetsFile(filePath);
        boolean isExists = false;
        if (isAssetsPath) {
            // Only the last segment is opened, so ASSETS_FILE_PATH_PREFIX followed by cfg/a.txt is
            // looked up as a.txt at the assets root, whereas readSyncFileData keeps the cfg
            // folder.
            String[] array = filePath.split("/");
            String fileName = array[array.length - 1];
            try {
                InputStream is = context.getAssets().open(fileName);
                if (is != null) {
                    is.close();
                }
                isExists = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isExists;
    }

    /**
     * 删除文件
     */
    public static void deleteFile(String filename) {
        File file = new File(filename);
        deleteFile(file);
    }

    /**
     * 删除文件
     */
    public static void deleteFile(File file) {
        // A null or missing file is a no-op, and the result of delete is ignored.
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * 读取指定文件地址的内容
     */
    public static String getStringFromFile(File file) {
        StringBuilder sb = null;
        BufferedReader reader = null;
        try {
            // A missing file, an unreadable one and a read error all return null, so callers
            // cannot tell them apart.
            if (!file.exists() || !file.canRead()) {
                return null;
            }
            reader = new BufferedReader(new FileReader(file));
            sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so line breaks are lost; an empty readable
                // file gives an empty string.
                sb.append(line);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("读取指定地址的文件数据异常:" + e.getLocalizedMessage());
            return null;
        }
        return sb.toString();
    }

    /**
     * 从assets 资源中读取文件的内容
     *
     * @param fileName 文件名称
     */
    public static String getStringFormAssets(Context context, String fileName) {
        StringBuilder sb = null;
        try {
            // Lines are joined as in getStringFromFile; an asset that cannot be opened or read
            // gives null.
            InputStream is = context.getAssets().open(fileName);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            // Closing the InputStreamReader also closes the asset stream beneath it.
            isr.close();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("读取assets目录下文件数据异常:" + e.getLocalizedMessage());
            return null;
        }
        return sb.toString();
    }

    /**
     * 获取用哪目录的地址
     */
    public static String getDirectPath(Context context) {
        // The result ends with a slash, since QN_SDK_DIR has slashes on both sides.
        return context.getFilesDir() + QN_SDK_DIR;
    }

    public static String getSdkFilePath(Context context) {
        return context.getFilesDir() + QN_SDK_DIR + QN_SDK_DATA_FILE;
    }

    /**
     * 读取文件
     *
     * @param filePath     文件地址 assets目录下文件地址格式：file:///android_asset/XXX/XXX
     * @param readCallback 读取文件的接口
     */
    public static void readFileData(final Context context, final String filePath, final ReadCallback readCallback) {
        // Returns at once; the callback runs on the new thread, not the caller's, and gets null
        // when the read failed. Only a failure to start the thread reaches this catch.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String initData = readSyncFileData(context, filePath);
                    readCallback.readSuc(initData);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("读取文件数据异常：" + e.getLocalizedMessage());
        }
    }

    /**
     * 读取文件
     *
     * @param filePath 文件地址 assets目录下文件地址格式：file:///android_asset/XXX/XXX
     */
    public static String readSyncFileData(Context context, String filePath) {
        String initData = null;
        try {
            if (filePath != null && filePath.startsWith(ASSETS_FILE_PATH_PREFIX)) {
                String assetsFilePath = filePath.replace(ASSETS_FILE_PATH_PREFIX, "");
                initData = QNFileUtils.getStringFormAssets(context, assetsFilePath);
            } else {
                File file = new File(filePath);
                initData = getStringFromFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("同步读取文件数据异常：" + e.getLocalizedMessage());
        }
        return initData;
    }

    /**
     * 写文件
     *
     * @param context       上下文
     * @param content       内容
     * @param writeCallback 写文件结果接口
     */
    public static void writeFileData(final Context context, final String content, final WriteCallback writeCallback) {
        // The write and the callback both happen on the new thread, and the callback receives the
        // success flag from writerDataToFile.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuc = writerDataToFile(context, content);
                writeCallback.writeSuc(isSuc);
            }
        }).start();

    }
}
