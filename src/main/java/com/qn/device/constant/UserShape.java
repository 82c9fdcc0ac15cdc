/*
 * Pairs each body shape with a display text and a code; codes 0 to 4 match the ordinals now, but
 * getCode() keeps them fixed even if constants are reordered.
 */
package com.qn.device.constant;

/**
 * 用户体型
 */
public enum UserShape {

    SHAPE_NONE("未选择体型", 0),
    SHAPE_SLIM("纤瘦、苗条型", 1),
    SHAPE_NORMAL("匀称、标准型", 2),
    SHAPE_STRONG("健美肌肉型", 3),
    SHAPE_PLIM("丰满、超重型", 4);

    private final String msg;
    private final int code;

    UserShape(String msg, int code) {
        this.msg = msg;
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public int getCode() {
        return code;
    }
}
