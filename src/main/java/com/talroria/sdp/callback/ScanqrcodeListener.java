/*
 * Lets only the frames that CommonUtils.checkProtocal accepts as ACCESS_KEY reach the wrapped
 * listener, and passes just their body; faults are forwarded as they arrive.
 */
package com.talroria.sdp.callback;

import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.util.CommonUtils;

public class ScanqrcodeListener implements SDPListener{

    private SDPListener listener;

    public ScanqrcodeListener(SDPListener listener){
        this.listener = listener;
    }

    @Override
    public void callback(byte[] bytes) {
        if(CommonUtils.checkProtocal(bytes, ProtocolConstants.ACCESS_KEY)){
            // Stripping the 4-byte header means a 12-byte frame delivers an 8-byte body.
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
