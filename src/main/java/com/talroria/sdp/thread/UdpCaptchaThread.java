/*
 * Sends one pre-built captcha request datagram to host:port on its own thread and gives the
 * outcome to a caller-supplied UdpCaptchaListener. run() builds a Netty datagram bootstrap whose
 * pipeline ends in UdpCaptchaHandler holding that listener, connects, writes the bytes and waits
 * up to 10 seconds for the channel to close. Interruption and other exceptions reach the listener
 * through onFault with a text and the exception, and the finally block shuts down the event loop
 * group.
 */
package com.talroria.sdp.thread;

import com.talroria.sdp.handler.UdpCaptchaHandler;
import com.talroria.sdp.listener.UdpCaptchaListener;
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

public class UdpCaptchaThread extends Thread {

    private static final String TAG = "UDP";
    /**
     * 服务器地址
     */
    private String host = "";
    /**
     * 服务器端口
     */
    private int port = 0;
    /** 请求数据 */
    private byte[] bytes = null;
    /**
     * Used both by UdpCaptchaHandler for replies and by run() for failures, so it must not be
     * null.
     */
    private UdpCaptchaListener udpCaptchaListener;
    /** 线程组 */
    private EventLoopGroup eventLoopGroup = null;


    public UdpCaptchaThread(String host, int port, byte[] bytes, UdpCaptchaListener udpCaptchaListener) {
        this.host = host;
        this.port = port;
        this.bytes = bytes;
        this.udpCaptchaListener = udpCaptchaListener;
    }

    @Override
    public void run() {
        LogUtils.d(TAG, "UdpCaptchaThread--------------");
        try {
            eventLoopGroup = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            // Set before group() and channel(); Bootstrap stores options by key, so this position
            // has the same effect as later in the chain.
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
            bootstrap.group(eventLoopGroup).channel(NioDatagramChannel.class).option(ChannelOption.SO_BROADCAST, true)
                    .handler(new ChannelInitializer<NioDatagramChannel>() {

                                 @Override
                                 protected void initChannel(NioDatagramChannel ch) throws Exception {
                                     ch.pipeline().addLast(new ReadTimeoutHandler(10000, TimeUnit.MILLISECONDS));
                                     ch.pipeline().addLast(new WriteTimeoutHandler(10000, TimeUnit.MILLISECONDS));

                                     // Added last so it sees inbound datagrams after the timeout
                                     // handlers, which close the channel after 10 seconds of
                                     // silence.
                                     ch.pipeline().addLast(new UdpCaptchaHandler(udpCaptchaListener));
                                 }
                             }
                    );

            // sync() rethrows a failed connect, so it reaches onFault through the generic catch
            // below.
            ChannelFuture future = bootstrap.connect(host, port).sync();

            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);
            future.channel().writeAndFlush(byteBuf);
            // The wait's result is ignored, so a missing reply triggers no onFault from this line;
            // a timeout or the handler must report it.
            future.channel().closeFuture().await(10000);
        } catch (InterruptedException e) {
            LogUtils.d(TAG, "UDPServerThread Interrupted: " + e.getMessage());
            udpCaptchaListener.onFault("异常中断", e);
        } catch (Exception e) {
            LogUtils.d(TAG, "UDPServerThread Interrupted: " + e.getMessage());
            udpCaptchaListener.onFault("网络异常", e);
        } finally {
            // Runs after success or failure alike, so each run() releases its event loop threads.
            eventLoopGroup.shutdownGracefully();
        }
    }
}
