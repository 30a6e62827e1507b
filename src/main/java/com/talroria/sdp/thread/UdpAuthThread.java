/*
 * Sends a pre-built authentication datagram to host:port on its own thread and routes both replies
 * and failures through a caller-supplied UdpAuthListener. run() sets up a Netty datagram bootstrap
 * whose pipeline ends in UdpAuthHandler holding the same listener, connects, writes the bytes and
 * waits up to 10 seconds for the channel to close. Connect failures and exceptions reach the
 * listener through onFault with a text and, where one exists, the exception.
 */
package com.talroria.sdp.thread;

import com.talroria.sdp.handler.UdpAuthHandler;
import com.talroria.sdp.listener.UdpAuthListener;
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

public class UdpAuthThread extends Thread {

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
     * Shared by this thread and UdpAuthHandler, so one listener receives replies and failures; it
     * must be non-null, since the error paths call it directly.
     */
    private UdpAuthListener udpAuthListener;
    /** 线程组 */
    private EventLoopGroup eventLoopGroup = null;
    /** 通道 */
    private static Channel channel;

    public UdpAuthThread(String host, int port, byte[] bytes, UdpAuthListener udpAuthListener) {
        this.host = host;
        this.port = port;
        this.bytes = bytes;
        this.udpAuthListener = udpAuthListener;
    }

    @Override
    public void run() {
        System.out.println("UdpAuthThread---------run()");
        try {
            eventLoopGroup = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(eventLoopGroup).channel(NioDatagramChannel.class).option(ChannelOption.SO_BROADCAST, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000).handler(new ChannelInitializer<NioDatagramChannel>() {

                @Override
                protected void initChannel(NioDatagramChannel ch) throws Exception {
                    // Both timeouts are 10 seconds, matching the closeFuture wait, so a silent
                    // server ends the wait at about the same time either way.
                    ch.pipeline().addLast(new ReadTimeoutHandler(10000, TimeUnit.MILLISECONDS));
                    ch.pipeline().addLast(new WriteTimeoutHandler(10000, TimeUnit.MILLISECONDS));
                    ch.pipeline().addLast(new UdpAuthHandler(udpAuthListener));
                }
            });
            // connect on a datagram channel only fixes the remote address; sync() rethrows
            // failures into the catch blocks below.
            ChannelFuture future = bootstrap.connect(host, port).sync();

            //监听服务器是否异常，如连接异常，发送消息提示

            future.addListener(new ChannelFutureListener() {
                // Runs at once because the future is already complete; on failure it passes null
                // as the cause to onFault.
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        System.out.println("connent server success");
                    } else {
                        // 失败
                        udpAuthListener.onFault("无法连接到服务器", null);
                        eventLoopGroup.shutdownGracefully();
                    }
                }
            });

            System.out.println("UdpAuthThread---------future" + future.channel());

            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);
            future.channel().writeAndFlush(byteBuf);
            // The wait's result is ignored, so a missing reply produces no onFault from this line;
            // only the handler or a timeout exception can report it.
            future.channel().closeFuture().await(10000);
        } catch (InterruptedException e) {
            LogUtils.d(TAG, "UDPServerThread Interrupted: " + e.getMessage());
            udpAuthListener.onFault("异常中断", e);
        } catch (Exception e) {
            LogUtils.d(TAG, "UDPServerThread Interrupted: " + e.getMessage());
            // onFault gets the exception here, unlike the connect listener, which passes null.
            udpAuthListener.onFault("网络异常", e);
        } finally {
            eventLoopGroup.shutdownGracefully();
        }
    }
}
