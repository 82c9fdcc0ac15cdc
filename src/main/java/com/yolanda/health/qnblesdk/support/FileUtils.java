/*
 * Reads and writes text files for the SDK: a cache file under the app's private files directory,
 * and configuration that can live either in the APK assets or on the file system. Asset locations
 * carry the FLAG_SDK_FOLDER prefix. readFileContent and isFileAvailable route such paths to the
 * AssetManager and everything else to java.io.File. Every reader and writer catches its own
 * exceptions, logs them, and reports failure as false or null instead of throwing.
 */
package com.yolanda.health.qnblesdk.support;

import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 文件读写工具类
 *
 */
public class FileUtils {
    private static final String SDK_FILE_NAME = "sdk.txt";
    private static final String SDK_FILE_DIR = "/qnSDK/";

    /**
     * SDK 的缓存文件是否可用
     */
    public static boolean sdkFileExists(Context context) {
        // Checks the same path that saveSdkData writes to, so the two agree on where the cache
        // lives.
        File sdkFile = new File(getSdkFilePath(context));
        return FileUtils.canReadFile(sdkFile);
    }

    /**
     * 存储 SDK 文件
     */
    public static boolean saveSdkData(Context context, String content) {
        String filePath = getSdkFilePath(context);
        return FileUtils.writeFile(content, filePath);
    }

    /**
     * 把内容写到磁盘上的指定文件中,如果存在的话,会覆盖掉
     *
     * @param content 要保存的内容
     * @param path    文件路径.文件路径如果没有,会自动创建
     * @return 如果成功创建成功，返回true,否则返回false
     */
    public static boolean writeFile(String content, String path) {
        boolean isSuccess = true;
        FileOutputStream outStream = null;
        try {
            // 创建指定的文件
            File file = new File(path);
            // 如果文件不存在,先创建文件夹,后创建文件
            if (!file.exists()) {
                // 创建文件夹 : 需要父文件夹路径
                File parent = new File(file.getParent());
                // The results of mkdirs and createNewFile are ignored. A failure there shows up as
                // an exception when the file is created or opened, and the catch turns that into
                // false. FileOutputStream without append truncates an existing file, so the new
                // content replaces the old.
                parent.mkdirs();
                // 创建文件
                file.createNewFile();
            }
            // 创建一个输出流
            outStream = new FileOutputStream(file);
            // 把内容转化成字节数组
            byte[] bs = content.getBytes();
            // 把字节数组的数据写到磁盘上的文件中
            outStream.write(bs);
            // The bytes come from the platform default charset, and readFile decodes through
            // FileReader, which also uses the default charset.
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("写数据到指定的文件异常:" + e.getLocalizedMessage());
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 判断文件能否读
     *
     * @param file 文件路径
     * @return false : 不能读 ; true : 能读
     */
    public static boolean canReadFile(File file) {
        boolean canRead = false;
        if (file.exists() && file.canRead()) {
            canRead = true;
        }
        return canRead;
    }

    /**
     * 判断文件是否可用
     *
     * @param context  上下文
     * @param filePath 文件路径
     * @return false : 不可用 ; true : 可用
     */
    public static boolean isFileAvailable(Context context, String filePath) {

        // 判断文件
        if (existsInAssets(context, filePath)) {
            // The asset lookup runs first. A path without the asset prefix skips it and is checked
            // as a plain file.
            return true;
        }
        File sdkFile = new File(filePath);
        return FileUtils.canReadFile(sdkFile);
    }

    /**
     * assets 文件路径的前缀
     */
    private static final String FLAG_SDK_FOLDER = "file:///android_asset/";

    /**
     * 是否是 Asset 资源
     */
    public static boolean isAssetPath(String path) {
        return path != null && path.startsWith(FLAG_SDK_FOLDER);
    }

    /**
     * 查看 assets 文件是否存在
     */
    public static boolean existsInAssets(Context context, String path) {
        boolean isSuccess = false;
        if (isAssetPath(path)) {
            // 获取路径的最后一个
            String[] split = path.split("/");
            // Only the last path segment is opened, so an asset path ending in cfg/a.json checks
            // a.json at the assets root, whereas readFileContent would open cfg/a.json.
            String filePath = split[split.length - 1];

            try {
                // Opening and then closing the stream is the existence test: a missing asset
                // throws and leaves the result false.
                InputStream is = context.getAssets().open(filePath);
                if (is != null) {
                    is.close();
                }
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }


    /**
     * 读取文件内容
     *
     * @param file 要读的文件
     * @return 读到的数据,如果失败,返回null
     */
    public static String readFile(File file) {
        try {
            // 如果文件不存在,返回null
            if (!file.exists() || !file.canRead()) {
                return null;
            }
            // 缓冲字符输入流
            BufferedReader bw = new BufferedReader(new FileReader(file));

            StringBuilder sb = new StringBuilder();
            // 缓冲字符输入流 : 一次读行
            String text = null;
            while ((text = bw.readLine()) != null) {
                // readLine strips line terminators and nothing is added between lines, so a
                // multi-line file comes back joined into a single line. The asset reader below
                // does the same.
                sb.append(text);
            }
            bw.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("读取指定地址的文件数据异常:" + e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * 读取assets目录下的文件
     *
     * @param context  上下文
     * @param fileName 要读的文件
     * @return 读到的数据, 如果失败, 返回空
     */
    public static String readAssetFile(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            InputStreamReader inputReader = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(inputReader);

            StringBuilder sb = new StringBuilder();
            String text = null;
            while ((text = bufferedReader.readLine()) != null) {
                sb.append(text);
            }

            // Closing the InputStreamReader also closes the asset stream beneath it.
            inputReader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("读取assets目录下文件数据异常:" + e.getLocalizedMessage());
        }
        return null;
    }

    public static String getSdkFilePath(Context context) {
        // Appends /qnSDK/sdk.txt to the files directory path. sdkFileExists and saveSdkData both
        // rely on this one path.
        return context.getFilesDir() + SDK_FILE_DIR + SDK_FILE_NAME;
    }

    /**
     * 同步读取文件路径中的数据
     *
     * @param context  上下文
     * @param filePath 文件路径
     * @return 读取的文件内容
     */
    public static String readFileContent(Context context, String filePath) {
        String jsonString = null;
        try {

            // Unlike existsInAssets, this strips only the prefix, so subfolders inside assets are
            // kept. A null path goes to the File branch, where the File constructor throws, and
            // the method returns null.
            if (filePath != null && filePath.startsWith("file:///android_asset/")) {
                jsonString = FileUtils.readAssetFile(context, filePath.replace("file:///android_asset/", ""));
            } else {
                File sdkFile = new File(filePath);
                jsonString = FileUtils.readFile(sdkFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("同步读取文件数据异常：" + e.getLocalizedMessage());
        }
        return jsonString;
    }
}
