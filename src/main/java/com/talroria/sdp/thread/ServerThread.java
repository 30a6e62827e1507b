/*
 * Runs the local Netty TCP server on Constants.PORT, accepting on every interface and giving each
 * connection a ServerHandler built with the stored Context. When ExecutionMethod's policy switch
 * is on at accept time, flow monitoring, chunked writing and flow control are placed ahead of that
 * handler. The thread blocks until the server channel closes, then shuts down both event loop
 * groups.
 */
package com.talroria.sdp.thread;

import android.content.Context;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.handler.ServerHandler;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.flow.FlowControlHandler;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.net.InetSocketAddress;

public class ServerThread extends Thread {
    private final String TAG = "AIS-SDP";
    Context context;
    /**
     * Replaced on every accepted connection, so it refers only to the most recent client's
     * handler.
     */
    public ServerHandler client = null;
    /**
     * Static and shared by every ServerThread. A second instance overwrites both groups, and the
     * finally block of whichever run() ends shuts down whatever groups the fields hold at that
     * moment.
     */
    public static EventLoopGroup bossGroup;
    public static EventLoopGroup workerGroup;

    public ServerThread(Context context) {
        this.context = context;
    }

    public void run() {
        this.startServer();
    }

    final long MILLISECONDS = 300;
    private void startServer() {
        try {
            bossGroup = new NioEventLoopGroup();
            workerGroup = new NioEventLoopGroup();
            ServerBootstrap b = new ServerBootstrap();

            // Accepted connections get the same adaptive receive buffer as the gateway client (64
            // bytes to 32 MiB, starting at 1024). AUTO_READ is off, so nothing is read from a
            // connection until a handler asks for it.
            b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                    .childOption(ChannelOption.RCVBUF_ALLOCATOR, new AdaptiveRecvByteBufAllocator(64, 1024, 32 * 1024 * 1024))
                    .childOption(ChannelOption.AUTO_READ, false)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socketChannel) throws Exception {
                            ChannelPipeline pipeline = socketChannel.pipeline();
                            // The switch is checked once per accepted connection, so changing it
                            // affects only connections accepted afterwards.
                            if (ExecutionMethod.getInstance().policySwitch) {
                                LogUtils.d(TAG, "uprate:" + ExecutionMethod.getInstance().uprate);
                                LogUtils.d(TAG, "dwrate:" + ExecutionMethod.getInstance().dwrate);
                                // Here dwrate is passed first and uprate second, each multiplied
                                // by 1024.
                                pipeline.addLast(new FlowMonitoringHandler(1024 * ExecutionMethod.getInstance().dwrate, 1024 * ExecutionMethod.getInstance().uprate, 1000));//流量统计
                                pipeline.addLast(new ChunkedWriteHandler());
                                pipeline.addLast(new FlowControlHandler());//流量控制
                            }
                            client = new ServerHandler(context);
                            pipeline.addLast(client);
                        }

                    });

            // Bind and start to accept incoming connections.
            ChannelFuture f = b.bind(new InetSocketAddress(Constants.PORT));
            // A failed bind sends CONNECT_SERVER_ERROR to the app. f.sync() then throws, so the
            // error is printed and both groups are shut down in finally.
            f.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        System.out.println("server thread success");
                    } else {
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.CONNECT_SERVER_ERROR, "无法连接到服务器"));//提示无法连接到服务器；
                    }
                }
            });
            f.sync();
            f.channel().closeFuture().sync();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }
}
