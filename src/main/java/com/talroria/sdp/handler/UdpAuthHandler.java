/*
 * Decrypts one UDP authentication reply and hands the string to the UdpAuthListener supplied at
 * construction, which does all interpretation. The packet is released and the channel closed in
 * the first finally, before the listener runs, so the listener sees only the decrypted text.
 */
package com.talroria.sdp.handler;

import com.talroria.sdp.listener.UdpAuthListener;
import com.talroria.sdp.util.SecurityUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.ReferenceCountUtil;

public class UdpAuthHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    private UdpAuthListener udpAuthListener;

    public UdpAuthHandler(UdpAuthListener udpAuthListener) {
        this.udpAuthListener = udpAuthListener;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        String resp = "";
        try {
            final DatagramPacket in = (DatagramPacket) msg;
            int len = in.content().readableBytes();
            byte[] tar = new byte[len];
            in.content().readBytes(tar);
            resp = SecurityUtil.getDecryptByte(tar);
        } catch (Exception e) {
            // Decrypt failures reach the listener through onFault together with the exception.
            udpAuthListener.onFault("返回报文解析异常",e);
        } finally {
            //释放
            ReferenceCountUtil.release(msg);
            ctx.close();
        }
        try {
            // Exceptions thrown inside the listener are caught and reported as onFault with the
            // callback-failure text, so they never reach exceptionCaught.
            udpAuthListener.auth(resp);
        } catch (Exception e) {
            udpAuthListener.onFault("回调异常",e);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        super.exceptionCaught(ctx, cause);
        // For transport errors the exception argument is null, so onFault implementations must
        // accept null.
        udpAuthListener.onFault("服务器连接超时",null);
    }

}
