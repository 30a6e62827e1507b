/*
 * A Netty inbound handler for the controller connection that reports to app-wide singletons
 * instead of per-request listeners. Activation stores the context and sends an SPA packet. If
 * ExecutionMethod has no next command, it sets "onlineV2", then fires CREATE_CHANNEL_SUCCESS.
 * Every incoming packet goes to DataAnalysis, keyed by its byte 1. Errors and removal clear the
 * context, and unless ExecutionMethod.LOGIN_OUT is set they close all gateway and server channels
 * and the VPN through controllerClose. Any idle state sends a keepalive.
 */
package com.talroria.sdp.handler;

import android.content.Context;
import android.text.TextUtils;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.service.SDPService;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.DataAnalysis;
import com.talroria.sdp.util.InterfaceMethod;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.NetworkUtils;
import com.talroria.sdp.util.UdpClientUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ControllerHandlers extends ChannelInboundHandlerAdapter {
	public Context context;
	public volatile Map<String,SDPListener> listeners = new HashMap<String,SDPListener>();
	public ChannelHandlerContext ctx;
	/**
	 * Set only in exceptionCaught and never reset in this class. After one exception,
	 * handlerRemoved on this instance skips its disconnect report and cleanup.
	 */
	public boolean isExceptionLogout=false; //是否控制器异常退出
	
	
	public void channelActive(ChannelHandlerContext ctx)
			throws Exception {
		this.ctx = ctx;
		
		LogUtils.d("AIS-SDP", "控制器通道准备完毕："+ ctx);
		
		//控制器通道准备完成后 发送SPA包
		byte[] spaReq = UdpClientUtils.getData("SPA",new byte[]{});
		sendMsg(spaReq);
		// A command chosen earlier is kept; only a null or empty one falls back to "onlineV2".
		if(TextUtils.isEmpty(ExecutionMethod.getInstance().getNextcmd()))
			ExecutionMethod.getInstance().setNextcmd("onlineV2");
		//开始上线
		ExecutionMethod.getInstance().exMethod(ProtocolConstants.CREATE_CHANNEL_SUCCESS,"");
	}
	
	public boolean sendMsg(byte[] req){
		
    	final ByteBuf m = Unpooled.buffer(req.length);
    	m.writeBytes(req);
    	// Always returns true, even when no channel exists and nothing is written.
    	if(ctx !=null && ctx.channel() !=null)
    		ctx.writeAndFlush(m);
    	
    	return true;
	}

	
	public void channelRead(ChannelHandlerContext ctx, Object msg)
			throws UnsupportedEncodingException {
		try {
			ByteBuf buf = (ByteBuf)msg;
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            
			// Protocol 0–255 from byte 1; every protocol is handed to DataAnalysis without any
			// local lookup.
			int protocol = byteToInt((byte)0,bytes[1]);
			DataAnalysis.getInstance().getData(protocol,bytes);
			
		} finally {
            ReferenceCountUtil.release(msg);
		}
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		LogUtils.e("AIS-SDP", "控制器异常，通道：" + (ctx.channel()));
		cause.printStackTrace();
		LogUtils.e("AIS-SDP", String.valueOf(cause.getCause()));
		LogUtils.e("AIS-SDP", cause.getMessage());
		LogUtils.d("AIS-SDP", "exceptionCaught--gateway--Network--:"+NetworkUtils.isNetworkConnected(context));
		this.ctx = null;
		ctx.close();
		// A certificate error is reported to the app with AUTH_ERR_CODE, and no channel cleanup
		// runs on this branch.
		if(String.valueOf(cause.getCause()).indexOf("SSLProtocolException") > 0) {
			CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, "加载数字证书错误"));
		}else {
			// Marks the exception before cleanup so that handlerRemoved, which follows the close,
			// neither reports CONTROLLER_DISCONNECT nor cleans up a second time.
			if(!ExecutionMethod.getInstance().LOGIN_OUT){
				isExceptionLogout=true;
				controllerClose();//关闭控制器通道
			}
		}
	}
	
	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		LogUtils.e("AIS-SDP", "控制器通道被移除：" + (ctx.channel())+"|--isExceptionLogout:"+isExceptionLogout);
		this.ctx = null;
		ctx.close();
		// Only an unexpected removal, with no prior exception and no logout, reports the
		// disconnect and then cleans up.
		if(!isExceptionLogout&&!ExecutionMethod.getInstance().LOGIN_OUT){
			CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.CONTROLLER_DISCONNECT, "连接失败"));
			LogUtils.d("AIS-SDP", "handlerRemoved--handlerRemoved");
			controllerClose();//关闭控制器通道
		}
	}
	
	@Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);
        //判断evt是否是IdleStateEvent(用于触发用户事件，包含 读空闲/写空闲/读写空闲 )
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent)evt;        //强制类型转换
            // All three idle states send the same controller keepalive.
            if (event.state().equals(IdleState.READER_IDLE)) {
            	LogUtils.d("AIS-SDP", "---CONTROLLER---长期未向服务器发送数据 发送心跳------");
                //读空闲时发送ping心跳
            	byte[] keepReq = InterfaceMethod.getKeepaLiveRequest(ProtocolConstants.LINK_LIVE_CONTROLLER);
            	final ByteBuf m = Unpooled.buffer(keepReq.length);
            	m.writeBytes(keepReq);
            	ctx.writeAndFlush(m);
            }else if (event.state().equals(IdleState.WRITER_IDLE)) {
            	LogUtils.d("AIS-SDP", "---CONTROLLER---长期未向服务器发送数据 发送心跳------");
            	//写空闲时发送ping心跳
            	byte[] keepReq = InterfaceMethod.getKeepaLiveRequest(ProtocolConstants.LINK_LIVE_CONTROLLER);
            	final ByteBuf m = Unpooled.buffer(keepReq.length);
            	m.writeBytes(keepReq);
            	ctx.writeAndFlush(m);
            } else if (event.state().equals(IdleState.ALL_IDLE)) {
            	LogUtils.d("AIS-SDP", "---CONTROLLER---长期未向服务器发送数据 发送心跳------");
            	//读写空闲时发送ping心跳
            	byte[] keepReq = InterfaceMethod.getKeepaLiveRequest(ProtocolConstants.LINK_LIVE_CONTROLLER);
            	final ByteBuf m = Unpooled.buffer(keepReq.length);
            	m.writeBytes(keepReq);
            	ctx.writeAndFlush(m);
            }
        }
    }
	
	public static int byteToInt(byte byte1, byte byte2) {
		   int result = byte1;
		   result = result << 8 | (0xff & byte2);
		   return result;
	} 
	
	/**
	 * desc 关闭控制器通道
	 */
	private void controllerClose(){
		// The flag is reset first, so a logout suppresses cleanup for only one close.
		ExecutionMethod.getInstance().LOGIN_OUT=false;
		Map<String,Object> gwChannelMap=ExecutionMethod.getInstance().gwChannelMap;
		if(gwChannelMap!=null){
			for(Map.Entry<String,Object> entry: gwChannelMap.entrySet()){					
				// Values are cast to ChannelHandlerContext, and their underlying channels are
				// closed.
				ChannelHandlerContext gwChannel = (ChannelHandlerContext) entry.getValue();
				if (gwChannel!=null&&gwChannel.channel()!=null) 
					gwChannel.channel().close();
			}
		}
		
		Map<String,Object> serverCtxMap=SDPConstants.serverCtxMap;
		if(serverCtxMap!=null){
			for(Map.Entry<String,Object> entry: serverCtxMap.entrySet()){					
				ChannelHandlerContext serverChannel = (ChannelHandlerContext) entry.getValue();
				if (serverChannel!=null&&serverChannel.channel()!=null) 
					serverChannel.channel().close();
			}
		}
		// The VPN is closed only when CommonUtils reports it in use.
		if(CommonUtils.vpnInUse())
			SDPService.closeVpn();
	}

}
