/*
 * Converts between JSON text and the SDK's configuration objects. parseSdkConfig builds an
 * SdkConfig, including its list of ModelConfig entries, from a config document, while configToJson
 * and parseQNConfig write and read the four scan settings of a QNConfig using the same camelCase
 * keys, so one can read what the other writes. Keys missing from the JSON fall back to the
 * org.json opt defaults (empty string, 0 or false) instead of failing. Parse errors are printed
 * and returned as null, so callers must check for null.
 */
package com.yolanda.health.qnblesdk.util;

import android.text.TextUtils;

import com.yolanda.health.qnblesdk.model.SdkConfig;
import com.yolanda.health.qnblesdk.model.SdkConfig.ModelConfig;
import com.yolanda.health.qnblesdk.out.QNConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigJsonUtils {

    /**
     * Top-level keys are snake_case, and package_name_array is read as one string rather than as
     * an array. Because every failure lands in the catch-all below, a malformed document returns
     * null instead of a partly filled config.
     */
    public static SdkConfig parseSdkConfig(String jsonString) {
        try {
            JSONObject jsonConfig = new JSONObject(jsonString);
            SdkConfig configData = new SdkConfig();
            configData.setAppId(jsonConfig.optString("app_id"));
            configData.setServerType(jsonConfig.optInt("server_type"));
            configData.setPackageNameArray(jsonConfig.optString("package_name_array"));
            configData.setConnectOther(jsonConfig.optInt("connect_other"));
            configData.setDefaultModel(jsonConfig.optString("default_model"));
            configData.setDefaultMethod(jsonConfig.optInt("default_method"));
            configData.setDefaultIndexFlag(jsonConfig.optLong("default_index_flag"));
            configData.setUpdateTimeStamp(jsonConfig.optLong("update_time_stamp"));
            // optJSONArray gives null when "models" is absent or not an array; the length() call
            // then throws, and the method returns null rather than a config with an empty model
            // list.
            JSONArray jsonModels = jsonConfig.optJSONArray("models");

            ArrayList<ModelConfig> models = new ArrayList<ModelConfig>();
            for (int i = 0; i < jsonModels.length(); i++) {
                ModelConfig modelData = new ModelConfig();
                // If an element of "models" is not a JSON object, optJSONObject yields null and
                // the whole parse ends in null.
                JSONObject jsonModel = jsonModels.optJSONObject(i);
                modelData.setModel(jsonModel.optString("model"));
                modelData.setMethod(jsonModel.optInt("method"));
                modelData.setInternalModel(jsonModel.optString("internal_model"));
                // The JSON key body_index_flag is stored through setBodyFlag, which findModel
                // later reads back as getBodyFlag.
                modelData.setBodyFlag(jsonModel.optLong("body_index_flag"));
                models.add(modelData);
            }
            configData.setModels(models);
            return configData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes only onlyScreenOn, allowDuplicates, duration and unit; a null config gives null.
     */
    public static String configToJson(QNConfig config) {
        if (config == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("onlyScreenOn", config.isOnlyScreenOn());
            jsonObject.put("allowDuplicates", config.isAllowDuplicates());
            jsonObject.put("duration", config.getDuration());
            jsonObject.put("unit", config.getUnit());
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null or empty text returns null without attempting a parse; absent keys become false or 0.
     */
    public static QNConfig parseQNConfig(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            QNConfig config = new QNConfig();
            config.setOnlyScreenOn(jsonObject.optBoolean("onlyScreenOn"));
            config.setAllowDuplicates(jsonObject.optBoolean("allowDuplicates"));
            config.setDuration(jsonObject.optInt("duration"));
            config.setUnit(jsonObject.optInt("unit"));
            return config;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
