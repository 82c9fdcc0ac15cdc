/*
 * Decodes the work-mode byte; its codes start at 0, so a byte of 1 means FAT here but
 * HEIGHT_WEIGHT in StorageMeaMode.
 */
package com.dravanex.heightscale.constant;

/**
 * 身高一体机的工作模式：只测身高体重，或者同时测体脂
 */
public enum WorkMode {
    HEIGHT_WEIGHT(0),
    FAT(1);

    private final int code;

    WorkMode(int code) {
        this.code = code;
    }

    /**
     * An unknown code gives null.
     */
    public static WorkMode createWorkMode(byte code) {
        for (WorkMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return null;
    }
}
