/*
 * Handles one encrypted UDP reply to a pass-through request and reports it to a callback, tagged
 * with the function name fixed at construction. channelRead decrypts the datagram and parses the
 * JSON into a CommonResult. For command "proxyapi" it passes the content to callback when the
 * result is "110", and calls onFault otherwise. A decoding exception also ends in onFault, and
 * each read releases the datagram and closes the channel, so one channel serves one reply.
 */
package com.talroria.sdp.handler;

import com.talroria.sdp.listener.SDPCommonMethodCallBack;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.SecurityUtil;
import com.talroria.sdp.vo.CommonResult;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.ReferenceCountUtil;

public class UdpCommonBHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    /**
     * Receives both success and fault reports; function is handed back unchanged with each so the
     * caller can tell which request a report belongs to.
     */
    private SDPCommonMethodCallBack callBack;
    private String function;

    public UdpCommonBHandler(String function,SDPCommonMethodCallBack callBack) {
        this.function = function;
        this.callBack = callBack;
    }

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
            LogUtils.d("UdpCommonHandler","resp" + resp);
            CommonResult commonResult = JSONObject.parseObject(resp,CommonResult.class); //根据返回的JSON对象 --转化成实体类
            String command = commonResult.getCommand();

            // A reply with any other command triggers no callback, though the channel is still
            // closed; a null command or result throws here and reaches onFault through the catch.
            if(command.equals("proxyapi")) {
                if(commonResult.getResult().equals("110")) {
                    callBack.callback(function,commonResult.getContent());
                } else {
                    callBack.onFault(function,"透传接口失败");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            callBack.onFault(function,"透传接口失败");
        } finally {
            // channelRead is overridden, so SimpleChannelInboundHandler no longer releases the
            // message itself; without this call the datagram's buffer is never released.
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

        LogUtils.d("SDP Refresh UDP4","channelActive" + ctx);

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
        // Runs after the exception has been passed to the next handler, so each caught exception
        // also reaches the callback as a fault.
        callBack.onFault(function,"服务器连接超时");
    }

}
