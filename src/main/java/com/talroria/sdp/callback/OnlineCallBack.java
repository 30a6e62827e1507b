/*
 * Handles the controller's answer to an online request. The body of an ACCESS_KEY frame is parsed
 * into a CommonResult, and failures and the "active" comment are reported to listeners[0] as
 * faults. An "online" result yields a UserInfo that gets the login user name, is saved through
 * CommonUtils, and is used to call ControllerApi.network with this callback. Unless a fault was
 * reported, the full frame then goes on to listeners[0].
 */
package com.talroria.sdp.callback;

import com.talroria.sdp.api.ControllerApi;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.constants.ResultConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.util.BytesUtil;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.vo.CommonResult;
import com.talroria.sdp.vo.UserInfo;
import com.alibaba.fastjson.JSONObject;

/**
 * 上线回调
 */
public class OnlineCallBack implements SDPListener {

    private SDPListener[] listeners;

    public OnlineCallBack(SDPListener... listeners) {
        this.listeners = listeners;
    }


    @Override
    public void callback(byte[] bytes) {
        if (checkProtocal(bytes, ProtocolConstants.ACCESS_KEY)) {
            byte[] bodyBytes = new byte[bytes.length - 4];
            System.arraycopy(bytes, 4, bodyBytes, 0, bodyBytes.length);
            String str = new String(bodyBytes);
            LogUtils.d("OnlineCallBack", "str---:" + str);
            CommonResult commonResult = JSONObject.parseObject(str, CommonResult.class);
            // The fault message is the server's comment, and the exception is null.
            if (!commonResult.getResult().equals(ResultConstants.SUCCESS)) {
                String msg = commonResult.getComment();
                if (listeners != null && listeners.length > 0) {
                    listeners[0].onFault(msg, null);
                    return;
                }
            }
            // Even a successful result whose comment is "active" reaches the upper listener
            // through onFault with the message "active", not through callback.
            if (commonResult.getComment().equals("active")) {
                if (listeners != null && listeners.length > 0) {
                    listeners[0].onFault("active", null);
                    return;
                }
            }
            UserInfo userInfo = null;
            // A UserInfo is parsed only when the command is "online".
            if (commonResult.getCommand().equals("online")) {
                userInfo = JSONObject.parseObject(commonResult.getContent(), UserInfo.class);
            }
            //  验证成功
            userInfo.setUsername(CommonUtils.getLoginUserName());
            CommonUtils.setUserInfo(JSONObject.toJSONString(userInfo));
            ControllerApi.network(userInfo, this);
        }
        // This runs for every frame type, so the upper listener gets the frame with its header,
        // not the body.
        if (listeners != null && listeners.length > 0) {
            LogUtils.d("OnlineCallBack", "call upper listener");
            listeners[0].callback(bytes);
        }
    }

    @Override
    public void onFault(String msg, Exception e) {
        if (listeners != null && listeners.length > 0)
            listeners[0].onFault(msg, e);
    }


    /**
     * Returns true only for frames of more than 4 bytes whose byte at index 1 matches
     * protocalType; null input returns false.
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
