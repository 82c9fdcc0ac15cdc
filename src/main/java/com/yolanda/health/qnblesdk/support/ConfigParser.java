/*
 * Turns a JSON configuration string into a ModelConfig holding top-level defaults and a list of
 * per-model entries, which is the shape DeviceConfig.loadConfig copies into its static fields. Any
 * exception during parsing is printed and turned into a null return, so callers must check for
 * null.
 */
package com.yolanda.health.qnblesdk.support;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.yolanda.health.qnblesdk.data.ModelConfig;

public class ConfigParser {
    /**
     * 解析一个从服务器拿到的数据
     *
     * @param jsonData 从服务器拿到的数据
     * @return 解析后的数据
     */
    public static ModelConfig parseConfig(String jsonData) {

        try {
            JSONObject jsonObject = new JSONObject(jsonData);

            ModelConfig result = new ModelConfig();
            // The opt getters return an empty string or 0 for a missing key, so absent scalar
            // fields do not fail the parse.
            result.setAppId(jsonObject.optString("app_id"));
            result.setServerType(jsonObject.optInt("server_type"));
            result.setPackageNameArray(jsonObject.optString("package_name_array"));
            result.setConnectOther(jsonObject.optInt("connect_other"));
            result.setDefaultModel(jsonObject.optString("default_model"));
            result.setDefaultMethod(jsonObject.optInt("default_method"));
            result.setDefaultIndexFlag(jsonObject.optLong("default_index_flag"));
            result.setDefaultAddedFlag(jsonObject.optInt("default_added_flag"));
            result.setUpdateTimeStamp(jsonObject.optLong("update_time_stamp"));

            JSONArray array = jsonObject.optJSONArray("models");
            List<ModelConfig.ModelEntry> tmp = new ArrayList<>();
            // A missing "models" key leaves array null, and an element that is not an object
            // leaves ddObj null. Either case throws here, and the catch turns that into a null
            // config rather than one with an empty list.
            for (int i = 0; i < array.length(); i++) {
                ModelConfig.ModelEntry md = new ModelConfig.ModelEntry();
                JSONObject ddObj = array.optJSONObject(i);
                md.setModel(ddObj.optString("model"));
                md.setMethod(ddObj.optInt("method"));
                md.setInternalModel(ddObj.optString("internal_model"));
                md.setBodyIndexFlag(ddObj.optLong("body_index_flag"));
                md.setAddedIndexFlag(ddObj.optInt("added_index_flag"));
                tmp.add(md);
            }
            result.setModels(tmp);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
