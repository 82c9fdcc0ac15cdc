package app.util;

import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

    //region 获取sdk.txt内容

    /**
     * 将数据保存在本地sdk.txt文件中
     *
     * @param context
     * @param data    要写入的内容
     * @return false:失败; true:成功
     */
    public static boolean writeSdkFile(Context context, String data) {
        // The location is always derived from `getSdkFilePath`, so reads and writes of `sdk.txt`
        // stay on the same file.
        String path = getSdkFilePath(context);
        return writeFile(data, path);
    }

    //qnSDK目录下sdk.txt是否存在且可读
    public static boolean sdkFileExists(Context context) {
        String path = getSdkFilePath(context);
        return canReadFile(new File(path));
    }

    public static boolean canReadFile(File file) {
        return file.exists() && file.canRead();
    }
    //endregion

    /**
     * 写数据到指定的文件
     *
     * @param sb
     * @param filePath
     * @return true:成功; false:失败
     */
    public static boolean writeFile(String sb, String filePath) {
        File file = new File(filePath);
        try {
            if (!file.exists()) {
                // Parent directories are created before the file, because `createNewFile` fails
                // when the directory does not exist yet.
                new File(file.getParent()).mkdirs();
                file.createNewFile();
            }
            // Opening without append mode truncates an existing file, so each call replaces the
            // whole content. `getBytes()` encodes with the platform default charset.
            FileOutputStream outputStream = new FileOutputStream(file);
            byte[] buf = sb.getBytes();
            outputStream.write(buf);
            outputStream.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            QNLogUtils.logAndWrite("写数据到指定的文件异常:" + ex.getLocalizedMessage());
        }
        return false;
    }

    // asset 或本地文件是否存在且可读
    public static boolean fileOrAssetExists(Context context, String filePath) {
        // Asset lookup runs first. For a path without the asset prefix, `assetExists` returns
        // false at once, so only the file-system check decides.
        if (assetExists(context, filePath)) {
            return true;
        }
        if (canReadFile(new File(filePath))) {
            return true;
        }
        return false;
    }

    public static boolean isAssetPath(String filePath) {
        return filePath != null && filePath.startsWith("file:///android_asset/");
    }

    public static boolean assetExists(Context context, String filePath) {
        if (isAssetPath(filePath)) {
            try {
                String[] filePathArr = filePath.split("/"); //取最后一节, 也是文件名
                String assetsFilePath = filePathArr[filePathArr.length - 1];
                InputStream inputStream = context.getAssets().open(assetsFilePath);
                if (inputStream != null) {
                    inputStream.close();
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 同步地去读取文件数据
     *
     * @param file
     * @return null:文件不存在或者读取文件异常
     */
    public static String readFile(File file) {
        try {
            // A missing or unreadable file returns null without logging; only exceptions thrown
            // while reading are logged.
            if (!file.exists()) {
                return null;
            }
            if (!file.canRead()) {
                return null;
            }
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            StringBuilder result = new StringBuilder();
            String output;
            // `readLine` drops line terminators, so lines are joined with no separator: a file
            // holding "{\n\"a\":1\n}" yields "{"a":1}". This is harmless for JSON but changes
            // multi-line text.
            while ((output = bufferedReader.readLine()) != null) {
                result.append(output);
            }
            bufferedReader.close();
            return result.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            QNLogUtils.logAndWrite("读取指定地址的文件数据异常:" + ex.getLocalizedMessage());
        }
        return null;
    }

    /**
     * 同步地读取asset中指定文件中的数据
     *
     * @param context
     * @param assetsFilePath
     * @return 文件数据 或 null
     */
    public static String readAsset(Context context, String assetsFilePath) {
        try {
            InputStream inputStream = context.getAssets().open(assetsFilePath);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder result = new StringBuilder();
            String output;
            while ((output = bufferedReader.readLine()) != null) {
                result.append(output);
            }
            inputStreamReader.close();
            return result.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            QNLogUtils.logAndWrite("读取assets目录下文件数据异常:" + ex.getLocalizedMessage());
        }
        return null;
    }

    public static String getSdkFilePath(Context context) {
        // Resolves to `<internal files dir>/qnSDK/sdk.txt`. `writeFile` creates the `qnSDK`
        // directory on first write.
        return context.getFilesDir() + "/qnSDK/" + "sdk.txt";
    }

    private static final String PREFIX_ANDROID_ASSET = "file:///android_asset/";

    /**
     * 同步读取文件或asset
     *
     * @param context
     * @param path
     * @return 文件数据 或 null
     */
    public static String readFileOrAsset(Context context, String path) {
        try {
            String json = null;
            // The prefix is removed and the rest is kept as a relative asset path, so here, unlike
            // in `assetExists`, subdirectories are preserved.
            if (path != null && path.startsWith(PREFIX_ANDROID_ASSET)) {
                json = readAsset(context, path.replace(PREFIX_ANDROID_ASSET, ""));
            } else {
                // A null path reaches `new File(null)`, which throws `NullPointerException`. The
                // catch below then turns it into a null result.
                json = readFile(new File(path));
            }
            return json;
        } catch (Exception ex) {
            ex.printStackTrace();
            QNLogUtils.logAndWrite("同步读取文件数据异常：" + ex.getLocalizedMessage());
        }
        return null;
    }
}
