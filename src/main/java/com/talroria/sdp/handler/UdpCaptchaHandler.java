/*
 * Decrypts one UDP captcha reply and passes the string to the UdpCaptchaListener supplied at
 * construction, leaving all interpretation to it. The first finally releases the packet and closes
 * the channel before the listener runs, so the listener works only with the decrypted text.
 */
package com.talroria.sdp.handler;

import com.talroria.sdp.listener.UdpCaptchaListener;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.SecurityUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.ReferenceCountUtil;

public class UdpCaptchaHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    private UdpCaptchaListener udpCaptchaListener;

    public UdpCaptchaHandler(UdpCaptchaListener udpCaptchaListener) {
        this.udpCaptchaListener = udpCaptchaListener;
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
            // Decrypt failures reach the listener through onFault along with the exception.
            udpCaptchaListener.onFault("返回报文解析异常", e);
        } finally {
            //释放
            ReferenceCountUtil.release(msg);
            ctx.close();
        }
        try {
            // Exceptions thrown by the listener are caught and reported as onFault with the
            // callback-failure text instead of reaching the pipeline.
            udpCaptchaListener.captcha(resp);
        } catch (Exception e) {
            udpCaptchaListener.onFault("回调异常", e);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LogUtils.d("SDP Refresh UDP1","channelActive"+ctx);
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
        // For transport errors the exception argument is null, so listener code must not
        // dereference it.
        udpCaptchaListener.onFault("服务器连接超时", null);
    }

}
