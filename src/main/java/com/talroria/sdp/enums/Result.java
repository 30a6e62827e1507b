/*
 * Single outcome constant whose fixed message getMsg hands back to callers.
 */
package com.talroria.sdp.enums;

/**
 * 返回给调用方的结果信息
 */
public enum Result {
    CONNECTION_FAILED("连接服务器失败");

    private final String msg;

    Result(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
