/*
 * Holds the device configuration loaded from a `FileData` as process-wide static state, so every
 * caller reads the same values. `applyFileData` overwrites every scalar field and replaces the
 * model list. Until it runs, the default model fields keep their initial values. `findModel` and
 * `hasModel` search the cached list by internal model, with `findModel` falling back to a model
 * built from the default fields.
 */
package app.util;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.bean.FileData;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备配置缓存管理类
 *
 * 功能：
 * - 管理设备配置信息（FileData）
 * - 提供设备型号与内部型号的数据访问
 * - 缓存配置字段（appId、serverType等）
 *
 * 核心配置字段：
 * - models: 设备型号支持列表（model ↔ internalModel）
 *
 */
public class DeviceConfigCache {

    /**
     * 各项配置缓存
     */
    public static String appId;
    public static int serverType;
    public static String packageNameArray;
    public static int connectOther;
    /**
     * Initial fallback values used by `createDefaultModel` until `applyFileData` replaces them.
     */
    public static String defaultModel = "Scale";
    public static int defaultMethod = 4;
    public static long defaultIndexFlag = 0x07;
    public static int defaultAddedFlag = 0;
    public static int physiqueFlag = 0;//体态
    public static long updateTimeStamp;
    public static String dockerSecretKey;

    /**
     * The list object itself is final and is refilled in place. Code holding a reference to it
     * sees each new configuration.
     */
    public static final List<FileData.ModelsBean> models = new ArrayList<>();

    public static void applyFileData(FileData fd) {
        appId = fd.getAppId();
        serverType = fd.getServerType();
        packageNameArray = fd.getPackageNameArray();
        connectOther = fd.getConnectOther();
        defaultModel = fd.getDefaultModel();
        defaultMethod = fd.getDefaultMethod();
        defaultIndexFlag = fd.getDefaultIndexFlag();
        defaultAddedFlag = fd.getDefaultAddedFlag();
        updateTimeStamp = fd.getUpdateTimeStamp();
        physiqueFlag = fd.getPhysiqueFlag();
        dockerSecretKey = fd.getDockerSecretKey();

        // The list is cleared before refilling, so models from an earlier configuration never
        // remain when the new one has a null or empty list.
        models.clear();
        if (fd.getModels() != null && !fd.getModels().isEmpty()) {
            models.addAll(fd.getModels());
        }
    }

    /**
     * 判断当前设备是否支持体态功能
     * @return true 表示支持体态功能，false 表示不支持
     */
    public static boolean isPhysiqueEnabled(){
        return physiqueFlag == 1;
    }

    /**
     * Linear search returning the first entry whose internal model matches. It never returns null:
     * on a miss it builds a fresh default entry each time.
     */
    public static FileData.ModelsBean findModel(String usingInternalModel) {
        for (FileData.ModelsBean model : models) {
            if (model.getInternalModel().equals(usingInternalModel)) {
                QNLogUtils.log("QNFileDataUtils", "getTargetDeviceData--ddName:" + model.getModel() + "dd:" + model.getMethod() + "internalModel:" + model.getInternalModel() + "bodyFlag:" + model.getBodyIndexFlag());
                return model;
            }
        }
        return createDefaultModel();
    }

    public static FileData.ModelsBean createDefaultModel() {
        FileData.ModelsBean modelsBean = new FileData.ModelsBean();
        modelsBean.setModel(defaultModel);
        modelsBean.setBodyIndexFlag(defaultIndexFlag);
        // Fallback entries carry internal model "0000" instead of the requested one, so callers
        // can tell them apart from cached entries.
        modelsBean.setInternalModel("0000");
        modelsBean.setMethod(defaultMethod);
        modelsBean.setAddedIndexFlag(defaultAddedFlag);
        return modelsBean;
    }

    /**
     * Uses the same matching as `findModel` but has no fallback. Use it to tell a configured model
     * from the default one.
     */
    public static boolean hasModel(String usingInternalModel) {
        for (FileData.ModelsBean model : models) {
            if (model.getInternalModel().equals(usingInternalModel)) {
                QNLogUtils.log("QNFileDataUtils", "getTargetDeviceData--ddName:" + model.getModel() + "dd:" + model.getMethod() + "internalModel:" + model.getInternalModel() + "bodyFlag:" + model.getBodyIndexFlag());
                return true;
            }
        }
        return false;
    }

}
