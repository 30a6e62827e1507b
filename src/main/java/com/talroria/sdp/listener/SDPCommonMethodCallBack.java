/*
 * Reports a pass-through call's result or fault, each tagged with its function name.
 */
package com.talroria.sdp.listener;

/**
 * 透传接口回调
 */
public interface SDPCommonMethodCallBack {

    void callback(String function, String content);

    void onFault(String function, String msg);
}
