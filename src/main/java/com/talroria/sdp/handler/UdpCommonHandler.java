/*
 * Decrypts one UDP reply, parses it into a CommonResult and turns it into a Message posted to
 * CommonUtils.appHandler, with the message code chosen from the command and result fields. Each
 * command check is a separate if, but a reply carries one command, so at most one branch posts.
 * Depending on the command, the payload is the whole decrypted text, the content field or the
 * comment field. Decoding failures post AUTH_ERR_CODE, and channel errors other than an
 * unreachable port post AUTH_TIME_OUT_CODE. The channel is closed after the first datagram.
 */
package com.talroria.sdp.handler;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.SecurityUtil;
import com.talroria.sdp.vo.CommonResult;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.ReferenceCountUtil;

import java.net.PortUnreachableException;

public class UdpCommonHandler extends SimpleChannelInboundHandler<DatagramPacket> {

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

            /*多因子配置*/
            if(command.equals("multiauthconfig")) {
                // Only "110" and "111" post a message here; any other result for this command is
                // dropped without notice.
                switch (commonResult.getResult()) {
                    case "110":
                        // The receiver gets the whole decrypted reply here rather than only the
                        // content field.
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(ProtocolConstants.MULTIAUTHCONFIG_SUPPORT, resp));
                        break;
                    case "111":
                        // The non-support case carries the comment field instead of the reply
                        // text.
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(ProtocolConstants.MULTIAUTHCONFIG_NONSUPPORT, commonResult.getComment()));
                        break;
                    default:
                        break;
                }
            }

            /*OTP*/
            if(command.equals("otp")) {
                // Unlike multiauthconfig, every result other than "110" posts the error code, so
                // the app hears back for each otp, resetpwd and requestcode reply.
                switch (commonResult.getResult()) {
                    case "110":
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.FORGETPWD_AUTH_SUCCESS, resp));
                        break;
                    default:
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.FORGETPWD_AUTH_ERROR, resp));
                        break;
                }
            }

            /*重置密码*/
            if(command.equals("resetpwd")) {
                switch (commonResult.getResult()) {
                    case "110":
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.FORGETPWD_EDIT_SUCCESS, resp));
                        break;
                    default:
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.FORGETPWD_EDIT_ERROR, resp));
                        break;
                }
            }

            /*请求验证码*/
            if(command.equals("requestcode")) {
                switch (commonResult.getResult()) {
                    case "110":
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.REQUEST_CODE_SUCCESS, resp));
                        break;
                    default:
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.REQUEST_CODE_ERROR, resp));
                        break;
                }
            }

            /*透传接口*/
            if(command.equals("proxyapi")) {
                if(commonResult.getResult().equals("110")) {
                    // Success carries only the content field, while failure posts an empty string,
                    // so the server's reason is not passed on.
                    CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.BJDX_CODE_SUCCESS,commonResult.getContent()));
                } else {
                    CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.BJDX_CODE_ERROR,""));
                }
            }

            /*功能配置*/
            if(command.equals("featureconfig")) {
                // Only a "110" result posts; every other result produces no message.
                switch (commonResult.getResult()) {
                    case "110":
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.FEATURECONFIG_SUCCESS,commonResult.getContent()));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reached for a null command or result as well as for decrypt or JSON failures,
            // because equals and a string switch throw on null.
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, "返回报文解析异常"));
        } finally {
            // Overriding channelRead bypasses the automatic release in
            // SimpleChannelInboundHandler, so the datagram must be released here.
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

        LogUtils.d("SDP Refresh UDP5","channelActive" + ctx);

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

        // An unreachable port is only logged; the app gets no message for it.
        if(cause instanceof PortUnreachableException) {
            LogUtils.e("AIS-SDP","PortUnreachableException");
        }else {
            cause.printStackTrace();
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_TIME_OUT_CODE, "服务器连接超时"));
        }
    }

}
