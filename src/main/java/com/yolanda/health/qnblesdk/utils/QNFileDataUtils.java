/*
 * Holds the device configuration from a FileData response in static fields and answers lookups by
 * internal model. initFileData overwrites every setting and replaces the model list.
 * getTargetDeviceData returns the first stored entry whose internal model matches, or else a
 * default entry built from the current default fields, and isContainModel only reports whether
 * such a match exists. Until initFileData runs, the initial values declared here apply and the
 * list is empty.
 */
package com.yolanda.health.qnblesdk.utils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.bean.FileData;

import java.util.ArrayList;
import java.util.List;

public class QNFileDataUtils {
    public static String DEFAULT_SCALE_NAME = "Scale";

    public static String appId;
    public static int serverType;
    public static String packageNameArray;
    public static int connectOther;
    public static String defaultModel = DEFAULT_SCALE_NAME;
    public static int defaultMethod = 4;
    public static long defaultIndexFlag = 0b0111L;
    public static int defaultAddedFlag = 0b000;
    public static long updateTimeStamp;
    public static int version;

    public static final List<FileData.ModelsBean> dataList = new ArrayList<>();


    // 初始化配置文件数据
    public static void initFileData(FileData response) {
        appId = response.getAppId();
        serverType = response.getServerType();
        packageNameArray = response.getPackageNameArray();
        connectOther = response.getConnectOther();
        defaultModel = response.getDefaultModel();
        defaultMethod = response.getDefaultMethod();
        defaultIndexFlag = response.getDefaultIndexFlag();
        defaultAddedFlag = response.getDefaultAddedFlag();
        updateTimeStamp = response.getUpdateTimeStamp();
        version = response.getVersion();
        // The list is cleared before the null check, so a response without models leaves it empty
        // instead of keeping older entries.
        dataList.clear();
        List<FileData.ModelsBean> models = response.getModels();
        if (models != null && !models.isEmpty()) {
            dataList.addAll(models);
        }
    }

    // 设备附加信息
    public static FileData.ModelsBean getTargetDeviceData(String internalModel) {
        for (FileData.ModelsBean dd : dataList) {
            // Uses exact, case-sensitive equals on the stored value; with duplicate internal
            // models the earliest entry wins.
            if (dd.getInternalModel().equals(internalModel)) {
                QNLogUtils.log("QNFileDataUtils", "getTargetDeviceData--ddName:" + dd.getModel()
                        + "dd:" + dd.getMethod() + "internalModel:" + dd.getInternalModel() + "bodyFlag:"+
                        dd.getBodyIndexFlag());


                return dd;
            }
        }
        return buildDefaultDeviceData();
    }


    /**
     * Makes a new entry on every call with internal model "0000" and the default fields as they
     * are now. Before any init that means model "Scale", index flag 0b0111, added flag 0 and
     * method 4.
     */
    public static FileData.ModelsBean buildDefaultDeviceData() {
        FileData.ModelsBean modelsBean = new FileData.ModelsBean();
        modelsBean.setModel(defaultModel);
        modelsBean.setBodyIndexFlag(defaultIndexFlag);
        modelsBean.setInternalModel("0000");
        modelsBean.setMethod(defaultMethod);
        modelsBean.setAddedIndexFlag(defaultAddedFlag);
        return modelsBean;
    }

    public static boolean isContainModel(String internalModel) {
        for (FileData.ModelsBean dd : dataList) {
            if (dd.getInternalModel().equals(internalModel)) {
                QNLogUtils.log("QNFileDataUtils", "getTargetDeviceData--ddName:" + dd.getModel()
                        + "dd:" + dd.getMethod() + "internalModel:" + dd.getInternalModel() + "bodyFlag:"+
                        dd.getBodyIndexFlag());
                return true;
            }
        }
        return false;
    }
}
