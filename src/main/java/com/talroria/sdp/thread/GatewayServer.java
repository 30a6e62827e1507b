/*
 * Opens the long-lived gateway session on a dedicated thread. run() sends a UDP packet carrying a
 * refresh-key request to the gateway host, then connects over TLS to the gateway host and port
 * from the stored network info and blocks until the channel closes. Each channel setup creates a
 * new GatewayHandler bound to the listener and stores it in the static gatewayHandler. Failures in
 * the connection phase reach sdpListener.onFault, and the event loop group is shut down on every
 * exit from the try.
 */
package com.talroria.sdp.thread;

import android.content.Context;

import com.talroria.sdp.R;
import com.talroria.sdp.enums.Result;
import com.talroria.sdp.handler.GatewayHandler;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.DataManagement;
import com.talroria.sdp.util.MyNioSocketChannel;
import com.talroria.sdp.util.UdpClientUtils;
import com.talroria.sdp.vo.NetworkInfo;
import com.talroria.sdp.vo.UserInfo;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class GatewayServer extends Thread {
    private static final String TAG = "AIS-SDP";
    private Context context;
    public EventLoopGroup workerGroup = null;
    private InputStream streamca;
    private InputStream streamserver;
    public static GatewayHandler gatewayHandler;
    public static Socket socket;
    private SDPListener sdpListener;

    public GatewayServer(Context context, SDPListener sdpListener) {
        this.context = context;
        this.sdpListener = sdpListener;
    }

    @Override
    public void run() {
        String netStr = CommonUtils.getNetwork();
        NetworkInfo networkInfo = JSONObject.parseObject(netStr, NetworkInfo.class);
        UserInfo userInfo = CommonUtils.getUserInfo();
        String uuid = CommonUtils.getUuid();
        // Built before the try block, so exceptions here propagate out of run() instead of
        // reaching the catch, before the event loop group is made.
        byte[] bytes = getRefreshkey(userInfo, uuid);
        byte[] data = UdpClientUtils.getData("UDP", bytes);
        workerGroup = new NioEventLoopGroup();
        try {
            // The UDP packet goes to fixed port 55840 on the gateway host before the TCP connect;
            // send errors reach the catch.
            UdpClientUtils.send(networkInfo.getGwhost(), 55840, data);
            streamca = context.getApplicationContext().getResources().openRawResource(R.raw.gatewayca);
            streamserver = context.getApplicationContext().getResources().openRawResource(R.raw.server);
            Bootstrap b = new Bootstrap();
            b.group(workerGroup);
            b.channel(MyNioSocketChannel.class);
            b.option(ChannelOption.SO_KEEPALIVE, true);
            b.option(ChannelOption.TCP_NODELAY, true);
            b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
            b.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    SSLContext sslContext = CommonUtils.getSSLContext(streamca, streamserver);
                    SSLEngine sslEngine = sslContext.createSSLEngine();
                    sslEngine.setUseClientMode(true);
                    // With startTls true, Netty passes the first flushed message through
                    // unencrypted and starts the handshake after it.
                    ch.pipeline().addFirst("ssl", new SslHandler(sslEngine, true));
                    // Idle events reach gatewayHandler after 60 s without reads, 30 s without
                    // writes, or 600 s without either.
                    ch.pipeline().addLast("ping", new IdleStateHandler(60, 30, 600, TimeUnit.SECONDS));
                    // A fresh handler is made per channel; the static field points to the one from
                    // the latest channel setup.
                    gatewayHandler = new GatewayHandler(sdpListener);
                    ch.pipeline().addLast(gatewayHandler);
                }
            });
            ChannelFuture f = b.connect(networkInfo.getGwhost(), Integer.valueOf(networkInfo.getGwport())).sync();
            // Netty runs the initializer during channel registration, before the connect future
            // completes, so gatewayHandler is already set when sync() returns.
            gatewayHandler.context = context;
            MyNioSocketChannel myNioSocketChannel = (MyNioSocketChannel) f.channel();
            socket = myNioSocketChannel.getSocket();
            f.channel().closeFuture().sync();
        } catch (Exception e) {
            // Failures end the thread and are reported to the listener as CONNECTION_FAILED.
            sdpListener.onFault(Result.CONNECTION_FAILED.getMsg(), e);
            // The return leaves run() after reporting; finally still shuts the group down.
            return;
        } finally {
            workerGroup.shutdownGracefully();
        }
    }


    /**
     * Builds the refresh-key request: a map of device type, user id, user name, entity id and
     * refresh key is serialized by DataManagement.requestParam under the "refreshkey" type. The
     * result is returned as bytes in the platform default charset, which is UTF-8 on Android.
     */
    public static byte[] getRefreshkey(UserInfo userInfo, String entityid) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("device", "client");
        requestMap.put("userid", userInfo.getUserid());
        requestMap.put("username", userInfo.getUsername());
        requestMap.put("entityid", entityid);
        requestMap.put("refreshkey", userInfo.getRefreshkey());
        String requestStr = DataManagement.requestParam("refreshkey", requestMap);
        return requestStr.getBytes();
    }
}
