/*
 * Holds the SDK's configuration record. It covers the app id, package names, server type, the
 * default body-composition model and method, display bit flags, a printer secret key, the allowed
 * scale names, and a list of ModelsBean entries that each carry their own model, method and
 * display flags. It is a plain bean of getters and setters. The only logic is in ModelsBean, which
 * tests its flags for whether an index or the weight indicator should show.
 */
package com.qn.device.bean;

import java.util.List;

/**
 * 描述：The Type First data file.
 */
public class FileData {

    /**
     * Setters store values as given with no checks, so the ranges written in the field comments
     * (serverType 2 or 3, defaultMethod 1 or 2, 0 or 1 switches) are not enforced here.
     */
    private String appId;
    /**
     * 服务类型
     * 2-离线，3-在线
     */
    private int serverType;
    /**
     * 包名列表
     */
    private String packageNameArray;
    /**
     * 是否支持连接其余方式方案
     * 0-不支持
     * 1-支持
     */
    private int connectOther;
    /**
     * 默认方案
     */
    private String defaultModel;
    /**
     * 默认方法
     * 1-电阻法
     * 2-阻抗法
     */
    private int defaultMethod;
    /**
     * 默认身体指标的标记位
     * 要显示相应的指标，只需要标记位置的值为1即可
     */
    private long defaultIndexFlag;
    /**
     * 体重指标开关
     * 0-不显示
     * 1-显示
     */
    private int defaultAddedFlag;
    /**
     * 更新时间
     */
    private long updateTimeStamp;
    /**
     * 体型标记位，用于按需显示体型名称，0-不显示，1-显示
     */
    private int physiqueFlag;
    /**
     * 微型打印机secret key
     */
    private String dockerSecretKey;
    /**
     * SDK下发新增加的model
     */
    private List<ModelsBean> models;
    // 是否按秤的算法计算
    private int followMethodFlag;
    // 是否启用阻抗加密
    private int encryptResFlag;
    // 允许连接的蓝牙名，逗号分隔
    private String defaultScaleName;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * A record whose server type was never set reads 0 here, which is neither of the two
     * documented types.
     */
    public int getServerType() {
        return serverType;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public String getPackageNameArray() {
        return packageNameArray;
    }

    public void setPackageNameArray(String packageNameArray) {
        this.packageNameArray = packageNameArray;
    }

    /**
     * Defaults to 0, so a record where this was never set reads as not supporting other connection
     * methods.
     */
    public int getConnectOther() {
        return connectOther;
    }

    public void setConnectOther(int connectOther) {
        this.connectOther = connectOther;
    }

    public String getDefaultModel() {
        return defaultModel;
    }

    public void setDefaultModel(String defaultModel) {
        this.defaultModel = defaultModel;
    }

    /**
     * Unset, this is 0, which matches neither documented method value.
     */
    public int getDefaultMethod() {
        return defaultMethod;
    }

    public void setDefaultMethod(int defaultMethod) {
        this.defaultMethod = defaultMethod;
    }

    /**
     * Uses the same one-bit-per-index layout that ModelsBean.isNeedShow tests. This class has no
     * such helper, so callers shift and mask this long themselves.
     */
    public long getDefaultIndexFlag() {
        return defaultIndexFlag;
    }

    public void setDefaultIndexFlag(long defaultIndexFlag) {
        this.defaultIndexFlag = defaultIndexFlag;
    }

    public long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public void setUpdateTimeStamp(long updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this object. It
     * is null until setModels is called.
     */
    public List<ModelsBean> getModels() {
        return models;
    }

    public void setModels(List<ModelsBean> models) {
        this.models = models;
    }

    public int getDefaultAddedFlag() {
        return defaultAddedFlag;
    }

    public void setDefaultAddedFlag(int defaultAddedFlag) {
        this.defaultAddedFlag = defaultAddedFlag;
    }

    public String getDockerSecretKey() {
        return dockerSecretKey;
    }

    public void setDockerSecretKey(String dockerSecretKey) {
        this.dockerSecretKey = dockerSecretKey;
    }

    public int getFollowMethodFlag() {
        return followMethodFlag;
    }

    public void setFollowMethodFlag(int followMethodFlag) {
        this.followMethodFlag = followMethodFlag;
    }

    public int getEncryptResFlag() {
        return encryptResFlag;
    }

    public void setEncryptResFlag(int encryptResFlag) {
        this.encryptResFlag = encryptResFlag;
    }

    public String getDefaultScaleName() {
        return defaultScaleName;
    }

    public void setDefaultScaleName(String defaultScaleName) {
        this.defaultScaleName = defaultScaleName;
    }

    @Override
    public String toString() {
        // String fields appear in single quotes except dockerSecretKey, and numbers appear as
        // plain digits. models is rendered by the list's own toString, which calls
        // ModelsBean.toString for each entry.
        return "FileData{" +
                "appId='" + appId + '\'' +
                ", serverType=" + serverType +
                ", packageNameArray='" + packageNameArray + '\'' +
                ", connectOther=" + connectOther +
                ", defaultModel='" + defaultModel + '\'' +
                ", defaultMethod=" + defaultMethod +
                ", defaultIndexFlag=" + defaultIndexFlag +
                ", defaultAddedFlag=" + defaultAddedFlag +
                ", updateTimeStamp=" + updateTimeStamp +
                ", physiqueFlag=" + physiqueFlag +
                ", dockerSecretKey=" + dockerSecretKey +
                ", models=" + models +
                '}';
    }

    public int getPhysiqueFlag() {
        return physiqueFlag;
    }

    public void setPhysiqueFlag(int physiqueFlag) {
        this.physiqueFlag = physiqueFlag;
    }

    /**
     * The type Models bean.
     */
    public static class ModelsBean {
        /**
         * 方案
         */
        private String model;
        /**
         * 方案方法，1-电阻法 2-阻抗法
         */
        private int method;
        /**
         * 内部方案
         */
        private String internalModel;
        /**
         * 身体指标标记位，1-显示 0-不显示
         */
        private long bodyIndexFlag;
        /**
         * 体重指标，1-显示 0-不显示
         */
        private int addedIndexFlag;

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public int getMethod() {
            return method;
        }

        public void setMethod(int method) {
            this.method = method;
        }

        public String getInternalModel() {
            return internalModel;
        }

        public void setInternalModel(String internalModel) {
            this.internalModel = internalModel;
        }

        public long getBodyIndexFlag() {
            return bodyIndexFlag;
        }

        public void setBodyIndexFlag(long bodyIndexFlag) {
            this.bodyIndexFlag = bodyIndexFlag;
        }

        /**
         * 指定位的身体指标是否需要显示
         *
         * @param flag 标记位的位置
         * @return 该位为1时返回true
         */
        public boolean isNeedShow(int flag) {
            // Shifts the wanted bit down to position 0 and masks it. Example: bodyIndexFlag 10
            // (binary 1010) with flag 1 gives 5, and 5 & 1 is 1, so the result is true. With flag
            // 2 it gives 2, and 2 & 1 is 0, so the result is false. Java uses only the low six
            // bits of a long shift count, so flag 64 acts as flag 0 and flag -1 acts as flag 63.
            return 1 == ((bodyIndexFlag >> flag) & 1);
        }

        /**
         * Only exactly 1 counts as shown. 0, 2 and every other value return false, and an unset
         * entry defaults to 0.
         */
        public boolean isAddedShow() {
            return 1 == addedIndexFlag;
        }

        public int getAddedIndexFlag() {
            return addedIndexFlag;
        }

        public void setAddedIndexFlag(int addedIndexFlag) {
            this.addedIndexFlag = addedIndexFlag;
        }

        @Override
        public String toString() {
            // Prints all five fields of the entry. String fields are in single quotes, so a null
            // model shows as 'null'.
            return "ModelsBean{" +
                    "model='" + model + '\'' +
                    ", method=" + method +
                    ", internalModel='" + internalModel + '\'' +
                    ", bodyIndexFlag=" + bodyIndexFlag +
                    ", addedIndexFlag=" + addedIndexFlag +
                    '}';
        }
    }
}
