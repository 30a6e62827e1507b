/*
 * Sends one pre-built request datagram to the given host on the fixed port 55840 and leaves the
 * reply to UdpBJDXGZZSHandler. run() creates a Netty event loop group, connects a datagram
 * channel, writes the bytes and waits up to 10 seconds for the channel to close. Interruption and
 * other exceptions are reported to the app as AUTH_ERR_CODE messages through
 * CommonUtils.appHandler, and the finally block shuts the group down.
 */
package com.talroria.sdp.thread;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.handler.UdpBJDXGZZSHandler;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.concurrent.TimeUnit;

public class UdpBJDXGZZSThread extends Thread {

    private static final String TAG = "BJDXGZZS";
    /** 服务器地址 */
    private String host = "";
    /** 请求数据 */
    private byte[] bytes = null;
    /** 线程组 */
    private EventLoopGroup eventLoopGroup = null;

    /**
     * Takes no port, because run() always connects to 55840.
     */
    public UdpBJDXGZZSThread(String host, byte[] bytes) {
        this.host = host;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        try {
            eventLoopGroup = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            // Options are stored by key, so setting one before group() and channel() has the same
            // effect as setting it later in the chain.
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
            bootstrap.group(eventLoopGroup).channel(NioDatagramChannel.class).option(ChannelOption.SO_BROADCAST, true)
                    .handler(new ChannelInitializer<NioDatagramChannel>() {

                                 @Override
                                 protected void initChannel(NioDatagramChannel ch) throws Exception {
                                     // A read timeout closes the channel after 10 seconds with no
                                     // reply, which releases the closeFuture wait.
                                     ch.pipeline().addLast(new ReadTimeoutHandler(10000, TimeUnit.MILLISECONDS));
                                     ch.pipeline().addLast(new WriteTimeoutHandler(10000, TimeUnit.MILLISECONDS));
                                     ch.pipeline().addLast(new UdpBJDXGZZSHandler());
                                 }
                             }
                    );
            // sync() blocks until the channel is bound and connected and rethrows a failure, which
            // the catch blocks turn into an app message.
            ChannelFuture future = bootstrap.connect(host, 55840).sync();

            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);
            future.channel().writeAndFlush(byteBuf);
            // Returns when the channel closes or after 10000 ms, whichever comes first; the
            // shutdown in finally then closes the channel.
            future.channel().closeFuture().await(10000);
        } catch (InterruptedException e) {
            LogUtils.d(TAG, "UDPServerThread Interrupted: " + e.getMessage());
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE,"异常中断"));
        } catch (Exception e) {
            LogUtils.d(TAG, "UDPServerThread Interrupted: " + e.getMessage());
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE,"网络异常"));
        } finally {
            eventLoopGroup.shutdownGracefully();
        }
    }
}
