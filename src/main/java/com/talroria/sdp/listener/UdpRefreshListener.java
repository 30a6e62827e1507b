/*
 * Reports that the refreshkey refresh is ready, or a fault with its exception.
 */
package com.talroria.sdp.listener;

/**
 * UDP刷新refreshkey回调
 */
public interface UdpRefreshListener {

    void ready(String msg);

    void onFault(String msg, Exception e);
}
