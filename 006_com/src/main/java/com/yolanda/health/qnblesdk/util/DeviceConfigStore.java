/*
 * Keeps the active SDK configuration in process-wide static fields. applyConfig copies an
 * SdkConfig into them, and findModel and containsModel scan the stored model list for an internal
 * model code. Until applyConfig runs, the list is empty and lookups see the built-in defaults:
 * model name "Scale", method 4 and index flag 7.
 */
package com.yolanda.health.qnblesdk.util;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.model.SdkConfig;
import com.yolanda.health.qnblesdk.model.SdkConfig.ModelConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceConfigStore {
    public static String defaultModelName = "Scale";
    public static String deviceName;
    public static int deviceType;
    public static String deviceModel;
    public static int deviceMethod;
    public static String defaultModel = defaultModelName;
    public static int defaultMethod = 4;
    public static long defaultIndexFlag = 7L;
    public static long updateTimeStamp;
    public static final List<ModelConfig> models = new ArrayList<>();

    public DeviceConfigStore() {
    }

    /**
     * Overwrites every field, including the defaults that findModel falls back on, from getters
     * whose names differ from the fields (deviceName takes getAppId, deviceType takes
     * getServerType). The list is cleared first, so a config with null or no models leaves it
     * empty instead of keeping earlier entries.
     */
    public static void applyConfig(SdkConfig configData) {
        deviceName = configData.getAppId();
        deviceType = configData.getServerType();
        deviceModel = configData.getPackageNameArray();
        deviceMethod = configData.getConnectOther();
        defaultModel = configData.getDefaultModel();
        defaultMethod = configData.getDefaultMethod();
        defaultIndexFlag = configData.getDefaultIndexFlag();
        updateTimeStamp = configData.getUpdateTimeStamp();
        models.clear();
        if (configData.getModels() != null && !configData.getModels().isEmpty()) {
            models.addAll(configData.getModels());
        }

    }

    /**
     * Linear scan that returns the first entry whose internal model equals the code, so duplicates
     * resolve to the earliest. When nothing matches, it builds a fallback from the current
     * defaults with internal model "0000" instead of returning null. Each stored entry needs a
     * non-null internal model, because equals is called on it.
     */
    public static ModelConfig findModel(String internalCode) {
        Iterator iterator = models.iterator();

        ModelConfig targetModel;
        do {
            if (!iterator.hasNext()) {
                targetModel = new ModelConfig();
                targetModel.setModel(defaultModel);
                targetModel.setBodyFlag(defaultIndexFlag);
                targetModel.setInternalModel("0000");
                targetModel.setMethod(defaultMethod);
                return targetModel;
            }

            targetModel = (ModelConfig) iterator.next();
        } while (!targetModel.getInternalModel().equals(internalCode));

        QNLogUtils.log("QNFileDataUtils", "getTargetDeviceData--ddName:" + targetModel.getModel() + "dd:" + targetModel.getName() + "internalModel:" + targetModel.getInternalModel() + "bodyFlag:" + targetModel.getBodyFlag());
        return targetModel;
    }

    /**
     * Same scan as findModel, but it reports only whether a match exists and logs the matching
     * entry.
     */
    public static Boolean containsModel(String internalCode) {
        Iterator iterator = models.iterator();

        ModelConfig model;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            model = (ModelConfig) iterator.next();
        } while (!model.getInternalModel().equals(internalCode));

        QNLogUtils.log("QNFileDataUtils", "getTargetDeviceData--ddName:" + model.getModel() + "dd:" + model.getName() + "internalModel:" + model.getInternalModel() + "bodyFlag:" + model.getBodyFlag());
        return true;
    }
}
