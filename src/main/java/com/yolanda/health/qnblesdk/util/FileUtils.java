package com.yolanda.health.qnblesdk.util;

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

public class FileUtils {
    private static final String PATH_ASSETS = "file:///android_asset/";

    public static boolean saveToSdkFile(Context context, String jsonData) {
        return writeFile(jsonData, getSdkFilePath(context));
    }

    /**
     * Creates missing parent directories and the file, then FileOutputStream replaces any existing
     * content. Text is encoded with the platform default charset. Any exception, including a path
     * with no parent directory, makes it return false.
     */
    public static boolean writeFile(String jsonData, String filePath) {
        boolean writeSuc = true;
        File file = new File(filePath);
        try {
            if (!file.exists()) {
                new File(file.getParent()).mkdirs();
                file.createNewFile();
            }
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(jsonData.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            writeSuc = false;
            QNLogUtils.logAndWrite("写数据到指定的文件异常:" + e.getLocalizedMessage());
        }
        return writeSuc;
    }

    public static boolean sdkFileExists(Context context) {
        return isReadable(new File(getSdkFilePath(context)));
    }

    /**
     * A file that exists but cannot be read counts as absent.
     */
    public static boolean isReadable(File file) {
        if (!file.exists() || !file.canRead()) {
            return false;
        }
        return true;
    }

    /**
     * The assets are checked first, then the same string as a plain file path. For an asset URL
     * the second check looks for a file literally named with the prefix.
     */
    public static boolean existsInAssetOrFile(Context context, String url) {
        boolean exists = assetExists(context, url);
        if (exists) {
            return true;
        }
        exists = FileUtils.isReadable(new File(url));
        if (exists) {
            return true;
        }
        return false;
    }

    public static boolean isAssetUrl(String url) {
        return url != null && url.startsWith(PATH_ASSETS);
    }

    public static boolean assetExists(Context context, String url) {
        boolean fileExists = false;
        if (isAssetUrl(url)) {
            String fileName = url.split("/")[url.split("/").length - 1];
            try {
                InputStream inputStream = context.getAssets().open(fileName);
                if (inputStream != null) {
                    inputStream.close();
                }
                fileExists = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fileExists;
    }

    /**
     * Lines are joined without separators, which drops the newlines. That is harmless for JSON but
     * changes other text. FileReader decodes with the platform default charset.
     */
    public static String readFile(File file) {
        try {
            if (!file.exists() || !file.canRead()) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder jsonDataBuilder = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                jsonDataBuilder.append(line);
            }
            reader.close();
            return jsonDataBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("读取指定地址的文件数据异常:" + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * assetFileName is relative to the assets root; lines are joined the same way as in readFile.
     */
    public static String readAssetFile(Context context, String assetFileName) {
        try {
            InputStream inputStream = context.getAssets().open(assetFileName);
            InputStreamReader reader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(reader);

            String line = null;
            StringBuilder jsonDataBuilder = new StringBuilder();

            while ((line = bufferedReader.readLine()) != null) {
                jsonDataBuilder.append(line);
            }
            reader.close();
            return jsonDataBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("读取assets目录下文件数据异常:" + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Fixed location written by saveToSdkFile and checked by sdkFileExists.
     */
    public static String getSdkFilePath(Context context) {
        return context.getFilesDir() + "/qnSDK/" + "sdk.txt";
    }

    public static void readFileAsync(final Context context, final String path, final ReadCallback listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = null;
                if (path != null && path.startsWith(PATH_ASSETS)) {
                    String fileName = path.replace(PATH_ASSETS, "");
                    data = FileUtils.readAssetFile(context, fileName);
                } else {
                    data = FileUtils.readFile(new File(path));
                }
                listener.readSuc(data);
            }
        }).start();
    }

    /**
     * The data always goes to the fixed SDK file; the context is used only to resolve that path.
     */
    public static void writeFileAsync(final Context context, final String data, final WriteCallback listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean suc = saveToSdkFile(context, data);
                listener.writeSuc(suc);
            }
        }).start();
    }
}
