/*
 * Handles the server's reply to a session refresh sent over UDP. channelRead decrypts and parses
 * the reply. On result "100" it takes any controller host and port from the content, stores the
 * non-empty ones in the ExecutionMethod singleton and starts a controller connection through
 * exMethod. Any other result marks the singleton as logged out and posts REFRESH_AUTH_ERROR with
 * the server's comment. Decoding failures post AUTH_ERR_CODE, and the channel is closed after the
 * first datagram.
 */
package com.talroria.sdp.handler;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.SecurityUtil;
import com.talroria.sdp.vo.CommonResult;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.StringUtil;

import java.net.PortUnreachableException;

public class UdpRefreshHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    /**
     * 收到服务器端返回的消息事件
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        String resp = "";
        try {
            DatagramPacket in = (DatagramPacket) msg;
            int len = in.content().readableBytes(); //获取长度
            byte[] tar = new byte[len];  //字节数组存储
            in.content().readBytes(tar);//ByteBuf转字节数组byte
            resp = SecurityUtil.getDecryptByte(tar); //根据 字节数组--》String（格式）
            LogUtils.d("UdpRefreshHandler","resp" + resp);
            CommonResult commonResult = JSONObject.parseObject(resp, CommonResult.class); //根据返回的JSON对象 --转化成实体类
            // Success here is "100", not the "110" checked by the other handlers; a null result
            // throws and ends in the parse-error path.
            if(commonResult.getResult().equals("100")) {
                JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                // When content is absent or has no controller entry, the stored host and port stay
                // as they were and the reconnect below still runs.
                if(jsonObject != null && jsonObject.get("controller") != null) {
                    JSONObject object = JSONObject.parseObject(jsonObject.get("controller").toString());
                    String controllerHost = object.getString("host");
                    String controllerPort = object.getString("port");
                    LogUtils.d("AIS-SDP","重连控制器host：" + controllerHost);
                    LogUtils.d("AIS-SDP","重连控制器port：" + controllerPort);
                    // Each value is updated on its own: a controller with a host but an empty port
                    // changes only the host.
                    if(!StringUtil.isNullOrEmpty(controllerHost)) {
                        ExecutionMethod.getInstance().setControllerHost(controllerHost);
                    }
                    if(!StringUtil.isNullOrEmpty(controllerPort)) {
                        ExecutionMethod.getInstance().setControllerPort(controllerPort);
                    }
                }
                // Runs for every "100" reply, whether or not the address changed.
                ExecutionMethod.getInstance().exMethod(ProtocolConstants.CONTROLLER_CONNECT, "");
            } else {
                // Set before the error message is posted, so code handling REFRESH_AUTH_ERROR
                // already sees LOGIN_OUT as true.
                ExecutionMethod.getInstance().LOGIN_OUT = true;  //退出
                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.REFRESH_AUTH_ERROR, commonResult.getComment()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, "返回报文解析异常"));
        } finally {
            // Overriding channelRead bypasses SimpleChannelInboundHandler's own release, so the
            // datagram is released here.
            ReferenceCountUtil.release(msg);
            ctx.close();  //关闭链接
        }
    }

    /**
     * 消息在channelRead中处理，此方法不会被调用
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {

    }

    /**
     * 客户端与服务端第一次建立连接时
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {

        LogUtils.d("SDP Refresh UDP3","channelActive" + ctx);

        super.channelActive(ctx);
    }

    /**
     * 客户端与服务端断连时
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
    }

    /**
     * 处理异常
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        super.exceptionCaught(ctx, cause);

        // An unreachable port is only logged; other errors post the timeout code to the app.
        if(cause instanceof PortUnreachableException) {
            LogUtils.e("AIS-SDP","PortUnreachableException");
        } else {
            cause.printStackTrace();
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_TIME_OUT_CODE, "服务器连接超时"));
        }
    }

}
