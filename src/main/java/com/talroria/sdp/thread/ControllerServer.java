/*
 * Runs one TLS client connection to the controller on a dedicated thread: run() bootstraps a Netty
 * client, connects to gateway:port, blocks until the channel closes, then shuts the event loop
 * group down. Each channel's pipeline holds TLS, length-prefixed framing, idle detection and the
 * ControllerHandler made in the constructor. Any failure is reported once through the listener's
 * onFault.
 */
package com.talroria.sdp.thread;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.talroria.sdp.R;
import com.talroria.sdp.callback.ControllerConnectListener;
import com.talroria.sdp.enums.Result;
import com.talroria.sdp.handler.ControllerHandler;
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

public class ControllerServer extends Thread {
    private final  String TAG = "AIS-SDP";
    private String gateway;
    private String port;
    Context context;
    public static EventLoopGroup workerGroup = null;
    private InputStream streamca;
    private InputStream streamserver;
    private ControllerConnectListener controllerConnectListener;
    /**
     * Static, so each constructor call replaces it for every instance; initChannel reads it at
     * channel setup and gets the most recently built handler.
     */
    public static ControllerHandler controllerHandler;
    public static Socket socket;

    public ControllerServer(Context context, String gateway, String port, ControllerConnectListener controllerConnectListener) {
        this.context = context;
        this.gateway = gateway;
        this.port = port;
        this.controllerConnectListener = controllerConnectListener;
        controllerHandler = new ControllerHandler(controllerConnectListener);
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
                     // When server.crt exists, getSSLContextCrt is tried on the CA stream, and a
                     // null result falls back to getSSLContext with both raw-resource streams.
                     // getSSLContext is the only path when the file is absent.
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
                     // TLS sits first so later handlers see plaintext; with startTls true, Netty
                     // sends the first flushed message unencrypted and starts the handshake after
                     // it.
                     ch.pipeline().addFirst("ssl", new SslHandler(sslEngine, true));
                     // The length is a 2-byte big-endian field at offset 2 with no adjustment, so
                     // a frame is that value plus 4: header xx xx 00 10 yields a 20-byte frame,
                     // with the header kept.
                     ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 2, 2));
                     ch.pipeline().addLast("ping", new IdleStateHandler(60, 15, 600, TimeUnit.SECONDS));
                     ch.pipeline().addLast(controllerHandler);
                 }
             });
             // Blocks until connected; a refusal, the 10 s timeout or a non-numeric port throws
             // into the catch.
             ChannelFuture f = b.connect(gateway, Integer.valueOf(port)).sync();
            MyNioSocketChannel myNioSocketChannel = (MyNioSocketChannel) f.channel();
            socket = myNioSocketChannel.getSocket();

            f.channel().closeFuture().sync();
        } catch (Exception e) {
             e.printStackTrace();
            controllerConnectListener.onFault(Result.CONNECTION_FAILED.getMsg(), e);
        } finally {
         workerGroup.shutdownGracefully();
        }
    }
}
