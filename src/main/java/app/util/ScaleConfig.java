/*
 * Holds the scale configuration from a FileData object in process-wide static fields. Until load
 * runs, the defaults declared here apply and the model table is empty. load copies the scalar
 * settings, rebuilds the allowed Bluetooth name list from a comma-separated string, and replaces
 * the model table. findModel and hasModel search that table by internal model. findModel falls
 * back to a synthetic model built from the default fields.
 */
package app.util;

import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.bean.FileData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScaleConfig {
    public static String appId;
    public static int serverType;
    public static String packageNames;
    public static int connectOther;
    public static String defaultModel = "Scale";
    public static int physiqueFlag = 0;
    public static int defaultMethod = 4;
    public static long defaultIndexFlag = 7;
    public static int defaultAddedFlag = 0;
    public static long updateTimeStamp;
    public static String dockerSecretKey;

    public static int followMethodFlag = 0;

    /**
     * These final lists are cleared and refilled in place by load, so references held elsewhere
     * see the new contents.
     */
    public static final List<FileData.ModelsBean> models = new ArrayList<>();
    public static final List<String> allowedScaleNames = new ArrayList<>();

    public static void load(FileData fileData){
        appId = fileData.getAppId();
        serverType = fileData.getServerType();
        packageNames = fileData.getPackageNameArray();
        connectOther = fileData.getConnectOther();
        defaultModel = fileData.getDefaultModel();
        defaultMethod = fileData.getDefaultMethod();
        defaultIndexFlag = fileData.getDefaultIndexFlag();
        defaultAddedFlag = fileData.getDefaultAddedFlag();
        updateTimeStamp = fileData.getUpdateTimeStamp();
        physiqueFlag = fileData.getPhysiqueFlag();
        dockerSecretKey = fileData.getDockerSecretKey();

        followMethodFlag = fileData.getFollowMethodFlag();
        encryptResFlag = fileData.getEncryptResFlag();

        try {
            // A null or empty name string empties the list. Names are split on ',' without
            // trimming, so "A, B" yields "A" and " B".
            if (TextUtils.isEmpty(fileData.getDefaultScaleName())) {
                QNLogUtils.logAndWrite("QNFileDataUtils", "没有设置允许连接的蓝牙名");
                allowedScaleNames.clear();
            } else {
                String[] scaleNameArray = fileData.getDefaultScaleName().split(",");
                QNLogUtils.logAndWrite("QNFileDataUtils", "解析允许连接的蓝牙名：" + fileData.getDefaultScaleName());
                if (scaleNameArray.length > 0) {
                    allowedScaleNames.clear();
                    Collections.addAll(allowedScaleNames, scaleNameArray);
                }
            }
        } catch (Exception e) {
            QNLogUtils.logAndWrite("QNFileDataUtils", "解析允许连接的蓝牙名列表时报错！" + e);
        }

        // The table is always replaced. A null or empty model list from the file leaves it empty,
        // so every findModel call then returns the default model.
        models.clear();
        if (fileData.getModels() != null && !fileData.getModels().isEmpty()) {
            models.addAll(fileData.getModels());
        }

    }

    public static boolean isPhysique(){
        return physiqueFlag == 1;
    }

    /**
     * Returns the first entry whose internal model equals the argument. Each entry must have a
     * non-null internal model, or the comparison throws.
     */
    public static FileData.ModelsBean findModel(String internalModel){
        FileData.ModelsBean targetModel;
        for (FileData.ModelsBean ddEntity : models) {
            targetModel = ddEntity;
            if (targetModel.getInternalModel().equals(internalModel)) {
                // 配置文件匹配成功
                QNLogUtils.log("QNFileDataUtils", "getTargetDeviceData--ddName:"
                        + targetModel.getModel() + "dd:" + targetModel.getMethod()
                        + "internalModel:" + targetModel.getInternalModel() + "bodyFlag:"
                        + targetModel.getBodyIndexFlag());
                return targetModel;
            }
        }
        // No match, including an empty table, yields a new default model tagged "0000", so the
        // result is never null.
        return createDefaultModel();
    }

    public static boolean hasModel(String internalModel){
        FileData.ModelsBean targetModel;
        for (FileData.ModelsBean ddEntity : models) {
            targetModel = ddEntity;
            if (targetModel.getInternalModel().equals(internalModel)) {
                // 配置文件匹配成功
                QNLogUtils.log("QNFileDataUtils", "getTargetDeviceData--ddName:"
                        + targetModel.getModel() + "dd:" + targetModel.getMethod()
                        + "internalModel:" + targetModel.getInternalModel() + "bodyFlag:"
                        + targetModel.getBodyIndexFlag());
                return true;
            }
        }
        return false;
    }

    public static FileData.ModelsBean createDefaultModel(){
        // Built fresh from the current default fields on each call. Before any load, this gives
        // model "Scale", method 4, index flag 7 and added flag 0.
        FileData.ModelsBean defaultScale=new FileData.ModelsBean();
        defaultScale.setModel(defaultModel);
        defaultScale.setBodyIndexFlag(defaultIndexFlag);
        defaultScale.setInternalModel("0000");
        defaultScale.setMethod(defaultMethod);
        defaultScale.setAddedIndexFlag(defaultAddedFlag);
        return defaultScale;
    }

    /**
     * Declared after the methods but initialised when the class loads, like the other fields. load
     * overwrites it with the file's flag.
     */
    private static int encryptResFlag = 0;

    public static boolean isEncryptResEnabled(){
        return encryptResFlag == 1;
    }
}
