/*
 * Netty handler for a UDP channel used for name resolution. It records its context when the
 * channel becomes active, so other code can reach the channel through the public ctx field. It
 * releases the first datagram that arrives and then closes the channel.
 */
package com.talroria.sdp.handler;

import com.talroria.sdp.util.LogUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.ReferenceCountUtil;

public class UdpParseDNSHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    /**
     * Null until channelActive runs, then holds the context of the last activation.
     */
    public ChannelHandlerContext ctx;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
        LogUtils.d("AIS-SDP","DNS解析通道准备成功：" + ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {

            DatagramPacket in = (DatagramPacket) msg;
            int len = in.content().readableBytes(); //获取长度
            byte[] bs = new byte[len];  //字节数组存储

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ReferenceCountUtil.release(msg);
            // Closing here ends the channel after a single datagram.
            ctx.close();  //关闭链接
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        super.exceptionCaught(ctx, cause);
    }
}
