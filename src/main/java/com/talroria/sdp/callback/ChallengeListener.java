/*
 * Handles the controller's reply to a challenge login. The body of an ACCESS_KEY frame is parsed
 * as JSON into a CommonResult. On success, the enclosed UserInfo gets the login user name, is
 * stored through CommonUtils, and starts ControllerApi.network with this object as its listener.
 * Only listeners[0] is ever notified.
 */
package com.talroria.sdp.callback;

import com.talroria.sdp.api.ControllerApi;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.constants.ResultConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.vo.CommonResult;
import com.talroria.sdp.vo.UserInfo;
import com.alibaba.fastjson.JSONObject;

/**
 * 验证回调
 */
public class ChallengeListener implements SDPListener {

    private SDPListener[] listeners;

    public ChallengeListener(SDPListener... listeners){
    	this.listeners = listeners;
    }
    
    @Override
    public void callback(byte[] bytes) {
    	if(CommonUtils.checkProtocal(bytes, ProtocolConstants.ACCESS_KEY)){
            byte[] bodyBytes = new byte[bytes.length - 4];
            System.arraycopy(bytes, 4, bodyBytes, 0, bodyBytes.length);
        	String str = new String(bodyBytes);
    		LogUtils.d("ChallengeListener", "str---:"+str);
        	CommonResult commonResult = JSONObject.parseObject(str, CommonResult.class);
        	// A non-success result goes to listeners[0].onFault with the server's comment as the
        	// message and a null exception, and the call ends there.
        	if(!commonResult.getResult().equals(ResultConstants.SUCCESS)){
                String msg = commonResult.getComment();
                if(listeners!=null&&listeners.length>0) {
                	listeners[0].onFault(msg,null);
                	return;
                }
        	}
        	UserInfo userInfo = null;
        	// The content is read as a UserInfo only when the command is "challenge".
        	if(commonResult.getCommand().equals("challenge")) {
        		userInfo = JSONObject.parseObject(commonResult.getContent(), UserInfo.class);
        	}
        	//  验证成功
        	userInfo.setUsername(CommonUtils.getLoginUserName());
    		CommonUtils.setUserInfo(JSONObject.toJSONString(userInfo));
    		ControllerApi.network(userInfo, this);
        }
    	// This is reached for non-ACCESS_KEY frames too, so the upper listener receives the whole
    	// frame with its header, not the stripped body.
    	if(listeners!=null&&listeners.length>0) {
    		LogUtils.d("OnlineCallBack", "call upper listener");
    		listeners[0].callback(bytes);
    	}
    }

	@Override
	public void onFault(String msg, Exception e) {
    	if(listeners!=null&&listeners.length>0)
    		listeners[0].onFault(msg, e);
	}
}
