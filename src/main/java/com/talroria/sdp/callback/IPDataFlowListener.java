/*
 * Accepts frames and faults and discards both; neither method does anything.
 */
package com.talroria.sdp.callback;

import com.talroria.sdp.listener.SDPListener;

public class IPDataFlowListener implements SDPListener{

    @Override
    public void callback(byte[] bodyBytes) {

    }

    @Override
    public void onFault(String msg, Exception e) {

    }
}
