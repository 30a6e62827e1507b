/*
 * A Netty inbound handler for the controller connection that keeps a listener registry keyed by
 * protocol. On activation it stores the context, registers an IPDataFlowListener and sends an SPA
 * packet. It then starts either online or challenge, depending on the request type held by the
 * connect listener. sendMsg writes a request and registers the caller's listener under its
 * protocol, and channelRead routes each packet to the listener registered for its byte 1. Errors
 * and removal clear the stored context, so later sendMsg calls fail.
 */
package com.talroria.sdp.handler;

import android.content.Context;

import com.talroria.sdp.api.ControllerApi;
import com.talroria.sdp.callback.ControllerConnectListener;
import com.talroria.sdp.callback.IPDataFlowListener;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.request.ChallengeRequest;
import com.talroria.sdp.request.ObtainRequest;
import com.talroria.sdp.util.InterfaceMethod;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.UdpClientUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance may sit in several pipelines, but ctx is a single field, so each channelActive
 * overwrites the previous context.
 */
@ChannelHandler.Sharable
public class ControllerHandler extends ChannelInboundHandlerAdapter {
	private final String TAG = "SDP--ControllerHandler";
	public Context context;
	/**
	 * Keys are protocol numbers as decimal strings. There is one listener per protocol, and a
	 * later registration replaces the earlier one.
	 */
	public volatile Map<String,SDPListener> listeners = new HashMap<String,SDPListener>();
	/**
	 * Null until channelActive and again after exceptionCaught or handlerRemoved; sendMsg checks
	 * it before writing.
	 */
	public ChannelHandlerContext ctx;
	private ControllerConnectListener controllerConnectListener;
	
	public ControllerHandler( ControllerConnectListener controllerConnectListener) {
		this.controllerConnectListener = controllerConnectListener;
	}
	
	public void channelActive(ChannelHandlerContext ctx)
			throws Exception {
		this.ctx = ctx;
		
		LogUtils.d(TAG, "控制器通道准备完毕："+ ctx);

		//开启第一个监听报文类型，拿到DataFlow上传服务器
		IPDataFlowListener ipDataFlowListener = new IPDataFlowListener();
		// Registered before the SPA is sent, so data-flow packets that arrive early already find a
		// listener.
		listeners.put(String.valueOf(ProtocolConstants.IP_DATAFLOW),ipDataFlowListener);
		
		//控制器通道准备完成后 发送SPA包
		byte[] spaReq = UdpClientUtils.getData("SPA",new byte[]{});
		// Protocol 0 with a null listener sends the packet without registering anything.
		sendMsg(spaReq,0,null);
		
		// The two type checks are independent; a request of neither type starts nothing.
		if(controllerConnectListener.request instanceof ObtainRequest) {
			//当通道准备完成后 立即开始上线
			ControllerApi.online((ObtainRequest) controllerConnectListener.request,controllerConnectListener);
		}
		if(controllerConnectListener.request instanceof ChallengeRequest) {
			//当通道准备完成后 立即开始挑战
			ControllerApi.challenge((ChallengeRequest) controllerConnectListener.request,controllerConnectListener);
		}
	}
	
	public boolean sendMsg(byte[] req,int protocol, SDPListener listener){
		// With no channel, the caller's listener gets onFault with a null exception, and nothing
		// is registered.
		if(ctx == null) {
			if(null != listener) {
				listener.onFault("连接已断开", null);
			}
			return false;
		}
		// Registered before the write, so the reply cannot arrive ahead of its listener.
		if(null != listener) {
			listeners.put(String.valueOf(protocol), listener);
		}
    	final ByteBuf m = Unpooled.buffer(req.length);
    	m.writeBytes(req);
    	ctx.writeAndFlush(m);
    	
    	return true;
	}

	
	public void channelRead(ChannelHandlerContext ctx, Object msg)
			throws UnsupportedEncodingException {
		try {
			ByteBuf buf = (ByteBuf)msg;
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
			// The high byte is 0 and the low byte is masked, so the protocol ranges 0–255. A
			// packet shorter than 2 bytes throws here, but finally still releases it.
			int protocol = byteToInt((byte)0,bytes[1]);
			// Listeners are not removed after use, so later packets with the same protocol reach
			// them as well.
			SDPListener listener = listeners.get(String.valueOf(protocol));
			if(null != listener) {
				listener.callback(bytes);
			}
			
		} finally {
            // Safe to release in every case, because the bytes were already copied into the array.
            ReferenceCountUtil.release(msg);
		}
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		LogUtils.e(TAG, "控制器异常，通道：" + (ctx.channel()));
		cause.printStackTrace();
		LogUtils.e(TAG, String.valueOf(cause.getCause()));
		// Cleared before closing, so any sendMsg from here on reports "connection lost" to its
		// listener.
		this.ctx = null;
		ctx.close();
		// String.valueOf of a null cause gives "null". The text must appear past position 0 to
		// count as a certificate-loading error.
		if(String.valueOf(cause.getCause()).indexOf("SSLProtocolException") > 0) {
			controllerConnectListener.onFault("加载数字证书错误", null);
		}else {
			controllerConnectListener.onFault("连接失败", null);
		}
	}
	
	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		LogUtils.e(TAG, "控制器通道被移除：" + (ctx.channel()));
		this.ctx = null;
		ctx.close();
	}
	
	@Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);
        //判断evt是否是IdleStateEvent(用于触发用户事件，包含 读空闲/写空闲/读写空闲 )
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent)evt;        //强制类型转换
            // Only writer idleness sends a keepalive; reader and all-idle events do nothing.
            if (event.state().equals(IdleState.READER_IDLE)) {
            }else if (event.state().equals(IdleState.WRITER_IDLE)) {
            	LogUtils.d(TAG, "---CONTROLLER---长期未向服务器发送数据 发送心跳------");
                //这里发送ping心跳
            	byte[] keepReq = InterfaceMethod.getKeepaLiveRequest(ProtocolConstants.LINK_LIVE_CONTROLLER);
            	final ByteBuf m = Unpooled.buffer(keepReq.length);
            	m.writeBytes(keepReq);
            	ctx.writeAndFlush(m);
            } else if (event.state().equals(IdleState.ALL_IDLE)) {
            }
        }
    }
	
	public static int byteToInt(byte byte1, byte byte2) {
		   int result = byte1;
		   result = result << 8 | (0xff & byte2);
		   return result;
	} 
	

}
