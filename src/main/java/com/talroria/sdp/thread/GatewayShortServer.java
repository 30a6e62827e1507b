/*
 * Runs a short gateway session on a dedicated thread over a requested cellular network. run() asks
 * for a cellular internet network and binds the process to it when available, sends a UDP packet
 * to the gateway, connects over TLS, then writes an SPA packet followed by an online request and
 * blocks until the channel closes. A new GatewayShortHandler, built from the listener, the
 * open-flow request and sport, handles replies. On exit the group is shut down, the request
 * released and the binding cleared.
 */
package com.talroria.sdp.thread;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.talroria.sdp.R;
import com.talroria.sdp.gatewaylistener.GwShortOnlineListener;
import com.talroria.sdp.handler.GatewayShortHandler;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.InterfaceMethod;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.UdpClientUtils;
import com.talroria.sdp.vo.NetworkInfo;
import com.talroria.sdp.vo.UserInfo;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslHandler;

import java.io.InputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class GatewayShortServer extends Thread   {
    private static final String TAG = "AIS-SDP";
    private Context context;
    public EventLoopGroup workerGroup = null;
    private InputStream streamca;
    private InputStream streamserver;
    public GatewayShortHandler gatewayShortHandler;
    private GwShortOnlineListener gwShortOnlineListener;
    private byte[] openFlowReq;
    private int sport;

    public GatewayShortServer(Context context, GwShortOnlineListener gwShortOnlineListener, byte[] openFlowReq, int sport) {
        this.context = context;
        this.gwShortOnlineListener = gwShortOnlineListener;
        this.openFlowReq = openFlowReq;
        this.sport = sport;
    }

    @Override
    public void run() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder req = new NetworkRequest.Builder();
        req.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        req.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            // bindProcessToNetwork needs API 23. Once called, it routes every later socket of the
            // whole process through that network, until the session ends below.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onAvailable(Network network) {
                cm.bindProcessToNetwork(network);
            }
        };
        // requestNetwork returns at once and nothing here waits for onAvailable, so only sockets
        // opened after the callback fires follow the cellular binding.
        cm.requestNetwork(req.build(), networkCallback);
        workerGroup = new NioEventLoopGroup();
        String netStr = CommonUtils.getNetwork();
        NetworkInfo networkInfo = JSONObject.parseObject(netStr, NetworkInfo.class);
        // Both the UDP and SPA packets are built from an empty payload, unlike the long session's
        // refresh-key packet.
        byte[] data = UdpClientUtils.getData("UDP", new byte[0]);
        try {
            // Send a UDP packet to the gateway before opening the TLS connection
            UdpClientUtils.send(networkInfo.getGwhost(), 55840, data);
            streamca = context.getApplicationContext().getResources().openRawResource(R.raw.gatewayca);
            streamserver = context.getApplicationContext().getResources().openRawResource(R.raw.server);
            Bootstrap b = new Bootstrap();
            b.group(workerGroup);
            // This uses a plain NioSocketChannel, so no socket is captured. No connect timeout is
            // set, leaving Netty's 30 s default.
            b.channel(NioSocketChannel.class);
            b.option(ChannelOption.SO_KEEPALIVE, true);
            b.option(ChannelOption.TCP_NODELAY, true);
            b.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    SSLContext sslContext = CommonUtils.getSSLContext(streamca, streamserver);
                    SSLEngine sslEngine = sslContext.createSSLEngine();
                    sslEngine.setUseClientMode(true);
                    ch.pipeline().addFirst("ssl", new SslHandler(sslEngine, true));
                    // The handler lives in an instance field, so each GatewayShortServer keeps its
                    // own.
                    gatewayShortHandler = new GatewayShortHandler(gwShortOnlineListener, openFlowReq, sport);
                    ch.pipeline().addLast(gatewayShortHandler);
                }
            });
            ChannelFuture f = b.connect(networkInfo.getGwhost(), Integer.valueOf(networkInfo.getGwport())).sync();
            // The initializer has already run during registration when connect().sync() returns,
            // so the handler exists here.
            gatewayShortHandler.context = context;
            UserInfo userInfo = CommonUtils.getUserInfo();
            byte[] spaReq = UdpClientUtils.getData("SPA", new byte[0]);
            ByteBuf m = Unpooled.buffer(spaReq.length);
            m.writeBytes(spaReq);
            // With startTls true, this first flushed message leaves unencrypted and the TLS
            // handshake starts after it, so reordering these writes would send the SPA packet
            // through TLS instead.
            f.channel().writeAndFlush(m);
            // The online request is written after the SPA packet and goes through TLS; Netty
            // releases each ByteBuf once written, so m is rebuilt rather than reused.
            byte[] onlineReq = InterfaceMethod.getOnline(userInfo, CommonUtils.getUuid());
            m = Unpooled.buffer(onlineReq.length);
            m.writeBytes(onlineReq);
            f.channel().writeAndFlush(m);
            f.channel().closeFuture().sync();
        } catch (Exception e) {
            // Failures are only logged with the exception message; this catch does not notify
            // gwShortOnlineListener.
            LogUtils.d(TAG,"短连接--无法连接服务器--："+e.getMessage());
        } finally {
            workerGroup.shutdownGracefully();
            // Releasing the request and clearing the binding returns later sockets of the process
            // to the default network.
            cm.unregisterNetworkCallback(networkCallback);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cm.bindProcessToNetwork(null);
            }
        }
    }
}
