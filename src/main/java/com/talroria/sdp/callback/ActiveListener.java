/*
 * Pure pass-through wrapper: every callback frame and every fault goes unchanged to the listener
 * given at construction, with no parsing or filtering.
 */
package com.talroria.sdp.callback;

import com.talroria.sdp.listener.SDPListener;

public class ActiveListener implements SDPListener{

    private SDPListener listener;

    public ActiveListener(SDPListener listener){
        this.listener = listener;
    }

    @Override
    public void callback(byte[] bytes) {
        listener.callback(bytes);
    }

    @Override
    public void onFault(String msg, Exception e) {
        listener.onFault(msg, e);
    }
}
