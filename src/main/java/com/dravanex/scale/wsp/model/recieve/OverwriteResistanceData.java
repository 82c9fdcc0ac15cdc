/*
 * Value holder for one user index, a key string and resistance data. All three are set only in the
 * constructor and exposed only through getters.
 */
package com.dravanex.scale.wsp.model.recieve;

import com.dravanex.scale.model.EightResistanceData;

/**
 * 需要反写到秤上的八电极阻抗：用户坑位、完成时回传的 key 和阻抗数据
 */
public class OverwriteResistanceData {

    private int userIndex;

    private String completeKey;

    private EightResistanceData data;

    /**
     * Stores the arguments as given, with no null check on the key or the data.
     */
    public OverwriteResistanceData(int userIndex, String completeKey, EightResistanceData data) {
        this.userIndex = userIndex;
        this.completeKey = completeKey;
        this.data = data;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    public EightResistanceData getData() {
        return data;
    }
}
