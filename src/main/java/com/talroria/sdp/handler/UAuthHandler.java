/*
 * Decrypts one UDP reply to an authentication request, parses it as a CommonResult, and turns its
 * result code into messages for CommonUtils.appHandler or into state on the ExecutionMethod
 * singleton. Result "100" with command "verify" either records a challenge state or stores the
 * user id, method and refresh key and then starts the controller connection. Results "110" and
 * "111" are reported as captcha needs or captcha errors. Each datagram is handled once: the
 * finally block releases it and closes the channel whatever happened, and any decode or parse
 * exception is reported as a parse failure.
 */
package com.talroria.sdp.handler;

import android.os.Message;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.SecurityUtil;
import com.talroria.sdp.vo.CommonResult;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.ReferenceCountUtil;

public class UAuthHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    /**
     * channelRead is overridden directly, so SimpleChannelInboundHandler's automatic release does
     * not run and the datagram is released by hand in the finally block.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        String resp = "";
        CommonResult commonResult;
        try {
            final DatagramPacket in = (DatagramPacket) msg;
            System.out.println("UDP-----channelRead");
            int len = in.content().readableBytes();
            byte[] tar = new byte[len];
            // The payload is copied into an array of exactly its readable length before
            // decryption; the buffer itself is released later, in finally.
            in.content().readBytes(tar);
            resp = SecurityUtil.getDecryptByte(tar);
            // 响应内容含 refreshkey，只输出长度
            System.out.println("UDP-----resp length:" + resp.length());
            // A null result, malformed JSON or a missing field throws here or in the checks below,
            // and every such exception ends in the catch that posts the parse-failure text with
            // AUTH_ERR_CODE.
            commonResult = JSONObject.parseObject(resp, CommonResult.class);
            // Only these three codes reach the detailed branches; any other result, for example
            // "120", goes straight to the app as AUTH_ERR_CODE carrying the server's comment.
            if (commonResult.getResult().equals("100") || commonResult.getResult().equals("111")
                    || commonResult.getResult().equals("110")) {
                // content is parsed for all three codes, so an unparsable body fails even the
                // "111" case, which never reads it.
                JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                // A "100" whose command is not "verify" falls to the else below and, being neither
                // "110" nor "111", ends as OTHER_ERROR.
                if (commonResult.getResult().equals("100") && commonResult.getCommand().equals("verify")) {
                    if (commonResult.getComment().equals("challenge")) {
                        //质询
                        ExecutionMethod.getInstance().setState(jsonObject.getString("state"));
                        Message message = new Message();
                        message.what = ProtocolConstants.CHALLENGE_AUTH;
                        CommonUtils.appHandler.sendMessage(message);
                    } else {
                        // Values are written to CommonUtils and the singleton first and the
                        // controller connection is triggered last, so the connect step starts with
                        // this reply's method, user id and refresh key already stored.
                        String method = jsonObject.getString("method");
                        CommonUtils.setMethod(method);
                        // getInteger returns an Integer, so a missing userid becomes the string
                        // "null" here instead of throwing.
                        String userid = String.valueOf(jsonObject.getInteger("userid"));
                        String refreshkey = jsonObject.getString("refreshkey");
                        ExecutionMethod.getInstance().setUserid(userid);
                        ExecutionMethod.getInstance().setMethod(method);
                        ExecutionMethod.getInstance().setRefreshkey(refreshkey);
                        CommonUtils.setRefresh(refreshkey);
                        ExecutionMethod.getInstance().exMethod(ProtocolConstants.CONTROLLER_CONNECT, "");
                    }
                } else {
                    Message message = new Message();
                    if (commonResult.getResult().equals("111")) {
                        // 提交认证 返回认证结果
                        message.what = ProtocolConstants.CAPTCHA_ERROR;
                        // The server's comment is the payload the app receives for the captcha
                        // error.
                        message.obj = commonResult.getComment();
                        CommonUtils.appHandler.sendMessage(message);
                    } else if (commonResult.getResult().equals("110")) {
                        // The captcha string from content becomes the NEED_CAPTCHA payload.
                        String captcha = jsonObject.getString("captcha");
                        message.what = ProtocolConstants.NEED_CAPTCHA;
                        message.obj = captcha;
                        CommonUtils.appHandler.sendMessage(message);
                    } else {
                        message.what = ProtocolConstants.OTHER_ERROR;
                        message.obj = commonResult.getComment();
                        CommonUtils.appHandler.sendMessage(message);
                    }
                }
            } else {
                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, commonResult.getComment()));
            }
        } catch (Exception e) {
            // Every decrypt or parse failure gets the same fixed text; the return still lets
            // finally release the packet and close the channel.
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, "返回报文解析异常"));
            return;
        } finally {
            //释放
            ReferenceCountUtil.release(msg);
            // Closing after the read means the channel serves one reply and is then done.
            ctx.close();
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {

    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        System.out.println("SDP UDP---channelActive");
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        System.out.println("cause--:" + cause.getMessage());
        super.exceptionCaught(ctx, cause);
        // The timeout code is posted for any cause, not only timeouts, after super has passed the
        // exception down the pipeline.
        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_TIME_OUT_CODE, "服务器连接超时"));
    }

}
