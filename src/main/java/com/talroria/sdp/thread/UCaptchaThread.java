/*
 * Sends one pre-built captcha request datagram to host:port on its own thread and hands the reply
 * to UCaptchaHandler, configured with the request type and login flag. run() builds a Netty
 * datagram bootstrap on a fresh event loop group, connects, writes the bytes and waits up to 10
 * seconds for the channel to close before shutting the group down. Errors are only logged, so
 * callers get no failure signal from this class.
 */
package com.talroria.sdp.thread;

import com.talroria.sdp.handler.UCaptchaHandler;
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

public class UCaptchaThread extends Thread {

    private static final String TAG = "UDP";

    /** 服务器地址 */
    private String host = "";
    /** 服务器端口 */
    private int port = 0;
    /** 请求数据 */
    private byte[] bytes = null;
    /** 线程组 */
    private EventLoopGroup eventLoopGroup = null;

    /**
     * Not used here; passed straight to UCaptchaHandler so it can interpret the reply.
     */
    private String type = "";

    private boolean loginFlag = true;

    public UCaptchaThread(String host, int port, byte[] bytes, String type, boolean loginFlag) {
        this.host = host;
        this.port = port;
        this.bytes = bytes;
        this.type = type;
        this.loginFlag = loginFlag;
    }

    @Override
    public void run() {
        try {
            eventLoopGroup = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            // Set before group() and channel(); Bootstrap keeps options in a map, so the order of
            // these builder calls does not matter.
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 2000);
            bootstrap.group(eventLoopGroup).channel(NioDatagramChannel.class).option(ChannelOption.SO_BROADCAST, true)
                    .handler(new ChannelInitializer<NioDatagramChannel>() {

                                 @Override
                                 protected void initChannel(NioDatagramChannel ch) throws Exception {
                                     // A read timeout closes the channel after 10 seconds without
                                     // a reply, so the closeFuture wait below ends no later than
                                     // that.
                                     ch.pipeline().addLast(new ReadTimeoutHandler(10000, TimeUnit.MILLISECONDS));
                                     ch.pipeline().addLast(new WriteTimeoutHandler(10000, TimeUnit.MILLISECONDS));
                                     ch.pipeline().addLast(new UCaptchaHandler(type,loginFlag));
                                 }
                             }
                    );

            // sync() rethrows a failed connect, which then falls into the generic catch and is
            // only logged.
            ChannelFuture future = bootstrap.connect(host, port).sync();
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);
            future.channel().writeAndFlush(byteBuf);
            // Returns after 10000 ms even if the channel is still open; the finally block then
            // closes it by shutting down the group.
            future.channel().closeFuture().await(10000);
        } catch (InterruptedException e) {
            LogUtils.d(TAG, "UDPServerThread Interrupted: " + e.getMessage());
        } catch (Exception e) {
            LogUtils.d(TAG, "UDPServerThread Interrupted: " + e.getMessage());
        } finally {
            eventLoopGroup.shutdownGracefully();
        }
    }
}
