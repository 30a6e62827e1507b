/*
 * Forwards only the frames that CommonUtils.checkProtocal accepts as ACCESS_KEY, and gives the
 * wrapped listener just their body; other frames are dropped without notice, while faults always
 * pass straight through.
 */
package com.talroria.sdp.callback;

import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.util.CommonUtils;

/**
 * 验证回调
 *
 */
public class AuthorityListener implements SDPListener {

    private SDPListener listener;

    public AuthorityListener(SDPListener listener){
        this.listener = listener;
    }

    @Override
    public void callback(byte[] bytes) {
        if(CommonUtils.checkProtocal(bytes, ProtocolConstants.ACCESS_KEY)){
            // The body is everything after the 4-byte header, so a 20-byte frame yields 16 bytes.
            byte[] bodyBytes = new byte[bytes.length - 4];
            System.arraycopy(bytes, 4, bodyBytes, 0, bodyBytes.length);
            listener.callback(bodyBytes);
        }
    }

    @Override
    public void onFault(String msg, Exception e) {
        listener.onFault(msg,e);
    }
}
