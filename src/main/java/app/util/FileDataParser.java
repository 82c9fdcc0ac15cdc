/*
 * Turns the JSON text of a device configuration into a `FileData` with its list of `ModelsBean`
 * entries. Scalar fields are read with org.json's `opt*` getters, so missing keys become empty
 * strings or zeros instead of errors. Any exception, including malformed JSON, is caught and
 * yields null. The result is what `DeviceConfigCache.applyFileData` expects.
 */
package app.util;

import com.qn.device.bean.FileData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文件数据解析工具类
 */
public class FileDataParser {

    /**
     * 解析JSON字符串为FileData对象
     * 
     * @param fileData JSON格式的文件数据字符串
     * @return 解析后的FileData对象，解析失败时返回null
     */
    public static FileData parseFileData(String fileData) {
        try {
            JSONObject jsonObject = new JSONObject(fileData);
            FileData data = new FileData();
            
            // 解析基础字段
            data.setAppId(jsonObject.optString("app_id"));
            // A missing key gives 0 from `optInt` and `optLong`, and an empty string from
            // `optString`. An absent field is therefore indistinguishable from one set to zero or
            // to empty.
            data.setServerType(jsonObject.optInt("server_type"));
            data.setPackageNameArray(jsonObject.optString("package_name_array"));
            data.setConnectOther(jsonObject.optInt("connect_other"));
            data.setDefaultModel(jsonObject.optString("default_model"));
            data.setDefaultMethod(jsonObject.optInt("default_method"));
            data.setDefaultIndexFlag(jsonObject.optLong("default_index_flag"));
            data.setDefaultAddedFlag(jsonObject.optInt("default_added_flag"));
            data.setUpdateTimeStamp(jsonObject.optLong("update_time_stamp"));

            //解析体态所需字段
            if (jsonObject.has("physique_flag")){
                data.setPhysiqueFlag(jsonObject.optInt("physique_flag"));
            }

            if (jsonObject.has("docker_secret_key")){
                data.setDockerSecretKey(jsonObject.optString("docker_secret_key"));
            }
            data.setFollowMethodFlag(jsonObject.optInt("follow_method_flag"));
            data.setEncryptResFlag(jsonObject.optInt("encrypt_res_flag"));
            data.setDefaultScaleName(jsonObject.optString("default_scale_name"));



            // 解析设备模型列表
            JSONArray jsonArray = jsonObject.optJSONArray("models");
            List<FileData.ModelsBean> modelsBeans = new ArrayList<>();
            // The `models` array is required. If it is missing, `optJSONArray` returns null, the
            // `length()` call throws, and the whole parse returns null.
            for (int i = 0; i < jsonArray.length(); i++) {
                FileData.ModelsBean bean = new FileData.ModelsBean();
                // An entry that is not a JSON object gives null here, and the next line throws.
                // One bad entry therefore fails the entire parse.
                JSONObject object = jsonArray.optJSONObject(i);
                bean.setModel(object.optString("model"));
                bean.setMethod(object.optInt("method"));
                bean.setInternalModel(object.optString("internal_model"));
                bean.setBodyIndexFlag(object.optLong("body_index_flag"));
                bean.setAddedIndexFlag(object.optInt("added_index_flag"));
                modelsBeans.add(bean);
            }
            data.setModels(modelsBeans);
            
            return data;
            
        } catch (Exception e) {
            // Errors are only printed to the stack trace and not logged through `QNLogUtils`.
            // Callers can only detect failure by the null result.
            e.printStackTrace();
            return null;
        }
    }
}
