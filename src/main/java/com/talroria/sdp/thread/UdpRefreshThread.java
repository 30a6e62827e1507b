/*
 * Sends one refresh-key request to the gateway over UDP on its own thread and waits for the reply
 * to be handled. run builds a Netty datagram pipeline ending in UdpRefreshHandler, connects to
 * host and port, and records the resolved gateway IP in ExecutionMethod when host is a domain. It
 * then frames the request with UdpClientUtils, writes it, and blocks until the channel closes or
 * 10 seconds pass. Failures reach the app as result-code messages through CommonUtils.appHandler,
 * and every exit shuts the event loop group down.
 */
package com.talroria.sdp.thread;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.handler.UdpRefreshHandler;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.InterfaceMethod;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.UdpClientUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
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

public class UdpRefreshThread extends Thread {
    private String host = "";
    private int port = 0;
    /**
     * Created in run and shut down in its finally block, so one instance of the thread serves a
     * single request.
     */
    private EventLoopGroup eventLoopGroup = null;
    private static final String TAG = "UDP";


    public UdpRefreshThread(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void run() {
        LogUtils.d(TAG, "refreshAuth---gateway---2");
        try {

            eventLoopGroup = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                .group(eventLoopGroup)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, true)
                .handler(new ChannelInitializer<NioDatagramChannel>() {
                    @Override
                    protected void initChannel(NioDatagramChannel ch) throws Exception {
                        // Both timeout handlers sit before UdpRefreshHandler; whichever fires
                        // after 10 seconds closes the channel, which ends the wait on closeFuture
                        // below.
                        ch.pipeline().addLast(new ReadTimeoutHandler(10000, TimeUnit.MILLISECONDS));
                        ch.pipeline().addLast(new WriteTimeoutHandler(10000,TimeUnit.MILLISECONDS));
                        ch.pipeline().addLast(new UdpRefreshHandler());
                    }
                });
            // For a datagram channel, connect only resolves the host and fixes the peer address;
            // sync blocks until that finishes and rethrows a failure, which the catch blocks below
            // handle.
            ChannelFuture future = bootstrap.connect(host, port).sync();
            future.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        System.out.println("connent server success");
                    } else {
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.CONNECT_SERVER_ERROR, "无法连接到服务器"));
                        eventLoopGroup.shutdownGracefully();
                    }
                }
            });

            // Cleared first so that a value from an earlier refresh does not remain when
            // checkDomain does not accept host.
            ExecutionMethod.getInstance().setRefreshkeyDomainParse("");
            if (CommonUtils.checkDomain(host)) {
                // After connect, the remote address holds the resolved IP, so this is the address
                // the domain resolved to.
                SocketAddress socketAddress = future.channel().remoteAddress();
                InetSocketAddress inetAddr = (InetSocketAddress) socketAddress;
                LogUtils.d("AIS-SDP", "auth--解析地址---:" + inetAddr.getAddress().getHostAddress());
                ExecutionMethod.getInstance().setRefreshkeyDomainParse(inetAddr.getAddress().getHostAddress());
            }
            byte[] getReq = InterfaceMethod.getRefreshkey(host);
            byte[] data = UdpClientUtils.getData(TAG, getReq);

            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(data);
            // Netty releases byteBuf once the write completes, so it is not reused here.
            future.channel().writeAndFlush(byteBuf);

            // The result of await is ignored: after 10 seconds the thread moves on to the finally
            // block whether or not a reply closed the channel.
            future.channel().closeFuture().await(10000);

        } catch (InterruptedException e) {
            LogUtils.d(TAG, "UDPServerThread Interrupted: " + e.getMessage());
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.DISCONNECT_SERVER_ERROR, "异常中断"));
            return;
        } catch (Exception e) {
            LogUtils.d(TAG, "UDPServerThread Interrupted: " + e.getMessage());
            // While ExecutionMethod's LOGIN_OUT flag is set, the failure is only logged and the
            // app gets no message.
            if (!ExecutionMethod.getInstance().LOGIN_OUT) {
                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.DISCONNECT_SERVER_ERROR, "网络异常"));
            }
            return;
        } finally {
            // Runs on every exit, including the early returns from the catch blocks.
            eventLoopGroup.shutdownGracefully();
        }
    }
}
