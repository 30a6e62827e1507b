/*
 * Drives the main gateway connection. When the channel becomes active it sends a first request and
 * reports the user online. It then dispatches each incoming frame by the protocol byte at index 1:
 * data frames go to the VPN output, close frames shut the matching local connection in
 * SDPConstants.serverCtxMap, push frames are parsed, and any other protocol goes to the listener
 * that sendMsg registered for it. Frames carry a two-byte body length at indexes 2 and 3, with the
 * body from index 4. An exception or removal of the handler closes the controller connection and
 * the VPN, and writer idleness triggers a heartbeat.
 */
package com.talroria.sdp.handler;

import android.content.Context;

import com.talroria.sdp.api.GateWayApi;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.service.SDPService;
import com.talroria.sdp.thread.ControllerServer;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.InterfaceMethod;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.UdpClientUtils;
import com.talroria.sdp.vo.CommonResult;
import com.talroria.sdp.vo.UserInfo;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

@ChannelHandler.Sharable
public class GatewayHandler extends ChannelInboundHandlerAdapter {
    private final String TAG = "AIS-SDP";

    /**
     * Set in channelActive; sendMsg reports a fault and returns false until this holds an active
     * context.
     */
    public ChannelHandlerContext ctx;
    public SDPListener sdpListener;
    public Context context;

    public GatewayHandler(SDPListener sdpListener) {

        this.sdpListener = sdpListener;


    }

    /**
     * Keyed by the protocol number as a decimal string. A later sendMsg with the same protocol
     * replaces the earlier listener, and this class never removes entries, so a listener is called
     * for every later frame of that protocol.
     */
    public volatile Map<String, SDPListener> listeners = new HashMap<String, SDPListener>();


    //通道被移除时是否关闭连接和VPN
    public boolean isExceptionLogout = true;

    //开始发送spa
    //channelActive,当连接建立并绑定到EventLoop之后被调用
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {

        // Stored before the first send so that sendMsg below finds an active context.
        this.ctx = ctx;
        // Sent with protocol 0 and no listener, so no reply handler is registered for this
        // request.
        byte[] spaReq = UdpClientUtils.getData("SPA", new byte[]{});
        sendMsg(spaReq, 0, null);
        LogUtils.d(TAG, "发送上线请求。。");

        UserInfo userInfo = CommonUtils.getUserInfo();
        GateWayApi.online(userInfo, sdpListener);
    }


    /**
     * Returns false and reports onFault when no channel is active (none yet, or it has closed). The
     * listener is stored before the write, so a fast reply already finds it.
     */
    public boolean sendMsg(byte[] req, int protocol, SDPListener listener) {
        if (ctx == null || !ctx.channel().isActive()) {
            if (listener != null) {
                listener.onFault("连接已断开", null);
            }
            return false;
        }
        if (listener != null) {
            listeners.put(String.valueOf(protocol), listener);
        }
        // The buffer is sized exactly to the request and filled with a copy of its bytes.
        ByteBuf m = Unpooled.buffer(req.length);
        m.writeBytes(req);
        //刷新到Socket Buffer中
        ctx.writeAndFlush(m);

        return true;
    }


    //handler类中所有回调函数，均已经在eventLoop中的线程来完成调用。
    //收到网关消息时调用
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws UnsupportedEncodingException {
        // Every path, including the early returns, reaches the finally block that releases msg, so
        // dropping a frame does not leak its buffer.
        try {

            ByteBuf buf = (ByteBuf) msg;
            // All readable bytes are copied out, so each received buffer is treated as exactly one
            // frame.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);

            // Index 1 holds the protocol number, so buffers shorter than two bytes are dropped
            // silently.
            if (bytes.length < 2) {
                return;
            }

            //协议号
            byte resProtocol = bytes[1];
            // A zero high byte gives the protocol as 0..255; for example, byte 0x90 (-112) becomes
            // 144. This matches the int protocol passed to sendMsg, while resProtocol keeps the
            // signed byte for comparison with the constants.
            int protocol = byteToInt((byte) 0, bytes[1]);

            if (resProtocol == ProtocolConstants.IP_DATAFLOW) {
                //数据长度
                int length = bodyLength(bytes);
                // bodyLength returns -1 when the header is short or the declared length runs past
                // the buffer, and such frames are dropped.
                if (length < 0) {
                    return;
                }
                byte[] bodyByte = new byte[length];
                // The body starts after the 4-byte header; any bytes past the declared length are
                // ignored.
                System.arraycopy(bytes, 4, bodyByte, 0, bodyByte.length);

                try {
                    // On an IOException the stack trace is only printed, so this frame is lost but
                    // the gateway connection stays open.
                    SDPService.vpnOutput.write(bodyByte);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (resProtocol == ProtocolConstants.CLOSE_FLOW) {
                //数据长度
                int length = bodyLength(bytes);
                if (length < 0) {
                    return;
                }
                byte[] bodyByte = new byte[length];
                System.arraycopy(bytes, 4, bodyByte, 0, bodyByte.length);

                // Decoded with the platform default charset before JSON parsing.
                String str = new String(bodyByte);
                CommonResult commonResult = JSONObject.parseObject(str, CommonResult.class);
                //关闭对应端口的本地连接
                if (commonResult.getCommand().equals("closeflow")) {
                    JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                    int sport = jsonObject.getInteger("sport");
                    // Keys are the local port as a decimal string, the same form the other
                    // handlers use for serverCtxMap.
                    ChannelHandlerContext serverctx = (ChannelHandlerContext) SDPConstants.serverCtxMap.get(String.valueOf(sport));
                    if (serverctx != null) {
                        // Only the local side is closed; the gateway connection stays up.
                        serverctx.channel().close();
                    }
                }
            } else if (resProtocol == ProtocolConstants.PUSH_MESSAGE) {
                int length = bodyLength(bytes);
                if (length < 0) {
                    return;
                }
                byte[] bodyByte = new byte[length];
                System.arraycopy(bytes, 4, bodyByte, 0, bodyByte.length);

                String str = new String(bodyByte);
                CommonResult commonResult = JSONObject.parseObject(str, CommonResult.class);
                if (commonResult.getCommand().equals("offline")) {
                    JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                    String message = jsonObject.getString("message");
                }

            } else {
                // The listener receives the whole frame, header included. With no listener
                // registered for the protocol, the frame is dropped.
                SDPListener listener = listeners.get(String.valueOf(protocol));
                if (listener != null) {
                    listener.callback(bytes);
                }
            }

        } finally {
            //释放ByteBuf引用
            ReferenceCountUtil.release(msg);

        }

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LogUtils.d(TAG, "exceptionCaught----------gateway" + ctx);
        cause.printStackTrace();
        // A gateway failure also closes the controller connection, then this channel, then the
        // VPN.
        ControllerServer.controllerHandler.ctx.close();
        ctx.close();

        SDPService.closeVpn();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        LogUtils.d(TAG, "handlerRemoved------gateway----通道被关闭" + ctx);


        // isExceptionLogout defaults to true; setting it to false before removal keeps the
        // controller connection and the VPN open.
        if (isExceptionLogout) {
            if (ctx != null || ctx.channel().isActive()) {
                ctx.close();
            }

            if (ControllerServer.controllerHandler.ctx != null) {
                ControllerServer.controllerHandler.ctx.close();
            }
            SDPService.closeVpn();
        }

    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);
        // super forwards the event along the pipeline before it is handled here.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state().equals(IdleState.READER_IDLE)) {// 读空闲，不处理
            } else if (event.state().equals(IdleState.WRITER_IDLE)) {// 写空闲
                // Only writer idleness sends a heartbeat; reader and all-idle events are ignored.
                LogUtils.d(TAG, "---GATEWAY---长期未向服务器发送数据 发送心跳------");
                byte[] keepReq = InterfaceMethod.getKeepaLiveRequest(ProtocolConstants.LINK_LIVE_GATEWAY);
                // Written directly rather than through sendMsg, so no listener is registered for
                // the heartbeat.
                ByteBuf m = Unpooled.buffer(keepReq.length);
                m.writeBytes(keepReq);

                ctx.writeAndFlush(m);


            } else if (event.state().equals(IdleState.ALL_IDLE)) {// 读写空闲，不处理
            }
        }
    }


    // 读取帧中的数据长度，长度超出帧范围时返回-1
    private static int bodyLength(byte[] bytes) {
        // Example: bytes 0x01 0x2C at indexes 2 and 3 give 300, which is accepted only if at least
        // 304 bytes arrived.
        if (bytes.length < 4) {
            return -1;
        }
        int length = byteToInt(bytes[2], bytes[3]);
        // A high byte of 0x80 or more makes the length negative, so lengths above 32767 are
        // rejected as well.
        if (length < 0 || length > bytes.length - 4) {
            return -1;
        }
        return length;
    }

    // 将两个字节（高位在前）组合为int，高位字节按有符号处理
    public static int byteToInt(byte data1, byte data2) {
        // data1 keeps its sign: (0x00,0xFF) gives 255 and (0x01,0x00) gives 256, but (0xFF,0xFF)
        // gives -1 because the sign-extended high byte fills the upper bits.
        int result = 0;
        result = data1;
        result = (result << 8) | (0xff & data2);
        return result;
    }


}
