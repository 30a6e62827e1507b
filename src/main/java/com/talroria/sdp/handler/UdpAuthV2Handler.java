/*
 * Handles the decrypted reply to a version 2.0 authentication request and drives the next protocol
 * step from it. When the content is present it is parsed into a VerifyV2 whose refresh key, data,
 * controller address, password state and next command are stored on the ExecutionMethod singleton
 * and CommonUtils. Result "100" then triggers the controller connection, "110" with nextcmd
 * "thirdauthV2" starts a UdpThirdAuthThread, and other replies become captcha or error messages
 * for the app. Read timeouts are retried by interrupting the sending thread and counting on the
 * singleton, while reader-idle events resend the stored request bytes.
 */
package com.talroria.sdp.handler;

import android.os.Message;
import android.text.TextUtils;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.thread.UdpThirdAuthThread;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.SecurityUtil;
import com.talroria.sdp.vo.CommonResultV2;
import com.talroria.sdp.vo.VerifyV2;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.StringUtil;

import java.net.PortUnreachableException;

/**
 * 2.0版本认证 Handler
 */
public class UdpAuthV2Handler extends SimpleChannelInboundHandler<DatagramPacket> {
    /**
     * The request datagram body; each reader-idle resend writes exactly these bytes again.
     */
    private byte[] bytes;
    /**
     * Per-handler count of idle-triggered resends, separate from resetConnectNUm on the singleton,
     * which counts read timeouts.
     */
    private int resetNum = 0;
    /**
     * Interrupted on an early read timeout; when it is null only the counter moves.
     */
    private Thread thread;

    public UdpAuthV2Handler(byte[] bytes, Thread thread) {
        this.bytes = bytes;
        this.thread = thread;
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
            // 响应内容含 refreshkey，只记录长度
            LogUtils.d("AIS-SDP", "UdpAuthV2Handler---length:" + resp.length());
            // A malformed body throws here and is reported as AUTH_ERR_CODE after data is cleared.
            CommonResultV2 commonResultV2 = JSONObject.parseObject(resp, CommonResultV2.class);
            // Replaced only when content is non-empty; otherwise the checks below run against this
            // freshly built object.
            VerifyV2 verifyV2 = new VerifyV2();
            if (!TextUtils.isEmpty(commonResultV2.getContent())) {
                verifyV2 = JSONObject.parseObject(commonResultV2.getContent(), VerifyV2.class);
                // Reset on every reply with content, so the flag reflects only the latest
                // authdomain: "bj4a" sets it, and anything else or empty leaves it false.
                CommonUtils.isGoldBank = false;
                if(!StringUtil.isNullOrEmpty(verifyV2.getAuthdomain())){
                    if(verifyV2.getAuthdomain().equals("bj4a")){
                        CommonUtils.isGoldBank = true;
                    }
                }
                // Stored from every reply with content, whatever its result code.
                CommonUtils.setRefresh(verifyV2.getRefreshkey());
            }
            // An empty data value leaves the previously stored one in place; only the catch block
            // clears it.
            if (!TextUtils.isEmpty(verifyV2.getData())) {
                ExecutionMethod.getInstance().setData(verifyV2.getData());
            }
            if (commonResultV2.getResult().equals("100")) {
                // The comment is stored before the controller connect is triggered below.
                ExecutionMethod.getInstance().setComment(commonResultV2.getComment());

                // controller is a JSON string with host and port; when it is empty the previously
                // stored address stays.
                if(!TextUtils.isEmpty(verifyV2.getController())){
                    JSONObject object = JSONObject.parseObject(verifyV2.getController());
                    String controllerHost = object.getString("host");
                    String controllerPort = object.getString("port");

                    ExecutionMethod.getInstance().setControllerHost(controllerHost);
                    ExecutionMethod.getInstance().setControllerPort(controllerPort);
                }

                // This only ever turns the flag on; any value other than "1" leaves it unchanged,
                // and a null pwdstate throws into the parse-failure path.
                if(verifyV2.getPwdstate().equals("1")){
                    ExecutionMethod.getInstance().pwdstate = true;
                }

                ExecutionMethod.getInstance().setVerifyV2(verifyV2);
                // Regain takes priority over every next command except "goldbank": regain true
                // with nextcmd "proxyapi" stores "regainrsp". The thirdauth and proxyapi branches
                // store the same string as the final else, so every non-regain case stores nextcmd
                // unchanged, and a null nextcmd throws into the parse-failure path.
                if(verifyV2.isRegain() && !commonResultV2.getNextcmd().equals("goldbank")){
                    ExecutionMethod.getInstance().setNextcmd("regainrsp");
                }else if(commonResultV2.getNextcmd().equals("thirdauth")){
                    ExecutionMethod.getInstance().setNextcmd("thirdauth");
                }else if(commonResultV2.getNextcmd().equals("proxyapi")){
                    ExecutionMethod.getInstance().setNextcmd("proxyapi");
                }else{
                    ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                }
                // Triggered last, so the connect step starts with every field above already set.
                ExecutionMethod.getInstance().exMethod(ProtocolConstants.CONTROLLER_CONNECT, "");
            } else {
                //验证码结果后的回调
                if (commonResultV2.getResult().equals("110") && commonResultV2.getNextcmd().equals("thirdauthV2")) {
                    // This branch repeats the state updates of the "100" branch; since nextcmd is
                    // "thirdauthV2" here, only regain can change what gets stored.
                    ExecutionMethod.getInstance().setComment(commonResultV2.getComment());

                    if(!TextUtils.isEmpty(verifyV2.getController())){
                        JSONObject object = JSONObject.parseObject(verifyV2.getController());
                        String controllerHost = object.getString("host");
                        String controllerPort = object.getString("port");

                        ExecutionMethod.getInstance().setControllerHost(controllerHost);
                        ExecutionMethod.getInstance().setControllerPort(controllerPort);
                    }

                    if(verifyV2.getPwdstate().equals("1")){
                        ExecutionMethod.getInstance().pwdstate = true;
                    }

                    ExecutionMethod.getInstance().setVerifyV2(verifyV2);
                    if(verifyV2.isRegain() && !commonResultV2.getNextcmd().equals("goldbank")){
                        ExecutionMethod.getInstance().setNextcmd("regainrsp");
                    }else if(commonResultV2.getNextcmd().equals("thirdauth")){
                        ExecutionMethod.getInstance().setNextcmd("thirdauth");
                    }else if(commonResultV2.getNextcmd().equals("proxyapi")){
                        ExecutionMethod.getInstance().setNextcmd("proxyapi");
                    }else{
                        ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                    }
                    // The knock port is parsed with Integer.valueOf; a non-numeric value throws
                    // NumberFormatException and ends in the catch.
                    UdpThirdAuthThread udpThread = new UdpThirdAuthThread(ExecutionMethod.getInstance().getKnockHost(),
                            Integer.valueOf(ExecutionMethod.getInstance().getKnockPort()));
                    udpThread.start();
                    // Returns without messaging the app; finally still releases the packet and
                    // closes this channel while the new thread carries on.
                    return;
                }
                Message message = new Message();
                // A plain "110" asks the app for a captcha using the VerifyV2 captcha; any other
                // result becomes AUTH_ERR_CODE with the server's comment.
                if (commonResultV2.getResult().equals("110")) {
                    message.what = ProtocolConstants.NEED_CAPTCHA;
                    message.obj = verifyV2.getCaptcha();
                    CommonUtils.appHandler.sendMessage(message);
                } else {
                    CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, commonResultV2.getComment()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing data means a value set earlier in this read, or by a previous reply, is not
            // carried forward after a failure.
            ExecutionMethod.getInstance().setData("");
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, "返回报文解析异常"));
            return;
        } finally {
            System.out.println("-------------------------------------------");
            //释放
            ReferenceCountUtil.release(msg);

            // The channel closes after every reply, successful or not.
            ctx.close();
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
        if (cause instanceof ReadTimeoutException) {
            System.out.println("ReadTimeoutException-----");
            // With the shared counter at 0, the first two timeouts interrupt the thread and raise
            // it to 1 and then 2; the third finds 2 > 1, reports AUTH_TIME_OUT_CODE and resets it
            // to 0.
            if (ExecutionMethod.getInstance().resetConnectNUm > 1) {
                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_TIME_OUT_CODE, "服务器连接超时"));
                ExecutionMethod.getInstance().resetConnectNUm = 0;
            } else {
                if(thread != null){
                    thread.interrupt();
                }
                ExecutionMethod.getInstance().resetConnectNUm++;

            }
        } else if (cause instanceof PortUnreachableException) {
            // An unreachable port is only logged, and the app gets no message.
            LogUtils.e("AIS-SDP", "PortUnreachableException");
        } else {
            // Every other cause is reported as LOGIN_AUTH_TIME_OUT_CODE; this method does not call
            // super.exceptionCaught.
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.LOGIN_AUTH_TIME_OUT_CODE, "服务器连接超时"));
        }
    }


    // 读空闲时重发请求报文
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // super forwards the event down the pipeline first; after that only READER_IDLE acts, and
        // writer-idle and all-idle events are ignored.
        super.userEventTriggered(ctx, evt);
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state().equals(IdleState.READER_IDLE)) {
                LogUtils.d("AIS-SDP", "读超时，重发次数：" + resetNum);
                if (ctx != null) {
                    // The check runs before the increment, so resends happen with resetNum 0
                    // through 3 and the close comes on the fifth reader-idle event, when resetNum
                    // is 4.
                    if (resetNum > 3) {
                        ctx.channel().close();
                    }
                    resetNum++;
                    // 重发报文
                    ByteBuf byteBuf = Unpooled.buffer();
                    // A new buffer is built for each resend because writeAndFlush releases the
                    // buffer it writes; only the byte array is reused.
                    byteBuf.writeBytes(bytes);
                    ctx.channel().writeAndFlush(byteBuf);
                }

            } else if (event.state().equals(IdleState.WRITER_IDLE)) {
            } else if (event.state().equals(IdleState.ALL_IDLE)) {
            }
        }
    }

}
