/*
 * Parses a JSON configuration string into a FileData holding scalar settings and a list of model
 * entries, the shape that QNFileDataUtils.initFileData copies into its static fields.
 */
package com.yolanda.health.qnblesdk.utils;

import com.yolanda.health.qnblesdk.bean.FileData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QNJsonUtils {
    /**
     * Returns null on malformed JSON or any exception. Missing scalar keys take the opt* defaults
     * instead of failing.
     */
    public static FileData getFileDataByJsonStr(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            FileData fileData = new FileData();
            fileData.setAppId(jsonObject.optString("app_id"));
            fileData.setServerType(jsonObject.optInt("server_type"));
            fileData.setPackageNameArray(jsonObject.optString("package_name_array"));
            fileData.setConnectOther(jsonObject.optInt("connect_other"));
            fileData.setDefaultModel(jsonObject.optString("default_model"));
            fileData.setDefaultMethod(jsonObject.optInt("default_method"));
            // The flag and timestamp keys use optLong because their fields are long, and optInt
            // would cut off larger values.
            fileData.setDefaultIndexFlag(jsonObject.optLong("default_index_flag"));
            fileData.setDefaultAddedFlag(jsonObject.optInt("default_added_flag"));
            fileData.setUpdateTimeStamp(jsonObject.optLong("update_time_stamp"));
            fileData.setVersion(jsonObject.optInt("version"));
            fileData.setVerifyMode(jsonObject.optInt("verify_mode"));

            // A missing "models" array or a null element throws inside the loop, so the whole
            // result becomes null.
            JSONArray jsonArray = jsonObject.optJSONArray("models");
            // Entries collect in a local list that is attached only after the loop ends, so a
            // failure partway leaves no partial model list behind.
            List<FileData.ModelsBean> modelsBeen = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                FileData.ModelsBean modelsBean = new FileData.ModelsBean();
                // optJSONObject also gives null for an element that is not an object, so such an
                // element fails on the next line as well.
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);

                modelsBean.setModel(jsonObject1.optString("model"));
                modelsBean.setMethod(jsonObject1.optInt("method"));
                // getTargetDeviceData matches on this value; a missing key stores an empty string.
                modelsBean.setInternalModel(jsonObject1.optString("internal_model"));
                modelsBean.setBodyIndexFlag(jsonObject1.optLong("body_index_flag"));
                modelsBean.setAddedIndexFlag(jsonObject1.optInt("added_index_flag"));

                modelsBeen.add(modelsBean);
            }
            fileData.setModels(modelsBeen);

            return fileData;
        } catch (Exception e) {
            // The exception is only printed, so callers see nothing but the null result.
            e.printStackTrace();
        }
        return null;
    }
}
