/*
 * Waits for an ADDRESS_CONFIG frame and then tells the first registered listener that the channel
 * is open; faults go to that same listener. Listeners are held as plain Objects and dispatched by
 * type, so only a UdpAuthListener or UdpRefreshListener in slot 0 is notified, and every other
 * element is ignored.
 */
package com.talroria.sdp.callback;

import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.listener.UdpAuthListener;
import com.talroria.sdp.listener.UdpRefreshListener;
import com.talroria.sdp.util.BytesUtil;
import com.talroria.sdp.util.LogUtils;

public class ControllerConnectListener implements SDPListener {


    /**
     * Only element 0 is consulted; if it implements both listener types, both ready calls run in
     * turn.
     */
    private Object[] authListener;
    public Object request;

    public ControllerConnectListener(Object request, Object... listener) {
        this.request = request;
        this.authListener = listener;
    }


    @Override
    public void callback(byte[] bytes) {
        // Frames of any other type are ignored, and no listener hears about them.
        if (checkProtocal(bytes, ProtocolConstants.ADDRESS_CONFIG)) {
            LogUtils.d("SDP", "all ready");
            if (authListener!=null && authListener.length>0) {
            	if(authListener[0] instanceof UdpAuthListener) {
            		LogUtils.d("ControllerConnectCB", "call upper UdpAuthListener");
            		UdpAuthListener udpAuthListener = (UdpAuthListener) authListener[0];
            		udpAuthListener.ready("通道开启成功");
            	}
            	if(authListener[0] instanceof UdpRefreshListener) {
            		LogUtils.d("ControllerConnectCB", "call upper UdpRefreshListener");
            		UdpRefreshListener udpRefreshListener = (UdpRefreshListener) authListener[0];
            		udpRefreshListener.ready("通道开启成功");
            	}
            }
        }
    }

    @Override
    public void onFault(String msg, Exception e) {
        // Faults follow the same type dispatch as ready, so a first element of another type
        // swallows them.
        if (authListener!=null && authListener.length>0) {
        	if(authListener[0] instanceof UdpAuthListener) {
        		LogUtils.d("ControllerConnectCB", "onFault upper UdpAuthListener");
        		UdpAuthListener udpAuthListener = (UdpAuthListener) authListener[0];
        		udpAuthListener.onFault(msg, e);
        	}
        	if(authListener[0] instanceof UdpRefreshListener) {
        		LogUtils.d("ControllerConnectCB", "onFault upper UdpRefreshListener");
        		UdpRefreshListener udpRefreshListener = (UdpRefreshListener) authListener[0];
        		udpRefreshListener.onFault(msg, e);
        	}
        }
    }
    
    
	/**
	 * Accepts a frame only if it is longer than 4 bytes and its second byte (index 1), paired with
	 * a zero high byte, equals protocalType. A 4-byte frame returns false even when its type
	 * matches, and so does null.
	 */
	public static boolean  checkProtocal(byte[] data,int protocalType){

        if(data!= null&&data.length>4){
            int reType = BytesUtil.byteToInt((byte)0x00,data[1]);
            if(reType==protocalType){
                return true;
            }
        }
        return false;
    }
}
