/*
 * Handles one gateway connection opened for a single local connection, identified by sport. On
 * activation it registers its context in SDPConstants.gwShortMap under that port and requests a
 * read. A successful online reply sends the stored open-flow request, and a successful open-flow
 * reply resumes reading on the local connection. After that, data frames carry a two-byte port and
 * a payload that is written to the matching local connection in serverCtxMap, while a close frame
 * closes both the gateway and local connections for the named port. Reads are requested explicitly
 * with read() after each step.
 */
package com.talroria.sdp.handler;

import android.content.Context;

import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.constants.ResultConstants;
import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.gatewaylistener.GwShortOnlineListener;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.vo.CommonResult;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 长连接处理器 处理短链接
 */
@ChannelHandler.Sharable
public class GatewayShortHandler extends ChannelInboundHandlerAdapter {
    private final String TAG = "AIS-SDP";

    /**
     * sendMsg writes through this context, so it can only be used after channelActive has set it.
     */
    public ChannelHandlerContext ctx;
    /**
     * Sent once the gateway reports a successful online.
     */
    private byte[] openFlowReq;
    /**
     * The local port this connection serves, used as the gwShortMap key in decimal string form.
     */
    private int sport;

    public Context context;
    public GwShortOnlineListener gwShortOnlineListener;

    public GatewayShortHandler(GwShortOnlineListener gwShortOnlineListener, byte[] openFlowReq, int sport) {
        this.gwShortOnlineListener = gwShortOnlineListener;
        this.openFlowReq = openFlowReq;
        this.sport = sport;
    }

    public volatile Map<String, SDPListener> listeners = new HashMap<String, SDPListener>();


    //channelActive,当连接建立并绑定到EventLoop之后被调用
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;

        //将ctx注册到map中
        SDPConstants.gwShortMap.put(String.valueOf(sport), ctx);
        // Requests the first frame from the gateway.
        ctx.read();

    }

    /**
     * Writes the bytes as given through the stored context and returns true without checking the
     * channel's state.
     */
    public boolean sendMsg(byte[] req, int protocol, SDPListener listener) {

        ByteBuf m = Unpooled.buffer(req.length);
        m.writeBytes(req);
        //异步刷新到Socket Buffer中
        //Socket Buffer--->TCP
        ctx.writeAndFlush(m);

        return true;
    }


    //handler类中所有回调函数，均已经在eventLoop中的线程来完成调用。
    //收到网关消息时调用
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws UnsupportedEncodingException {
        try {

            ByteBuf buf = (ByteBuf) msg;
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);

            // A frame needs the protocol byte and two length bytes. Shorter frames, or frames
            // whose length overruns the buffer, are dropped, and the finally block still releases
            // msg.
            if (bytes.length < 4) {
                return;
            }
            byte resProtocol = bytes[1];
            // A high length byte of 0x80 or more gives a negative length, which the check below
            // rejects.
            int length = byteToInt(bytes[2], bytes[3]);
            if (length < 0 || length > bytes.length - 4) {
                return;
            }


            //代理数据
            if (resProtocol == ProtocolConstants.TCP_DATA_FLOW) {
                // Data bodies start with a two-byte port, so a body shorter than that has nothing
                // to route.
                if (length < 2) {
                    return;
                }

                // Unsigned big-endian port, for example 0x1F 0x90 gives 8080. This local variable
                // shadows the sport field.
                int sport = ((bytes[4] & 0xff) << 8) | (bytes[5] & 0xff);
                byte[] bodyByte = new byte[length - 2];
                // The payload is length - 2 bytes starting at index 6, so a 10-byte body yields 8
                // payload bytes.
                System.arraycopy(bytes, 6, bodyByte, 0, length - 2);
                ChannelHandlerContext serverctx = (ChannelHandlerContext) SDPConstants.serverCtxMap.get(String.valueOf(sport));
                // With no matching local connection the payload is dropped and no further read is
                // requested on either side.
                if (serverctx != null) {
                    ByteBuf m = Unpooled.buffer(bodyByte.length);
                    m.writeBytes(bodyByte);
                    serverctx.writeAndFlush(m);
                    //恢复读取
                    serverctx.read();
                    ctx.read();
                }
            } else {
                // Control frames carry a JSON body decoded with the platform default charset.
                byte[] bodyByte = new byte[length];
                System.arraycopy(bytes, 4, bodyByte, 0, bodyByte.length);

                String str = new String(bodyByte);
                CommonResult commonResult = JSONObject.parseObject(str, CommonResult.class);


                switch (resProtocol) {
                    //上线响应
                    case ProtocolConstants.AUTH_ONLINE:
                        // result is checked first, so a null result fails the test before
                        // getCommand is called.
                        if (ResultConstants.SUCCESS.equals(commonResult.getResult()) && commonResult.getCommand().equals("online")) {
                            // Looked up by the handler's own sport field, which channelActive
                            // registered.
                            ChannelHandlerContext gwctx = (ChannelHandlerContext) SDPConstants.gwShortMap.get(String.valueOf(sport));
                            if (gwctx != null && gwctx.channel().isActive()) {
                                // The open-flow request is sent only after a successful online
                                // reply, and a read is requested for its answer.
                                ByteBuf m = Unpooled.buffer(openFlowReq.length);
                                m.writeBytes(openFlowReq);
                                gwctx.writeAndFlush(m);
                                //恢复读取
                                gwctx.read();
                            }
                        }
                        break;
                    //长连接建立正常
                    case ProtocolConstants.OPEN_FLOW:
                        if (ResultConstants.SUCCESS.equals(commonResult.getResult()) && commonResult.getCommand().equals("openflow")) {
                            JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                            // This sport comes from the reply content and shadows the field, so
                            // the local connection resumed is the one the gateway names.
                            int sport = jsonObject.getInteger("sport");
                            ChannelHandlerContext serverctx = (ChannelHandlerContext) SDPConstants.serverCtxMap.get(String.valueOf(sport));
                            //开启客户手机单一短链接
                            if (serverctx != null) {
                                // Reading on the local connection resumes only once the gateway
                                // confirms the flow.
                                serverctx.read();
                            }
                        }

                        break;
                    //长期链接断开
                    case ProtocolConstants.CLOSE_FLOW:
                        // Closes both sides for the port named in the content, which may differ
                        // from this handler's own sport.
                        if (commonResult.getCommand().equals("closeflow")) {
                            JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                            int sport = jsonObject.getInteger("sport");
                            ChannelHandlerContext gwctx = (ChannelHandlerContext) SDPConstants.gwShortMap.get(String.valueOf(sport));
                            if (gwctx != null) {
                                gwctx.channel().close();
                            }

                            ChannelHandlerContext serverctx = (ChannelHandlerContext) SDPConstants.serverCtxMap.get(String.valueOf(sport));
                            if (serverctx != null) {
                                serverctx.channel().close();
                            }
                        }
                        break;


                }
            }
        } finally {
            //释放ByteBuf引用
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LogUtils.d(TAG, "短连接-------channelInactive----" + ctx.channel());
        // Only a flush is issued; the gwShortMap entry under sport is not removed here.
        ctx.flush();
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LogUtils.d(TAG, "短连接---异常--：" + ctx);
        cause.printStackTrace();
        // Only this gateway channel is closed; the local connection for sport is left to the other
        // paths.
        ctx.close();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        LogUtils.d(TAG, "短连接---通道被移除---：" + ctx);
        ctx.close();
    }


    // 将两个字节（高位在前）组合为int，高位字节按有符号处理
    public static int byteToInt(byte data1, byte data2) {
        // Uses the same signed combination as GatewayHandler.byteToInt: (0x00,0x0A) gives 10 and
        // (0x80,0x00) gives -32768.
        int result = 0;
        result = data1;
        result = (result << 8) | (0xff & data2);
        return result;
    }


}
