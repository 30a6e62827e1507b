/*
 * Sends one pre-built request datagram to a server over UDP on a thread of its own and leaves
 * reading the reply to UAuthHandler in the channel pipeline. run() creates a Netty event loop
 * group and a datagram bootstrap, connects to host:port, writes the request bytes, then blocks up
 * to 10 seconds for the channel to close. Failures reach the app as AUTH_ERR_CODE messages through
 * CommonUtils.appHandler, and the finally block shuts the group down.
 */
package com.talroria.sdp.thread;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.handler.UAuthHandler;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;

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

import java.util.concurrent.TimeUnit;

public class UAuthThread extends Thread {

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
    /** 线程组 */
    private EventLoopGroup eventLoopGroup = null;
    /** 通道 */
    private static Channel channel;

    public UAuthThread(String host, int port, byte[] bytes) {
        this.host = host;
        this.port = port;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        LogUtils.d(TAG, "UAuthThread---------run()");
        try {
            eventLoopGroup = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(eventLoopGroup).channel(NioDatagramChannel.class).option(ChannelOption.SO_BROADCAST, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000).handler(new ChannelInitializer<NioDatagramChannel>() {

                @Override
                protected void initChannel(NioDatagramChannel ch) throws Exception {
                    // If no datagram is read for 10 seconds, ReadTimeoutHandler fires a
                    // ReadTimeoutException and closes the channel, which ends the closeFuture wait
                    // below.
                    ch.pipeline().addLast(new ReadTimeoutHandler(10000, TimeUnit.MILLISECONDS));
                    ch.pipeline().addLast(new WriteTimeoutHandler(10000, TimeUnit.MILLISECONDS));
                    ch.pipeline().addLast(new UAuthHandler());
                }
            });
            // A datagram connect does no handshake; it fixes the peer so writes go to host:port
            // and only that peer's datagrams are read. sync() blocks until it is done and rethrows
            // a failure, which lands in the catch blocks.
            ChannelFuture future = bootstrap.connect(host, port).sync();
            //监听服务器是否异常，如连接异常，发送消息提示
            future.addListener(new ChannelFutureListener() {
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        LogUtils.d(TAG, "connent server success");
                    } else {
                        // 失败
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE,"无法连接到服务器"));
                        eventLoopGroup.shutdownGracefully();
                    }
                }
            });

            LogUtils.d(TAG, "UAuthThread---------future" + future.channel());
            // Unpooled.buffer() grows as needed, so a request of any length fits, and
            // writeAndFlush releases the buffer once it is written.
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);
            future.channel().writeAndFlush(byteBuf);
            // Waits at most 10000 ms for the handler or the read timeout to close the channel; the
            // result is ignored, so run() goes on to shut down either way.
            future.channel().closeFuture().await(10000);
        } catch (InterruptedException e) {
            LogUtils.d(TAG, "UDPServerThread Interrupted: " + e.getMessage());
            // Interruption and any other exception send different texts under the same
            // AUTH_ERR_CODE, so the app can tell them apart only by message.
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE,"异常中断"));
        } catch (Exception e) {
            LogUtils.d(TAG, "UDPServerThread Interrupted: " + e.getMessage());
            e.printStackTrace();
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE,"网络异常"));
        } finally {
            eventLoopGroup.shutdownGracefully();
        }
    }
}
