/*
 * Handles a per-port gateway connection and, once a flow opens, answers the local connection
 * directly. Activation registers the context in gwShortMap under sport and requests a read. A
 * successful online reply sends the stored open-flow request on this same channel. A successful
 * open-flow reply writes a fixed ten-byte reply to the local connection, marks the port with 3 in
 * SDPConstants.typeMap, and resumes reading there. Data frames route their payload by an embedded
 * port to serverCtxMap, close frames shut both sides, and a resource push resumes reading on this
 * channel and on the named local connection.
 */
package com.talroria.sdp.handler;

import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.constants.ResultConstants;
import com.talroria.sdp.constants.SDPConstants;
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

/**
 * 长连接处理器 处理短链接
 */
@ChannelHandler.Sharable
public class GatewaySocksShortHandler extends ChannelInboundHandlerAdapter {
    private final String TAG = "AIS-SDP";

    /**
     * sendMsg writes through this context, so it is usable only after channelActive has set it.
     */
    public ChannelHandlerContext ctx;
    /**
     * Written to this channel once the gateway reports a successful online.
     */
    private byte[] openFlowReq;
    /**
     * Key for gwShortMap and the port shown in every log line.
     */
    private int sport;

    public GatewaySocksShortHandler(byte[] openFlowReq, int sport) {
        this.openFlowReq = openFlowReq;
        this.sport = sport;
    }


    //channelActive,当连接建立并绑定到EventLoop之后被调用
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LogUtils.d(TAG, "sport:" + sport + "--短链接通道--：" + ctx);
        this.ctx = ctx;

        //将ctx注册到map中
        SDPConstants.gwShortMap.put(String.valueOf(sport), ctx);
        // Requests the first frame from the gateway.
        ctx.read();

    }

    /**
     * Writes the bytes as given and returns true without checking whether the channel is active.
     */
    public boolean sendMsg(byte[] req) {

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
        // The finally block releases msg on every path, including the early returns below.
        try {
            LogUtils.d(TAG, "sport:" + sport + "--短链接通道--channelRead--：" + ctx);
            ByteBuf buf = (ByteBuf) msg;
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);

            // A frame needs a protocol byte and a two-byte length. Shorter frames, or frames whose
            // length overruns the buffer, are dropped.
            if (bytes.length < 4) {
                return;
            }
            byte resProtocol = bytes[1];
            // Signed big-endian length: (0x00,0x05) gives 5, and a high byte of 0x80 or more gives
            // a negative value that the check rejects.
            int length = byteToInt(bytes[2], bytes[3]);
            if (length < 0 || length > bytes.length - 4) {
                return;
            }

            LogUtils.d(TAG, "sport:" + sport + "--短链接通道--resProtocol--：" + resProtocol + "---length---:" + length);
            if (resProtocol == ProtocolConstants.TCP_DATA_FLOW) {
                // The body must at least hold the two-byte port.
                if (length < 2) {
                    return;
                }

                // Unsigned port, for example 0x01 0xBB gives 443. This local variable shadows the
                // sport field, so the log lines below show the frame's port.
                int sport = ((bytes[4] & 0xff) << 8) | (bytes[5] & 0xff);
                byte[] bodyByte = new byte[length - 2];
                // The payload follows the port at index 6 and is length - 2 bytes long.
                System.arraycopy(bytes, 6, bodyByte, 0, length - 2);
                ChannelHandlerContext serverctx = (ChannelHandlerContext) SDPConstants.serverCtxMap.get(String.valueOf(sport));
                LogUtils.d(TAG, "sport:" + sport + "--短链接通道--serverctx--：" + serverctx + "----sport:" + sport + "---:" + (serverctx != null && serverctx.channel().isActive()));
                // The payload is forwarded only to an active local connection and is otherwise
                // dropped. Only the local side's read is resumed here, not this gateway channel's.
                if (serverctx != null && serverctx.channel().isActive()) {
                    ByteBuf m = Unpooled.buffer(bodyByte.length);
                    m.writeBytes(bodyByte);
                    serverctx.writeAndFlush(m);
                    LogUtils.d(TAG, "sport:" + sport + "---serverctx:" + serverctx.channel().isActive() + "---isWritable:" + serverctx.channel().isWritable());
                    //恢复读取
                    serverctx.read();
                }
            } else {
                // Control frames hold JSON decoded with the platform default charset.
                byte[] bodyByte = new byte[length];
                System.arraycopy(bytes, 4, bodyByte, 0, bodyByte.length);

                String str = new String(bodyByte);
                CommonResult commonResult = JSONObject.parseObject(str, CommonResult.class);

                LogUtils.d(TAG, "sport:" + sport + "--短链接通道--commonResult--：" + str);
                switch (resProtocol) {
                    //上线响应
                    case ProtocolConstants.AUTH_ONLINE:
                        // Replies on ctx, the channel the frame arrived on, rather than looking
                        // the port up in gwShortMap.
                        if (ResultConstants.SUCCESS.equals(commonResult.getResult()) && commonResult.getCommand().equals("online")) {
                            ByteBuf m = Unpooled.buffer(openFlowReq.length);
                            m.writeBytes(openFlowReq);
                            ctx.writeAndFlush(m);
                        }
                        break;
                    //长连接建立正常
                    case ProtocolConstants.OPEN_FLOW:
                        if (ResultConstants.SUCCESS.equals(commonResult.getResult()) && commonResult.getCommand().equals("openflow")) {
                            // The port comes from the reply content, not from the sport field.
                            JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                            int sport = jsonObject.getInteger("sport");
                            // A fixed reply, written unchanged to the local connection before its
                            // reads resume.
                            byte[] secondAckMessage = new byte[]{0x05, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                            ChannelHandlerContext serverctx = (ChannelHandlerContext) SDPConstants.serverCtxMap.get(String.valueOf(sport));
                            LogUtils.d(TAG, "sport:" + sport + "--OPEN_FLOW----socksMap----：" + serverctx + "---ctx1.channel().isActive():" + (serverctx != null && serverctx.channel().isActive()));
                            if (serverctx != null && serverctx.channel().isActive()) {
                                // The port is marked 3 in typeMap only when the local connection
                                // is still active.
                                SDPConstants.typeMap.put(String.valueOf(sport), 3);
                                ByteBuf m = Unpooled.buffer(secondAckMessage.length);
                                m.writeBytes(secondAckMessage);
                                serverctx.writeAndFlush(m);
                                //恢复读取
                                serverctx.read();

                            }
                        }
                        break;
                    //长期链接断开
                    case ProtocolConstants.CLOSE_FLOW:
                        // Closes the gateway and local connections for the port named in the
                        // content, which may belong to another handler.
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
                    case ProtocolConstants.GW_PUSH_MESSAGE:
                        // A resource push names a port; reading resumes on this gateway channel
                        // and on that port's local connection.
                        if (commonResult.getCommand().equals("resource")) {
                            JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                            int sport = jsonObject.getInteger("sport");
                            //重新开启资源响应监听
                            ctx.read();
                            ChannelHandlerContext serverctx = (ChannelHandlerContext) SDPConstants.serverCtxMap.get(String.valueOf(sport));
                            serverctx.read();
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
        LogUtils.d(TAG, "sport:" + sport + "--短连接-------channelInactive----" + ctx.channel() + "---sport:" + sport);
        // Only a flush happens; the gwShortMap entry for sport stays in place.
        ctx.flush();
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LogUtils.d(TAG, "sport:" + sport + "--短连接---异常--：" + ctx + "---sport:" + sport);
        cause.printStackTrace();
        // Only this gateway channel is closed; the local connection for sport is not touched here.
        ctx.close();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        LogUtils.d(TAG, "sport:" + sport + "--短连接---通道被移除---：" + ctx + "---sport:" + sport);
        ctx.close();
    }


    // 将两个字节（高位在前）组合为int，高位字节按有符号处理
    public static int byteToInt(byte data1, byte data2) {
        // (0x00,0xFF) gives 255, while (0xFF,0x00) gives -256 because the high byte keeps its
        // sign.
        int result = 0;
        result = data1;
        result = (result << 8) | (0xff & data2);
        return result;
    }


}
