/*
 * User body shapes coded 0 to 4, each with a Chinese label.
 */
package com.yolanda.health.qnblesdk.constant;

public enum UserShape {

    SHAPE_NONE("未选择体型", 0),
    SHAPE_SLIM("纤瘦、苗条型", 1),
    SHAPE_NORMAL("匀称、标准型", 2),
    SHAPE_STRONG("健美肌肉型", 3),
    SHAPE_PLIM("丰满、超重型", 4),;

    private String msg;
    private int code;

    UserShape(String msg, int code) {
        this.msg = msg;
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * This setter and setCode change the single shared constant, so the change is visible to every
     * caller in the process.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }


}
