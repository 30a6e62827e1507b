/*
 * Starts a Netty server on Constants.SOCKET_PORT. Each accepted channel gets a Socks5ProxyHandler
 * aimed at a fixed address on port 55840, followed by a reader that logs the sender's source port
 * and address. The thread blocks until the server channel closes and then shuts down both event
 * loop groups. It takes no Context and keeps no state outside run().
 */
package com.talroria.sdp.thread;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.util.LogUtils;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.proxy.Socks5ProxyHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class Socks5ServerThread extends Thread{

    private static final String TAG = "Socks5ServerThread";

    @Override
    public void run(){
        final EventLoopGroup bossGroup = new NioEventLoopGroup();
        final EventLoopGroup workerGroup = new NioEventLoopGroup();
        // Built once and shared by the Socks5ProxyHandler of every accepted channel.
        final SocketAddress socketAddress = new InetSocketAddress("203.0.113.10", 55840);
        try {
            ServerBootstrap bootstrap = new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(Channel ch) throws Exception {
                    ChannelPipeline pipeline = ch.pipeline();
                    pipeline.addLast(new Socks5ProxyHandler(socketAddress));
                    pipeline.addLast(new SimpleChannelInboundHandler<Object>() {
                        @Override
                        protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
                            // The cast holds because the children of a NioServerSocketChannel are
                            // NIO socket channels, whose remote addresses are InetSocketAddress.
                            InetSocketAddress inetSocketAddress = (InetSocketAddress)(ctx.channel().remoteAddress());
                            int sport = inetSocketAddress.getPort();
                            ByteBuf buf = (ByteBuf) msg;
                            // All readable bytes are drained from the buffer.
                            // SimpleChannelInboundHandler releases msg after channelRead0 returns,
                            // so it is not released here.
                            int length = buf.readableBytes();
                            byte[] rspByte = new byte[length];
                            buf.readBytes(rspByte);
                            LogUtils.d(TAG,"初始--源端口:"+sport+"---:"+ JSONObject.toJSONString(inetSocketAddress));
                        }
                    });
                }
            });
            // 绑定端口，开始处理客户端连接
            ChannelFuture future = bootstrap.bind(new InetSocketAddress(Constants.SOCKET_PORT)).sync();
            // Reached only if the bind succeeded, since sync() rethrows a bind failure. Blocks
            // until the server channel is closed.
            future.channel().closeFuture().sync();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }
}
