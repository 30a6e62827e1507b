/*
 * Relays a gateway data packet to a local server connection. It reads a port from bytes 4–5 and
 * looks up the ChannelHandlerContext stored under that port's decimal string in
 * SDPConstants.serverCtxMap. It writes everything from offset 6 onward to that context and then
 * asks it to read again. callback takes the port from the packet itself, not from the constructor.
 */
package com.talroria.sdp.gatewaylistener;

import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.util.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

public class GwDataPacketListener implements SDPListener{
	private SDPListener[] listeners ;
	private int sport;

	
	public GwDataPacketListener(int sport, SDPListener... listeners) {
		super();
		this.listeners = listeners;
		this.sport = sport;
	}
	/**
	 * 回调函数
	 * @param bytes 数据报文byte数组
	 */
	public void callback(byte[] bytes) {
		
		// The header is 6 bytes long; the body is all that follows it.
		byte[] bodyByte = new byte[bytes.length-6];
        System.arraycopy(bytes, 6, bodyByte, 0, bytes.length-6);
        // Big-endian port: bytes 0x1F, 0x90 give 8080. Masking both bytes keeps values above 0x7F
        // from turning negative.
        int sport = (bytes[4]&0xff )<<8 | (bytes[5]& 0xff);

		ChannelHandlerContext ctx = (ChannelHandlerContext)SDPConstants.serverCtxMap.get(String.valueOf(sport));
		ByteBuf m = Unpooled.buffer(bodyByte.length);
    	m.writeBytes(bodyByte);
		ctx.writeAndFlush(m);
		LogUtils.d("GwDataPacketListener","GwDataPacketListener---sport:"+sport+"----:"+bytes.length+"----"+ctx.channel().isActive());
		
		// Requests the next read on the server channel once the body is queued for writing.
		ctx.read();
		
		
	}
	/**
	 * 异常回调函数
	 * @param msg 异常提示信息
	 * @param e 异常详情
	 */
	public void onFault(String msg, Exception e) {
	}
	
	/**
	 * Combines the bytes as high and low. Only the low byte is masked, so a high byte of 0x80 or
	 * more is sign-extended and makes the result negative.
	 */
	public static int byteToInt(byte byte1, byte byte2) {
		   int result = byte1;
		   result = result << 8 | (0xff & byte2);
		   return result;
		 }
}
