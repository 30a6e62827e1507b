/*
 * Decrypts a UDP captcha reply and routes the result to Android handlers in two phases. The first
 * try copies and decrypts the payload, and its finally releases the packet and closes the channel,
 * so the second phase works only on the decrypted string. The constructor's type picks between
 * forwarding the captcha field and forwarding the whole content, and loginFlag picks which handler
 * receives the captcha.
 */
package com.talroria.sdp.handler;

import android.os.Message;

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

public class UCaptchaHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    /**
     * Compared with "captcha" to choose the payload; any other non-null value sends the whole
     * content as YZM, and a null value throws and is reported as a callback failure.
     */
    private String type;
    /**
     * When true the captcha goes to appHandler as CAPTCHA; when false it goes to PushHandler under
     * MethodCode.NEED_CAPTCHA.
     */
    private boolean loginFlag;


    public UCaptchaHandler(String type, boolean loginFlag) {
        this.type = type;
        this.loginFlag = loginFlag;
    }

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
        } catch (Exception e) {
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.ERROR_CODE, "返回报文解析异常"));
            // The return skips the routing phase, while finally still releases the packet and
            // closes the channel.
            return;
        } finally {
            //释放
            ReferenceCountUtil.release(msg);
            ctx.close();
        }
        try {
            // A null result or bad content JSON throws here or below and is reported as ERROR_CODE
            // with the callback-failure text.
            commonResult = JSONObject.parseObject(resp, CommonResult.class);
            System.out.println("captcha----" + resp);
            // Only "110" carries a captcha; any other code sends ERROR_CODE with the server's
            // comment.
            if (commonResult.getResult().equals("110")) {
                JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                String captcha = jsonObject.getString("captcha");
                if (type.equals("captcha")) {

                    Message message=new Message();
                    message.obj=captcha;
                    if(loginFlag){

                        message.what = ProtocolConstants.CAPTCHA;
                        CommonUtils.appHandler.sendMessage(message);
                    }else{
                        message.what = Constants.MethodCode.NEED_CAPTCHA;
                        CommonUtils.PushHandler.sendMessage(message);
                    }

                } else {
                    Message message = new Message();
                    message.what = ProtocolConstants.YZM;
                    message.obj = commonResult.getContent();
                    CommonUtils.appHandler.sendMessage(message);
                }
            } else {
                Message message=new Message();
                message.what = Constants.RltCode.ERROR_CODE;
                message.obj=commonResult.getComment();
                CommonUtils.appHandler.sendMessage(message);
            }
            // Sent after both the captcha branch and the error branch, so the app gets
            // CON_NETWORK_SUCCESS whenever a reply was parsed, even an error reply.
            Message message=new Message();
            message.what = Constants.RltCode.CON_NETWORK_SUCCESS;
            CommonUtils.appHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.ERROR_CODE, "回调异常"));
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LogUtils.d("SDP Refresh UDP2","channelActive"+ctx);
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {

        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // super runs first; PortUnreachableException is only logged, and every other cause is
        // reported with CAPTCHA_TIME_OUT_CODE.
        super.exceptionCaught(ctx, cause);
        if (cause instanceof PortUnreachableException) {
            LogUtils.e("AIS-SDP","PortUnreachableException");
        } else {
            cause.printStackTrace();
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.CAPTCHA_TIME_OUT_CODE, "服务器连接超时"));
        }
    }

}
