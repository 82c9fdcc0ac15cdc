/*
 * Mutable holder that pairs a characteristic uuid string with the raw bytes to write and a user
 * index, all starting as null, null and 0 until set.
 */
package com.dravanex.scale.model;

/**
 * One command for a Wi-Fi scale: the characteristic uuid it is written to, its bytes, and the
 * scale user it is for.
 */
public class WspCmd {

    private String uuid;
    private byte[] data;
    private int userIndex;

    public WspCmd() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show up in this command.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    @Override
    public String toString() {
        // Prints only uuid and userIndex; the data bytes never appear in this string.
        return "WspCmd{" +
                "uuid=" + uuid +
                ", userIndex=" + userIndex +
                "}";
    }
}
