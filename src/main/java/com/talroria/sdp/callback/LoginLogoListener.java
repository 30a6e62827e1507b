/*
 * Pass-through wrapper that hands every callback frame and every fault, unchanged, to the listener
 * supplied at construction.
 */
package com.talroria.sdp.callback;

import com.talroria.sdp.listener.SDPListener;

public class LoginLogoListener implements SDPListener{

    private SDPListener listener;

    public LoginLogoListener(SDPListener listener){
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
