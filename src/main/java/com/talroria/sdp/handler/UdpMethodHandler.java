/*
 * Receives one encrypted UDP reply, decrypts it and writes it to the debug log, then releases the
 * datagram and closes the channel. A successful read posts nothing to CommonUtils.appHandler. Only
 * a decoding failure posts AUTH_ERR_CODE, and channel exceptions other than an unreachable port
 * post AUTH_TIME_OUT_CODE.
 */
package com.talroria.sdp.handler;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.SecurityUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.ReferenceCountUtil;

import java.net.PortUnreachableException;

public class UdpMethodHandler extends SimpleChannelInboundHandler<DatagramPacket> {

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
            // The decrypted text is used only for the log line below and is not passed on.
            resp = SecurityUtil.getDecryptByte(tar); //根据 字节数组--》String（格式）
            LogUtils.d("UdpMethodHandler","resp" + resp);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, "返回报文解析异常"));
        } finally {
            // Needed because channelRead is overridden, which bypasses
            // SimpleChannelInboundHandler's own release of the message.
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

        LogUtils.d("SDP Refresh UDP6","channelActive" + ctx);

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
        super.exceptionCaught(ctx, cause);

        // An unreachable port is logged only; no message is posted for it.
        if(cause instanceof PortUnreachableException) {
            LogUtils.e("AIS-SDP","PortUnreachableException");
        }else {
            cause.printStackTrace();
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_TIME_OUT_CODE, "服务器连接超时"));
        }
    }

}
