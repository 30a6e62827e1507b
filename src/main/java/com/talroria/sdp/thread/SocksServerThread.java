/*
 * Runs a Netty TCP server on the port given to the constructor, giving each accepted connection
 * its own SocksServerHandler built with the stored Context. The bound ChannelFuture is kept in the
 * static f so other code can reach the listening channel. When that channel closes, run() shuts
 * down both event loop groups and returns.
 */
package com.talroria.sdp.thread;

import android.content.Context;

import com.talroria.sdp.handler.SocksServerHandler;
import com.talroria.sdp.util.LogUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

public class SocksServerThread extends Thread {

    private static final String TAG = "SocksServerThread";
    private Context context;
    private int port;
    /**
     * Set only after a successful bind, and overwritten by each new SocksServerThread. Closing
     * f.channel() ends the blocking wait in run().
     */
    public static ChannelFuture f;

    public SocksServerThread(Context context, int port) {
        this.context = context;
        this.port = port;
    }

    @Override
    public void run() {
        LogUtils.d(TAG,"SocksServerThread---run-----");
        /**
         * 接受线程的数量为CPU核数
         */
        int bossThreads = Runtime.getRuntime().availableProcessors();
        EventLoopGroup bossGroup = new NioEventLoopGroup(bossThreads);
        EventLoopGroup workerGroup = new NioEventLoopGroup();//处理
        try {

            ServerBootstrap b = new ServerBootstrap();
            // With AUTO_READ off, nothing is read until SocksServerHandler asks for it. With
            // AUTO_CLOSE off, a failed write does not close the connection by itself. Each
            // connection requests a 16 MiB receive buffer, and up to 1024 pending connections may
            // queue on the listening socket.
            b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                    .childOption(ChannelOption.AUTO_READ, false)//手动读
                    .childOption(ChannelOption.AUTO_CLOSE, false)//手动关
                    .childOption(ChannelOption.SO_RCVBUF, 1024 * 1024 * 16)
                    .option(ChannelOption.SO_BACKLOG, 1024)

                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socketChannel) throws Exception {
                            ChannelPipeline pipeline = socketChannel.pipeline();
                            pipeline.addLast(new SocksServerHandler(context));
                        }
                    });

            // 绑定端口，开始接收进来的连接
            LogUtils.d(TAG, "Constants.SOCKET_PORT---："+port);
            // sync() rethrows a bind failure, such as the port being in use. In that case f is not
            // assigned and the error is only printed.
            f = b.bind(new InetSocketAddress(port)).sync();
            f.channel().closeFuture().sync();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

}
