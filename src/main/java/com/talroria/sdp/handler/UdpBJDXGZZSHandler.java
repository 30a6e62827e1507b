/*
 * Decrypts a single UDP reply and, when its result code is "110", posts the data field of its JSON
 * content to the app as BJDXGZZS_SUCCESS. Decrypt, parse or lookup failures and transport errors
 * are all reported as BJDXGZZS_ERROR. The packet is released and the channel closed after each
 * read.
 */
package com.talroria.sdp.handler;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.SecurityUtil;
import com.talroria.sdp.vo.CommonResult;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.ReferenceCountUtil;

public class UdpBJDXGZZSHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        String resp = "";
        CommonResult commonResult;
        try {
            final DatagramPacket in = (DatagramPacket) msg;
            int len = in.content().readableBytes();
            byte[] tar = new byte[len];
            in.content().readBytes(tar);
            resp = SecurityUtil.getDecryptByte(tar);
            LogUtils.d("UdpBJDXGZZSHandler", "resp" + resp);
            commonResult = JSONObject.parseObject(resp, CommonResult.class);
            System.out.println((commonResult.getResult().equals("110")));
            // Any other code is dropped without a message to the app; only the finally block runs.
            if (commonResult.getResult().equals("110")) {
                // content must be a JSON object; a null or malformed body throws and becomes
                // BJDXGZZS_ERROR with the parse-failure text.
                JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                LogUtils.d("UdpBJDXGZZSHandler", "jsonObject--" + jsonObject);
                // getString returns null for an absent key, so the success message can then carry
                // null.
                String data = jsonObject.getString("data");
                LogUtils.d("UdpBJDXGZZSHandler", "data--" + data);
                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.BJDXGZZS_SUCCESS, data));
            }
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.BJDXGZZS_ERROR, "返回报文解析异常"));
            return;
        } finally {
            //释放
            ReferenceCountUtil.release(msg);
            // Release is manual because overriding channelRead bypasses
            // SimpleChannelInboundHandler's automatic release.
            ctx.close();
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LogUtils.d("UdpBJDXGZZSHandler","channelActive"+ctx);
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
        // Sent for every exception cause, after super has passed it down the pipeline.
        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.BJDXGZZS_ERROR, "服务器连接超时"));
    }

}
