/*
 * Handles the reply to a proxied API call sent over UDP and drives resending when no reply
 * arrives. channelRead decrypts the datagram, parses it into CommonResultV2, stores data, header
 * and HTTP status code in the ExecutionMethod singleton and then posts a PROXYAPI message. A
 * non-"110" result posts AUTH_ERR_CODE instead. Reader-idle events resend the original request
 * bytes held by this instance, while read timeouts count attempts in the singleton's shared
 * resetConnectNUm and interrupt the given thread until that limit is reached.
 */
package com.talroria.sdp.handler;

import android.os.Message;

import com.talroria.sdp.constants.Constants;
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
 * <p>function:代理访问接口管道数据处理
 */
public class UdpProxyHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    /**
     * The encrypted request as first sent, kept so reader-idle events can resend it unchanged.
     */
    private byte[] bytes;
    /**
     * Counts resends made by this handler instance; unlike resetConnectNUm it is not shared.
     */
    private int resetNum = 0;
    /**
     * May be null; it is interrupted only on a read timeout below the retry limit.
     */
    private Thread thread;

    public UdpProxyHandler(byte[] bytes, Thread thread) {
        this.bytes = bytes;
        this.thread = thread;

    }

    /**
     * 客户端收数据
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            String resp = "";
            DatagramPacket in = (DatagramPacket) msg;
            int len = in.content().readableBytes(); //获取长度
            byte[] tar = new byte[len];  //字节数组存储
            in.content().readBytes(tar);//ByteBuf转字节数组byte
            resp = SecurityUtil.getDecryptByte(tar); //根据 字节数组--》String（格式）
            LogUtils.d("AIS-SDP", "UdpAuthV2Handler---:" + resp);

            CommonResultV2 commonResultV2 = JSONObject.parseObject(resp, CommonResultV2.class);
            // A null result throws here and takes the catch path.
            if (!commonResultV2.getResult().equals("110")) {
                String message = commonResultV2.getComment();
                // Even on failure the content's data field is stored as proxy data, while header
                // and status code keep their earlier values.
                JSONObject jsonObject = JSONObject.parseObject(commonResultV2.getContent());
                String data = jsonObject.getString("data");
                ExecutionMethod.getInstance().setProxyData(data);
                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, message));
            } else {
                LogUtils.d("AIS-SDP", "commonResultV2--param;" + commonResultV2.getResult());
                LogUtils.d("AIS-SDP", "commonResultV2--param;" + commonResultV2.getContent());
                JSONObject object = JSONObject.parseObject(commonResultV2.getContent());
                // Stored before the message is sent, so code reacting to PROXYAPI can already read
                // data, header and status code from ExecutionMethod.
                ExecutionMethod.getInstance().setProxyData(object.get("data"));
                ExecutionMethod.getInstance().setProxyHeader(object.getString("header"));
                ExecutionMethod.getInstance().setProxyStatusCode(object.getString("httpstatuscode"));
                LogUtils.d("AIS-SDP", "proxyapi--interface--data:" + object.get("data"));
                Message message = new Message();
                message.what = Constants.MethodCode.PROXYAPI;
                message.obj = object.get("data");
                CommonUtils.appHandler.sendMessage(message);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Resets the singleton's data to an empty string before the parse error is posted.
            ExecutionMethod.getInstance().setData("");
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, "返回报文解析异常"));
        } finally {
            System.out.println("-------------------------------------------");
            // Manual release, because overriding channelRead bypasses
            // SimpleChannelInboundHandler's automatic release.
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
        if (cause instanceof ReadTimeoutException) {
            LogUtils.e("AIS-SDP", "UdpProxyHandler ReadTimeoutException-----");
            // The counter is shared through the singleton. Starting from 0, the first two timeouts
            // interrupt the thread and raise it to 1 and then 2; the third sees 2 > 1, posts the
            // timeout message and resets it to 0.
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
            LogUtils.e("AIS-SDP", "PortUnreachableException");
        } else {
            // Any other error posts LOGIN_AUTH_TIME_OUT_CODE rather than AUTH_TIME_OUT_CODE; an
            // unreachable port, above, is only logged.
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.LOGIN_AUTH_TIME_OUT_CODE, "服务器连接超时"));
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);
        // These events arrive only if an IdleStateHandler sits earlier in the pipeline;
        // writer-idle and all-idle states are ignored.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state().equals(IdleState.READER_IDLE)) {
                LogUtils.d("AIS-SDP", "读超时，重发次数：" + resetNum);
                if (ctx != null) {
                    // resetNum is checked before it grows, so idle events one to four see 0 to 3,
                    // and the channel is closed from the fifth event on, when resetNum is 4.
                    if (resetNum > 3) {
                        ctx.channel().close();
                    }
                    resetNum++;
                    // A fresh buffer each time, because writeAndFlush releases the buffer once
                    // written, while bytes stays intact for the next resend.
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
