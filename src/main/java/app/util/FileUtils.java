/*
 * Reads and writes small text files for the SDK, either in the app's private storage or among the
 * bundled assets. Paths that start with the asset prefix go to the AssetManager and all others go
 * to java.io.File. The readers join lines without line breaks. On failure, the read and write
 * methods log the exception and return false or null instead of throwing. The SDK config sits at a
 * fixed path under getFilesDir(), which writeSdkFile and sdkFileExists both build through
 * getSdkFilePath.
 */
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
    public static boolean writeSdkFile(Context context,String content){
        return writeFile(content, getSdkFilePath(context));
    }

    public static boolean writeFile(String content, String filePath) {
        File file = new File(filePath);

        try {
            // Parent folders are created first. The result of mkdirs is not checked, so a failure
            // shows up as an exception from createNewFile or the stream and ends in the catch.
            if (!file.exists()) {
                File dir = new File(file.getParent());
                dir.mkdirs();

                file.createNewFile();
            }

            // The stream truncates an existing file, so the content replaces it rather than
            // appending. getBytes uses the platform default charset.
            FileOutputStream outStream = new FileOutputStream(file);
            outStream.write(content.getBytes());
            outStream.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("写数据到指定的文件异常:" + e.getLocalizedMessage());
            return false;
        }
    }

    public static boolean sdkFileExists(Context context) {
        File sdkFile = new File(getSdkFilePath(context));
        return canReadFile(sdkFile);
    }

    public static boolean canReadFile(File file) {
        if (file.exists() && file.canRead()) {
            return true;
        }
        return false;
    }

    public static boolean existsAnywhere(Context context, String path) {
        if (assetExists(context, path)) {
            return true;
        }

        File file = new File(path);
        if (canReadFile(file)) {
            return true;
        }

        return false;
    }

    public static boolean assetExists(Context context, String path) {
        if (isAssetUri(path)) {
            String[] parts = path.split("/");
            String fileName = parts[parts.length - 1];

            try {
                InputStream ims = context.getAssets().open(fileName);
                if (ims != null) {
                    ims.close();
                }
                // Reaching here means the asset opened, so it exists. A missing asset throws and
                // falls through to false.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static boolean isAssetUri(String text) {
        return text != null && text.startsWith("file:///android_asset/");
    }

    public static String readFile(File file) {
        String data;

        try {
            // A missing or unreadable file returns null without logging.
            if (!file.exists() || !file.canRead()) {
                return null;
            }

            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            StringBuilder sbr = new StringBuilder();
            // readLine strips line terminators, so a file holding "a\nb" is returned as "ab".
            while ((line = br.readLine()) != null) {
                sbr.append(line);
            }
            br.close();
            data = sbr.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("读取指定地址的文件数据异常:" + e.getLocalizedMessage());
            return null;
        }

        return data;
    }

    public static String readAsset(Context context, String fileName) {
        String data;
        try {
            InputStream ims = context.getAssets().open(fileName);
            InputStreamReader isr = new InputStreamReader(ims);
            BufferedReader br = new BufferedReader(isr);
            String line;
            StringBuilder sbr = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sbr.append(line);
            }
            isr.close();
            data = sbr.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("读取assets目录下文件数据异常:" + e.getLocalizedMessage());
            return null;
        }

        return data;
    }

    public static String getSdkFilePath(Context context) {
        // Resolves to <files dir>/qnSDK/sdk.txt. writeFile creates the qnSDK folder on the first
        // write.
        return context.getFilesDir() + "/" + "qnSDK/" + "sdk.txt";
    }

    public static String readText(Context context, String path) {
        try {
            String content;
            // Uses the same prefix as isAssetUri. A null path skips this branch and reaches new
            // File(null); the resulting NullPointerException is caught and logged.
            if (path != null && path.startsWith("file:///android_asset/")) {
                String fileName = path.replace("file:///android_asset/", "");
                content = readAsset(context, fileName);
            } else {
                File file = new File(path);
                content = readFile(file);
            }
            return content;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("同步读取文件数据异常：" + e.getLocalizedMessage());
            return null;
        }
    }
}
