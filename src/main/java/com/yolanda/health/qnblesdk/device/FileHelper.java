package com.yolanda.health.qnblesdk.device;

import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.listen.ReadSuccessListener;
import com.yolanda.health.qnblesdk.listen.WriteSuccessListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileHelper {

    /**
     * 将传递的数据写入到手机内一个固定的文件中
     */
    public static boolean writeSdkFile(Context context, String content) {
        // Always targets getSdkFilePath, replacing any earlier content.
        return writeTextToFile(content, getSdkFilePath(context));
    }

    /**
     * 写数据到指定的文件
     */
    public static boolean writeTextToFile(String content, String filePath) {
        boolean writeSuc = true;
        File targetFile = new File(filePath);
        try {
            // Creates missing parent folders before the file. A bare name with no parent makes new
            // File(null) throw, which is caught below and reported as false.
            if (!targetFile.exists()) {
                File parent = new File(targetFile.getParent());
                parent.mkdirs();
                targetFile.createNewFile();
            }
            // FileOutputStream truncates an existing file, so the new content replaces the old
            // rather than being appended. getBytes encodes with the platform default charset.
            FileOutputStream fos = new FileOutputStream(targetFile);
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("写数据到指定的文件异常:" + e.getLocalizedMessage());
            writeSuc = false;
        }
        return writeSuc;
    }

    /**
     * SDK文件是否存在且可读
     */
    public static boolean sdkFileExists(Context context) {
        return isFileReadable(new File(getSdkFilePath(context)));
    }

    /**
     * 文件是否可读
     */
    public static boolean isFileReadable(File file) {
        return file.exists() && file.canRead();
    }

    /**
     * 给定文件根据路径是否可用
     */
    public static boolean isFileAvailable(Context context, String path) {
        // Assets are tried first, then the ordinary file system.
        if (isAssetAvailable(context, path)) {
            return true;
        } else if (isFileReadable(new File(path))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断给定路径是否是assets中的路径
     */
    public static boolean isAssetPath(String path) {
        return path != null && path.startsWith("file:///android_asset/");
    }

    /**
     * 判断给定的asset路径地址是否可用
     */
    public static boolean isAssetAvailable(Context context, String path) {
        if (isAssetPath(path)) {
            String[] pathArray = path.split("/");
            String assetFile = pathArray[pathArray.length - 1];
            try {
                // open throws when the asset is missing, which yields false. The stream is opened
                // only to test for existence.
                InputStream abf = context.getAssets().open(assetFile);
                if (abf != null) {
                    abf.close();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * 读取指定文件内的内容
     */
    public static String readTextFile(File srcFile) {
        String content = null;
        try {
            // A missing or unreadable file returns null without logging.
            if (!isFileReadable(srcFile)) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new FileReader(srcFile));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so "a\nb" comes back as "ab".
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("读取指定地址的文件数据异常:" + e.getLocalizedMessage());
        }
        // Reached only after an exception, so failures return null.
        return content;
    }

    /**
     * 读取assets目录下文件内容
     */
    public static String readAssetText(Context context, String assertName) {
        String content = null;
        try {
            InputStream is = context.getAssets().open(assertName);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            // Closing the reader wrapper also closes the underlying asset stream.
            isr.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("读取assets目录下文件数据异常:" + e.getLocalizedMessage());
        }
        return content;
    }

    public static String getSdkFilePath(Context context) {
        // For example, with files dir /data/data/app/files the result is
        // /data/data/app/files/qnSDK/sdk.txt.
        return context.getFilesDir() + "/qnSDK/" + "sdk.txt";
    }

    /**
     * 异步读取文件数据
     */
    public static void readTextAsync(final Context context, final String filePath, final ReadSuccessListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //判断给定地址是读取asset目录下的文件还是读取其他的文件
                String content = null;
                // Removing the prefix leaves the path relative to the assets root, e.g.
                // "cfg/a.txt".
                if (filePath != null && filePath.startsWith("file:///android_asset/")) {
                    String assetFileName = filePath.replace("file:///android_asset/", "");
                    content = readAssetText(context, assetFileName);
                } else {
                    content = readTextFile(new File(filePath));
                }
                // Runs on the worker thread. content is null when the read failed.
                listener.readSuc(content);
            }
        }).start();
    }

    /**
     * 异步存储数据到指定文件
     */
    public static void writeTextAsync(final Context context, final String content, final WriteSuccessListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Always writes to the fixed SDK file; no path can be chosen.
                boolean writeSuc = writeSdkFile(context, content);
                listener.writeSuc(writeSuc);
            }
        }).start();
    }

}
