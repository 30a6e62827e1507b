/*
 * Receives raw controller or gateway packet bytes, or a fault with its exception.
 */
package com.talroria.sdp.listener;

/**
 * 控制器、网关报文回调
 */
public interface SDPListener {

    void callback(byte[] bytes);

    void onFault(String msg, Exception e);
}
