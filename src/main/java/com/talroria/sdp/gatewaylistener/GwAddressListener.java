/*
 * Handles an address-config reply. When byte 1 of a packet equals
 * ProtocolConstants.ADDRESS_CONFIG, it skips the 4-byte header and parses the rest as a
 * CommonResult. The content of that result is parsed again as a JSON object, and its "vaddr" and
 * "vgate" values are stored through CommonUtils. Every packet, matching or not, is then passed to
 * the first wrapped listener, and faults go the same way, so these listeners chain.
 */
package com.talroria.sdp.gatewaylistener;

import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.util.BytesUtil;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.vo.CommonResult;
import com.alibaba.fastjson.JSONObject;

public class GwAddressListener implements SDPListener{
	/**
	 * Only element 0 receives callbacks and faults; if the array is null or empty, nothing is
	 * forwarded.
	 */
	private SDPListener[] listeners ;
	
	
	
	public GwAddressListener(SDPListener... listeners) {
		super();
		this.listeners = listeners;
	}
	/**
	 * 回调函数
	 * @param bytes 数据报文byte数组
	 */
	@Override
	public void callback(byte[] bytes) {
		
		if(checkProtocal(bytes,ProtocolConstants.ADDRESS_CONFIG)) {
			// checkProtocal has already required more than 4 bytes, so the body here is at least
			// one byte long.
			byte[] bodyBytes = new byte[bytes.length-4] ;
			System.arraycopy(bytes, 4, bodyBytes, 0, bodyBytes.length);
			// Decoded with the platform default charset.
			String str = new String(bodyBytes);
			LogUtils.d("GwAddress","str---:"+str);
			CommonResult commonResult = JSONObject.parseObject(str, CommonResult.class);
			
			JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
			CommonUtils.setvAddress(jsonObject.getString("vaddr"));
			CommonUtils.setvGateway(jsonObject.getString("vgate"));
		}
		if(null != listeners && listeners.length > 0 ) {
			LogUtils.d("GwAddress","call upper listener");
			listeners[0].callback(bytes);
		}
		
	}
	/**
	 * 异常回调函数
	 * @param msg 异常提示信息
	 * @param e 异常详情
	 */
	@Override
	public void onFault(String msg, Exception e) {
		if(null != listeners && listeners.length > 0 ) {
			listeners[0].onFault(msg,e);
		}
	}
	/**
	 * 根据传递进来的协议与报文中的协议进行对比 判断是否是指定的应答协议
	 * @param bytes 需要判断的报文数据
	 * @param protocol 判断的协议
	 */
	public static boolean checkProtocal(byte[] bytes,int protocol) {
		// A packet of 4 bytes or fewer never matches, even if byte 1 holds the protocol id.
		if(bytes != null && bytes.length > 4) {
			int current = BytesUtil.byteToInt((byte) 0, bytes[1]);
			if(current == protocol) {
				return true;
			}
		}
		return false;
		
	}
}
