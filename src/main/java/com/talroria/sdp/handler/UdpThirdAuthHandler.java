/*
 * Handles the reply to a UDP authentication request: the datagram is decrypted, parsed as a JSON
 * envelope whose content field is itself JSON, and the proxy header, data and HTTP status code are
 * stored on the ExecutionMethod singleton. A result of "100" stores the next command and starts
 * the controller connect step; any other result, or any failure while decrypting or parsing, posts
 * an auth error through CommonUtils.appHandler. The channel is closed after every reply. Read
 * timeouts are counted in the shared ExecutionMethod.resetConnectNUm, while reader-idle events
 * resend the request bytes given to the constructor.
 */
package com.talroria.sdp.handler;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.SecurityUtil;
import com.talroria.sdp.vo.CommonResultV2;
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

import java.net.PortUnreachableException;

/**
 * udp请求处理类
 */
public class UdpThirdAuthHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    /**
     * Request payload, resent unchanged on every reader-idle event.
     */
    private byte[] bytes;
    /**
     * Resends made by this handler instance; once it exceeds 3 the channel is closed.
     */
    private int resetNum = 0;
    /**
     * Interrupted on a read timeout while the shared retry counter is still 0 or 1; may be null.
     */
    private Thread thread;

    public UdpThirdAuthHandler(byte[] bytes, Thread thread) {
        this.bytes = bytes;
        this.thread = thread;
    }

    /**
     * Left empty because channelRead is overridden without calling super, so datagrams never reach
     * this method.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, DatagramPacket datagramPacket) throws Exception {

    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        try {
            String resp = "";
            DatagramPacket in = (DatagramPacket) msg;
            // Copies every readable byte; readBytes advances the reader index, leaving the buffer
            // drained.
            int len = in.content().readableBytes();
            byte[] tar = new byte[len];
            in.content().readBytes(tar);
            resp = SecurityUtil.getDecryptByte(tar);
            LogUtils.d("AIS-SDP", "UdpAuthV2Handler---:" + resp);
            // Any exception from decryption, parsing or a missing field falls to the catch block,
            // which reports a parse error.
            CommonResultV2 commonResultV2 = JSONObject.parseObject(resp, CommonResultV2.class);
            JSONObject jsonObject = JSONObject.parseObject(commonResultV2.getContent());
            String data = jsonObject.getString("data");
            String head = jsonObject.getString("header");
            String proxyStatusCode = jsonObject.getString("httpstatuscode");
            // The proxy fields are stored before the result code is checked, so they are
            // overwritten on failed results as well.
            ExecutionMethod.getInstance().setProxyHeader(head);
            ExecutionMethod.getInstance().setProxyData(data);
            ExecutionMethod.getInstance().setProxyStatusCode(proxyStatusCode);
            // Only the string "100" counts as success.
            if (!commonResultV2.getResult().equals("100")) {
                String message = commonResultV2.getComment();
                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, message));
            } else {
                ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                ExecutionMethod.getInstance().exMethod(ProtocolConstants.CONTROLLER_CONNECT, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the stored data is cleared and AUTH_ERR_CODE is posted.
            ExecutionMethod.getInstance().setData("");
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, "返回报文解析异常"));

        } finally {
            System.out.println("-------------------------------------------");
            // Manual release is required because overriding channelRead skips
            // SimpleChannelInboundHandler's own release; closing here ends the exchange after one
            // reply, success or not.
            ReferenceCountUtil.release(msg);
            ctx.close();
        }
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
        // The counter is shared across handlers: timeouts at counts 0 and 1 interrupt the thread
        // and increment it, and the next one, at count 2, posts AUTH_TIME_OUT_CODE and resets it
        // to 0.
        if (cause instanceof ReadTimeoutException) {
            LogUtils.e("AIS-SDP", "UdpProxyHandler ReadTimeoutException-----");
            if (ExecutionMethod.getInstance().resetConnectNUm > 1) {
                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_TIME_OUT_CODE, "服务器连接超时"));
                ExecutionMethod.getInstance().resetConnectNUm = 0;
            } else {
                if (thread != null) {
                    thread.interrupt();
                }
                ExecutionMethod.getInstance().resetConnectNUm++;
            }


        } else if (cause instanceof PortUnreachableException) {
            // An unreachable port is only logged; no message is posted.
            LogUtils.e("AIS-SDP", "PortUnreachableException");

        } else {
            // All other exceptions post LOGIN_AUTH_TIME_OUT_CODE.
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.LOGIN_AUTH_TIME_OUT_CODE, "服务器连接超时"));

        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state().equals(IdleState.READER_IDLE)) {
                LogUtils.d("AIS-SDP", "读超时，重发次数：" + resetNum);
                if (ctx != null) {
                    // With resetNum starting at 0, the fifth reader-idle event is the first to
                    // close the channel.
                    if (resetNum > 3) {
                        ctx.channel().close();
                    }
                    resetNum++;
                    // A new buffer is built each time because writeAndFlush releases the buffer it
                    // sends.
                    ByteBuf byteBuf = Unpooled.buffer();
                    byteBuf.writeBytes(bytes);
                    ctx.channel().writeAndFlush(byteBuf);
                }
            } else if (event.state().equals(IdleState.WRITER_IDLE)) {

            } else if (event.state().equals(IdleState.ALL_IDLE)) {


            }
        }
    }
}
