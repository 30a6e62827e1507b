/*
 * Builds and sends a version-2 verification request over UDP on its own thread, using VerifyV2Req
 * for the fields and UdpAuthV2Handler for the reply. run() connects a Netty datagram channel to
 * host:port and, when CommonUtils.checkDomain judges the host a domain, stores the address it
 * resolved to in ExecutionMethod. It then encodes the request with InterfaceV2Method.verifyV2,
 * including that resolved address, wraps it with UdpClientUtils.getData and sends it. It waits up
 * to 15 seconds for the channel to close, reports network errors to the app as AUTH_TIME_OUT_CODE
 * and shuts the group down.
 */
package com.talroria.sdp.thread;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.handler.UdpAuthV2Handler;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.InterfaceV2Method;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.UdpClientUtils;
import com.talroria.sdp.vo.VerifyV2Req;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

public class UdpAuthV2Thread extends Thread {
    private static final String TAG = "UDP";
    /** 服务器地址 */
    private String host = "";
    /** 服务器端口 */
    private int port = 0;
    /** 请求数据 */
    private byte[] bytes = null;
    /** 线程组 */
    private EventLoopGroup eventLoopGroup = null;
    /** 启动管理 */
    private Bootstrap bootstrap = null;
    /** 通道 */
    private static Channel channel;
    private VerifyV2Req verifyV2Req;
    /**
     * Holds this object so the anonymous initializer can hand the running thread to
     * UdpAuthV2Handler.
     */
    private Thread thread;

    public UdpAuthV2Thread(String host, int port, VerifyV2Req verifyV2Req) {
        this.host = host;
        this.port = port;
        this.verifyV2Req = verifyV2Req;
        this.thread = this;
    }

    @Override
    public void run() {
        LogUtils.d("AIS-SDP", "UdpAuthV2Thread---run");
        try {
            eventLoopGroup = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(eventLoopGroup).channel(NioDatagramChannel.class).option(ChannelOption.SO_BROADCAST, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000).handler(new ChannelInitializer<NioDatagramChannel>() {

                @Override
                protected void initChannel(NioDatagramChannel ch) throws Exception {
                    // Five-second read and write timeouts close the channel sooner than the
                    // 15-second closeFuture wait below.
                    ch.pipeline().addLast(new ReadTimeoutHandler(5000, TimeUnit.MILLISECONDS));
                    ch.pipeline().addLast(new WriteTimeoutHandler(5000, TimeUnit.MILLISECONDS));
                    ch.pipeline().addLast(new UdpAuthV2Handler(bytes, thread));
                }
            });

            // sync() blocks until the datagram channel is connected; a resolution or connect
            // failure is thrown into the catch blocks instead of reaching the listener.
            ChannelFuture future = bootstrap.connect(host, port).sync();

            //监听服务器是否异常，如连接异常，发送消息提示

            future.addListener(new ChannelFutureListener() {
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        LogUtils.d("AIS-SDP", "认证通道创建成功");
                    } else {
                        // 失败
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.CONNECT_SERVER_ERROR,"无法连接到服务器"));
                        eventLoopGroup.shutdownGracefully();
                    }
                }
            });

            LogUtils.d("AIS-SDP", "认证通道创建地址：" + future.channel());
            // Resetting the parsed domain and the access address before the check keeps a value
            // from an earlier login from carrying into this request.
            ExecutionMethod.getInstance().setLoginDomainParse("");
            ExecutionMethod.getInstance().accessAddr = host;
            if (CommonUtils.checkDomain(host)) {
                // 获取域名解析地址
                SocketAddress socketAddress = future.channel().remoteAddress();
                InetSocketAddress inetAddr = (InetSocketAddress) socketAddress;
                LogUtils.d("AIS-SDP", "auth--解析地址---:" + inetAddr.getAddress().getHostAddress());
                ExecutionMethod.getInstance().setLoginDomainParse(inetAddr.getAddress().getHostAddress());
                // accessAddr ends up as the resolved IP for a domain and as host itself otherwise.
                ExecutionMethod.getInstance().accessAddr = inetAddr.getAddress().getHostAddress();
            }

            // The request is encoded only after the channel is connected, because the last
            // argument is the address resolved above.
            byte[] getReq = InterfaceV2Method.verifyV2(verifyV2Req.getUserName(), verifyV2Req.getUserPwd(),  verifyV2Req.getMode(),
                    verifyV2Req.getJsonStr(), verifyV2Req.getCaptcha(), verifyV2Req.getServerHost(),verifyV2Req.getCode(), verifyV2Req.getFunction(),
                    ExecutionMethod.getInstance().getLoginDomainParse());
            // The encoded request passes through UdpClientUtils.getData before sending, and only
            // its output goes on the wire.
            byte[] data = UdpClientUtils.getData(TAG, getReq);
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(data);
            future.channel().writeAndFlush(byteBuf);

            // Waits up to 15000 ms for the handler or a timeout to close the channel.
            future.channel().closeFuture().await(15000);
        } catch (InterruptedException e) {
            LogUtils.d(TAG, "认证通道创建异常：" + e.getMessage());
            start();
        } catch (Exception e) {
            LogUtils.d(TAG, "认证通道创建异常: " + e.getMessage());
            e.printStackTrace();
            // Any exception other than interruption, including a failed connect from sync(), is
            // reported with AUTH_TIME_OUT_CODE.
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_TIME_OUT_CODE,"网络异常"));
        } finally {
            eventLoopGroup.shutdownGracefully();
        }
    }
}
