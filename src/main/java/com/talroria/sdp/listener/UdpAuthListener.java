/*
 * Receives the UDP auth result, a ready message, or a fault with its exception.
 */
package com.talroria.sdp.listener;

/**
 * UDP认证回调
 */
public interface UdpAuthListener {

    void auth(String result);

    void ready(String msg);

    void onFault(String msg, Exception e);
}
