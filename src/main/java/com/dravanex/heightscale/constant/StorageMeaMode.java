/*
 * Maps the one-byte storage measurement mode to a constant by linear search; a byte such as 0 or 3
 * matches nothing and yields null.
 */
package com.dravanex.heightscale.constant;

/**
 * 存储数据的测量模式，编码与测量数据里的身高模式相同：1 身高体重，2 身高体重体脂
 */
public enum StorageMeaMode {
    HEIGHT_WEIGHT(1),
    FAT(2);

    private final int code;

    StorageMeaMode(int code) {
        this.code = code;
    }

    /**
     * An unknown code gives null.
     */
    public static StorageMeaMode createStorageMeaMode(byte code) {
        for (StorageMeaMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return null;
    }
}
