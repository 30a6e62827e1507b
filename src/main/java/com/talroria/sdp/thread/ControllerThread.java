/*
 * Runs a TLS client connection to the controller on a dedicated thread with no listener: run()
 * connects to gateway:port, blocks until the channel closes and then shuts the event loop group
 * down. The pipeline is TLS, length-prefixed framing, a write-idle timer and the
 * ControllerHandlers built in the constructor. Failures are reported by posting a message to
 * CommonUtils.appHandler.
 */
package com.talroria.sdp.thread;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.R;
import com.talroria.sdp.enums.Result;
import com.talroria.sdp.handler.ControllerHandlers;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.MyNioSocketChannel;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class ControllerThread extends Thread {
    private String gateway;
    private String port;
    Context context;
    public static EventLoopGroup workerGroup = null;
    private InputStream streamca;
    private InputStream streamserver;
    /**
     * Static and replaced by every constructor call; initChannel adds whichever instance is
     * current when the channel is set up.
     */
    public static ControllerHandlers controllerHandler;
    public static Socket socket;

    public ControllerThread(Context context, String gateway, String port) {
        this.context = context;
        this.gateway = gateway;
        this.port = port;
        controllerHandler = new ControllerHandlers();
    }

    @Override
    public void run() {
        try {
            workerGroup = new NioEventLoopGroup();
            streamca = context.getApplicationContext().getResources().openRawResource(R.raw.ca);
            streamserver = context.getApplicationContext().getResources().openRawResource(R.raw.server);
            Bootstrap b = new Bootstrap();
            b.group(workerGroup);
            b.channel(MyNioSocketChannel.class);
            b.option(ChannelOption.SO_KEEPALIVE, true);
            b.option(ChannelOption.TCP_NODELAY, true);
            b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
            b.handler(new ChannelInitializer<SocketChannel>() {
                @TargetApi(Build.VERSION_CODES.O)
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    SSLContext sslContext = null;
                    // A null from getSSLContextCrt, or a missing server.crt, leads to
                    // getSSLContext with both the CA and server raw-resource streams.
                    if(CommonUtils.existsFile("server.crt")){
                        sslContext = CommonUtils.getSSLContextCrt(streamca);
                        if(sslContext == null){
                            sslContext = CommonUtils.getSSLContext(streamca, streamserver);
                        }
                    }else{
                        sslContext = CommonUtils.getSSLContext(streamca, streamserver);
                    }

                    SSLEngine sslEngine = sslContext.createSSLEngine();
                    sslEngine.setUseClientMode(true);
                    // Client-mode TLS comes first in the pipeline; startTls true lets the first
                    // flushed message leave unencrypted before the handshake begins.
                    ch.pipeline().addFirst("ssl", new SslHandler(sslEngine, true));
                    // A frame is the 2-byte big-endian length read at offset 2 plus 4 header
                    // bytes, which stay in the frame; a length of 8 gives a 12-byte frame.
                    ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 2, 2));
                    // Only writer idle is timed: after 30 s with no write, an idle event reaches
                    // controllerHandler. Reader idle and all-idle are disabled by 0.
                    ch.pipeline().addLast("ping", new IdleStateHandler(0, 30, 0, TimeUnit.SECONDS));
                    ch.pipeline().addLast(controllerHandler);
                }
            });
            ChannelFuture f = b.connect(gateway, Integer.valueOf(port)).sync();
            MyNioSocketChannel myNioSocketChannel = (MyNioSocketChannel) f.channel();
            socket = myNioSocketChannel.getSocket();
            f.channel().closeFuture().sync();
        } catch (Exception e) {
            e.printStackTrace();
            // Failure is posted as an AUTH_ERR_CODE message carrying the CONNECTION_FAILED text.
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, Result.CONNECTION_FAILED.getMsg()));
        } finally {
            workerGroup.shutdownGracefully();
        }
    }
}
