/*
 * Buzzer setting carried as a frame code. NO_SET is the only value, and its code is 0.
 */
package com.dravanex.scale.model.vaconfig;

/**
 * The buzzer setting a user scale is sent (command 25); its code is the byte in the frame.
 */
public enum Buzzer {
    /** Leave the scale's buzzer as it is. */
    NO_SET(0);

    private final int code;

    Buzzer(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
