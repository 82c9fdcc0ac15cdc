/*
 * Maps the user-mode byte to a constant and back: createUserMode searches the constants for the
 * code, and getCode gives the value to send.
 */
package com.dravanex.heightscale.constant;

/**
 * 身高一体机的用户模式，秤端以一个字节上报，设置时以同一个编码下发
 */
public enum UserMode {
    /**
     * 不修改秤端当前的模式
     */
    NO_CHANGE(0),
    FAMILY(1),
    BUSINESS(2),
    BAR_CODE(3);

    private final int code;

    UserMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code gives null.
     */
    public static UserMode createUserMode(byte code) {
        // The byte is widened with its sign, so 0xFF becomes -1, matches no code and gives null.
        for (UserMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return null;
    }
}
