/*
 * Processes the controller's NETWORK_CONFIG reply. The body after the 4-byte header is read as a
 * JSON CommonResult whose content is a list of NetworkInfo. The first entry is saved, with its
 * routes and DNS servers, into CommonUtils, and GateWayApi.connect then starts with this object as
 * its listener. Whatever the frame type, the full frame is passed on to listeners[0].
 */
package com.talroria.sdp.callback;

import com.talroria.sdp.api.GateWayApi;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.util.BytesUtil;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.vo.CommonResult;
import com.talroria.sdp.vo.NetworkInfo;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class NetworkListener implements SDPListener {

    private SDPListener[] listeners;

    public NetworkListener(SDPListener... listeners) {
        this.listeners = listeners;
    }


	@Override
    public void callback(byte[] bytes) {
        if (checkProtocal(bytes, ProtocolConstants.NETWORK_CONFIG)) {
            byte[] bodyBytes = new byte[bytes.length - 4];
            System.arraycopy(bytes, 4, bodyBytes, 0, bodyBytes.length);
            String str = new String(bodyBytes);
            LogUtils.d("NetworkCallBack", "str---:" + str);
            CommonResult commonResult = JSONObject.parseObject(str, CommonResult.class);
            // Only the first NetworkInfo is kept; a null or empty list leaves the stored network,
            // routes and DNS values untouched.
            List<NetworkInfo> networkInfoList = JSONObject.parseArray(commonResult.getContent(), NetworkInfo.class);
            if (networkInfoList != null && networkInfoList.size() > 0) {
                NetworkInfo networkInfo = networkInfoList.get(0);
                String networkStr = JSONObject.toJSONString(networkInfo);
                CommonUtils.setNetwork(networkStr);
                CommonUtils.setRoutes(networkInfo.getRoutes());
                CommonUtils.setDnses(networkInfo.getDnses());
            }
            // The gateway connection starts even when no network entry was found.
            GateWayApi.connect(CommonUtils.context, this);
        }
        // The frame passed up still has its 4-byte header.
        if (listeners != null && listeners.length > 0) {
            LogUtils.d("NetworkCallBack", "call upper listener");
            listeners[0].callback(bytes);
        }
    }

    @Override
    public void onFault(String msg, Exception e) {
        if (listeners != null && listeners.length > 0) {
            listeners[0].onFault(msg, e);
        }
    }


    /**
     * Same test as the other callbacks use: the frame must have more than 4 bytes and a type byte
     * at index 1 equal to protocalType; null gives false.
     */
    public static boolean checkProtocal(byte[] data, int protocalType) {
        if (data != null && data.length > 4) {
            int reType = BytesUtil.byteToInt((byte) 0x00, data[1]);
            if (reType == protocalType) {
                return true;
            }
        }
        return false;
    }
}
