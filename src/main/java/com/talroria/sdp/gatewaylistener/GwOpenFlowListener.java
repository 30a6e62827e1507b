/*
 * Handles an open-flow reply. It checks a 4-byte header whose bytes 2–3 give the body length. It
 * parses that body as a CommonResult whose content JSON carries "sport". It then calls read() on
 * the server channel stored under that port in SDPConstants.serverCtxMap. Faults are ignored, and
 * the constructor's port is not consulted.
 */
package com.talroria.sdp.gatewaylistener;

import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.vo.CommonResult;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;

public class GwOpenFlowListener implements SDPListener{
	private int sport;
	public GwOpenFlowListener(int sport) {
		super();
		this.sport = sport;
	}
	
	public void callback(byte[] bytes) {
		
		LogUtils.d("GwOpenFlowListener","GwOpenFlowListener-----------");
		
		// Fewer than 4 bytes cannot hold the header, so the packet is dropped silently.
		if(bytes == null || bytes.length < 4) {
			return;
		}
		byte resProtocol = bytes[1];
		
		// Big-endian body length: 0x00, 0x2A gives 42. A first byte of 0x80 or more sign-extends
		// to a negative value.
		int length = byteToInt(bytes[2],bytes[3]);
		// Rejects negative lengths and lengths longer than what follows the header. A 50-byte
		// packet allows at most 46. Bytes beyond the declared length are ignored.
		if(length < 0 || length > bytes.length - 4) {
			LogUtils.d("GwOpenFlowListener","invalid length:"+length);
			return;
		}
		byte[] bodyByte = new byte[length];
        System.arraycopy(bytes, 4, bodyByte, 0, bodyByte.length);

        String str = new String(bodyByte);
        CommonResult commonResult = JSONObject.parseObject(str, CommonResult.class);
		JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
		int sport1 = jsonObject.getInteger("sport");
		
		LogUtils.d("GwOpenFlowListener","sport1:"+sport1);
		ChannelHandlerContext ctx = (ChannelHandlerContext)SDPConstants.serverCtxMap.get(String.valueOf(sport1));
		
		// Resumes reading on the server channel whose port the controller returned.
		ctx.read();
	}
	
	public void onFault(String msg, Exception e) {
		
	}
	public static int byteToInt(byte byte1, byte byte2) {
		   int result = byte1;
		   result = result << 8 | (0xff & byte2);
		   return result;
		 }
}
