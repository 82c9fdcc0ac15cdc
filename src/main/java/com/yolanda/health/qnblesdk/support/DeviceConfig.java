/*
 * Holds the loaded device configuration in static fields that the whole process shares. loadConfig
 * overwrites every field and replaces the model list, and the lookup methods then search that list
 * by internal model. Before any load, the field initializers supply fallback defaults.
 * findDeviceModel never returns null, because a miss produces a fresh entry built from the current
 * defaults.
 */
package com.yolanda.health.qnblesdk.support;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.data.ModelConfig;
import com.yolanda.health.qnblesdk.data.ModelConfig.ModelEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 专门用于解析设备信息的
 *
 */
public class DeviceConfig {
    public static String defaultName = "Scale";
    public static String appId;
    public static int serverType;
    public static String packageName;
    public static int connectOther;
    /**
     * Reads defaultName, which is initialised on the line above. Moving this field above
     * defaultName would leave it null, because the qualified reference gets past Java's
     * forward-reference check.
     */
    public static String defaultModel = DeviceConfig.defaultName;
    public static int defaultMethod = 4;
    public static long defaultIndexFlag = 7;
    public static int defaultAddedFlag = 0;
    public static long updateTimeStamp;
    // 保存当前配置文件中携带的设备数据
    public static final List<ModelEntry> models = new ArrayList<>();

    // 加载SDK返回的数据
    public static void loadConfig(ModelConfig jsonData) {
        DeviceConfig.appId = jsonData.getAppId();
        DeviceConfig.serverType = jsonData.getServerType();
        DeviceConfig.packageName = jsonData.getPackageNameArray();
        DeviceConfig.connectOther = jsonData.getConnectOther();
        DeviceConfig.defaultModel = jsonData.getDefaultModel();
        DeviceConfig.defaultMethod = jsonData.getDefaultMethod();
        DeviceConfig.defaultIndexFlag = jsonData.getDefaultIndexFlag();
        DeviceConfig.defaultAddedFlag = jsonData.getDefaultAddedFlag();
        DeviceConfig.updateTimeStamp = jsonData.getUpdateTimeStamp();

        // Clearing first means a config without models leaves the list empty instead of keeping
        // entries from an earlier load. The list object itself is final and reused across loads.
        DeviceConfig.models.clear();
        if (jsonData.getModels() != null && !jsonData.getModels().isEmpty()) {
            DeviceConfig.models.addAll(jsonData.getModels());
        }
    }

    /**
     * 获取一个设备的配置,如果找不到就返回默认的设备
     *
     * @param internalModel 设备的内部型号，四位数字
     * @return 返回一个设备的配置信息
     */
    public static ModelConfig.ModelEntry findDeviceModel(String internalModel) {
        // A linear scan with exact string matching. When two entries share an internal model, the
        // first in list order wins.
        for (ModelEntry dd : models) {
            if (dd.getInternalModel().equals(internalModel)) {
                QNLogUtils.log("QNFileDataUtils", "getTargetDeviceData--ddName:" + dd.getModel() + "dd:" + dd.getMethod() + "internalModel:" + dd.getInternalModel() + "bodyFlag:" + dd.getBodyIndexFlag());
                return dd;
            }
        }
        return createDefaultDeviceModel();
    }

    //  创建一个默认的设备
    public static ModelConfig.ModelEntry createDefaultDeviceModel() {
        ModelConfig.ModelEntry mod = new ModelConfig.ModelEntry();
        mod.setModel(DeviceConfig.defaultModel);
        mod.setBodyIndexFlag(DeviceConfig.defaultIndexFlag);
        // The fallback carries internal model "0000" and the current default fields, so after a
        // load it reflects the config rather than the initial values.
        mod.setInternalModel("0000");
        mod.setMethod(DeviceConfig.defaultMethod);
        mod.setAddedIndexFlag(DeviceConfig.defaultAddedFlag);
        return mod;
    }


    /**
     * The same scan as findDeviceModel, but a miss is reported as false instead of falling back to
     * a default entry.
     */
    public static boolean hasDeviceModel(String internalModel) {
        for (ModelEntry dd : models) {
            if (dd.getInternalModel().equals(internalModel)) {
                QNLogUtils.log("QNFileDataUtils", "getTargetDeviceData--ddName:" + dd.getModel() + "dd:" + dd.getMethod() + "internalModel:" + dd.getInternalModel() + "bodyFlag:" + dd.getBodyIndexFlag());
                return true;
            }
        }
        return false;
    }
}
