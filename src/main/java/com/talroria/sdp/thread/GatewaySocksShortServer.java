/*
 * Opens one short-lived TLS client connection to the first gateway in the stored network list, on
 * its own thread. Before connecting it may send a UDP knock to that gateway's knock port. run()
 * reads the host and ports from CommonUtils.getNetwork(), knocks through UdpClientUtils, then
 * builds a Netty client whose pipeline holds TLS, a GatewaySocksShortHandler given openFlowReq and
 * sport, and read and write timeouts. Once connected it writes an SPA packet followed by an online
 * request. It then blocks until the channel closes, and the event loop group is shut down on every
 * path.
 */
package com.talroria.sdp.thread;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.talroria.sdp.R;
import com.talroria.sdp.handler.GatewaySocksShortHandler;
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
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class GatewaySocksShortServer extends Thread {
    private static final String TAG = "AIS-SDP";
    private Context context;
    private byte[] openFlowReq;
    private int sport;
     /**
      * Used for both the read and the write timeout: 300 * 1000 = 300000 ms, so a channel may stay
      * silent for 300 seconds.
      */
     final long MILLISECONDS = 300 * 1000;
     /**
      * Created at the start of run() and shut down in its finally block, so it is null before the
      * thread starts and spent after run() returns.
      */
     public EventLoopGroup workerGroup = null;
    /**
     * Assigned inside initChannel when the connection's channel is set up, so it stays null until
     * a connect attempt gets that far.
     */
    public  GatewaySocksShortHandler gatewayShortHandler;
    private InputStream streamca;
    private InputStream streamserver;

    public GatewaySocksShortServer(Context context, byte[] openFlowReq, int sport) {
        this.context = context;
        this.openFlowReq = openFlowReq;
        this.sport = sport;
    }

    @Override
    public void run() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        workerGroup = new NioEventLoopGroup();
        String netStr = CommonUtils.getNetwork();
        List<NetworkInfo> networkInfoList = JSONObject.parseArray(netStr, NetworkInfo.class);
        String host = "";
        String kport = "";
        String port = "";
        // Only the first entry is used. With a null or empty list, host, kport and port stay empty
        // strings, so Integer.valueOf below throws NumberFormatException, which the catch block
        // logs.
        if (networkInfoList != null && networkInfoList.size() > 0) {
            host = networkInfoList.get(0).getGwhost();
            kport = networkInfoList.get(0).getKport();
            port = networkInfoList.get(0).getGwport();
            // An entry that is present but has blank ports gets port 0 instead of failing when the
            // port is parsed.
            if (TextUtils.isEmpty(kport)) {
                kport = "0";
            }
            if (TextUtils.isEmpty(port)) {
                port = "0";
            }
        }

        byte[] data = UdpClientUtils.getData("UDP", new byte[0]);
        try {
            LogUtils.d(TAG, "GatewaySocksShortServer---:" + host);
            if (UdpClientUtils.knockTime != null) {
                Date now = new Date();//当前时间...
                Date knockTime = UdpClientUtils.knockTime;//上次敲门时间..
                // Knocks only when the current time is later than the recorded knockTime.
                // Otherwise the UDP send is skipped and the TCP connect follows at once.
                if (now.compareTo(knockTime) > 0) {
                    //敲门操作
                    if (!UdpClientUtils.send(host, Integer.valueOf(kport), data)) {
                        //如果发送失败..等1000ms...
                        Thread.sleep(1000);
                    }
                }
            } else {
                // With no recorded knockTime the knock is always sent, and a successful send goes
                // on to the connect with no pause.
                if (!UdpClientUtils.send(host, Integer.valueOf(kport), data)) {
                    //如果发送失败..等1000ms...
                    Thread.sleep(1000);
                }
            }

            // Both raw resources are opened once per run and handed to CommonUtils.getSSLContext
            // later, when the channel is initialised during connect.
            streamca = context.getApplicationContext().getResources().openRawResource(R.raw.gatewayca);
            streamserver = context.getApplicationContext().getResources().openRawResource(R.raw.server);
            Bootstrap b = new Bootstrap();
            b.group(workerGroup);
            b.channel(NioSocketChannel.class);

            b.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    //客户端SSL双向认证..
                    SSLContext sslContext = CommonUtils.getSSLContext(streamca, streamserver);
                    SSLEngine sslEngine = sslContext.createSSLEngine();
                    sslEngine.setUseClientMode(true);
                    // addFirst keeps TLS ahead of every other handler, so GatewaySocksShortHandler
                    // and the timeout handlers see only decrypted data. The second argument is
                    // Netty's startTls flag, which lets the first outbound write pass without
                    // being encrypted.
                    ch.pipeline().addFirst("ssl", new SslHandler(sslEngine, true));
                    gatewayShortHandler = new GatewaySocksShortHandler(openFlowReq, sport);
                    ch.pipeline().addLast(gatewayShortHandler);
                    ch.pipeline().addLast(new ReadTimeoutHandler(MILLISECONDS, TimeUnit.MILLISECONDS));
                    ch.pipeline().addLast(new WriteTimeoutHandler(MILLISECONDS, TimeUnit.MILLISECONDS));
                }

            });

            // sync() blocks until the TCP connect finishes and rethrows any failure, so an
            // unreachable gateway lands in the catch block rather than in the isSuccess() check.
            ChannelFuture f = b.connect(host, Integer.valueOf(port)).sync();

            if (f.isSuccess()) {
                //用户认证...
                UserInfo userInfo = CommonUtils.getUserInfo();
                // The SPA packet is written before the online request. Both writes go to the same
                // channel, so they leave in that order.
                byte[] spaReq = UdpClientUtils.getData("SPA", new byte[0]);
                ByteBuf m = Unpooled.buffer(spaReq.length);
                m.writeBytes(spaReq);
                f.channel().writeAndFlush(m);
                //认证..
                byte[] onlineReq = InterfaceMethod.getOnline(userInfo, CommonUtils.getUuid());
                m = Unpooled.buffer(onlineReq.length);
                m.writeBytes(onlineReq);
                f.channel().writeAndFlush(m);
            }

            // Blocks this thread until the channel closes, for example when the peer disconnects
            // or a read or write timeout handler closes it after 300 seconds. Only then does the
            // finally block run.
            f.channel().closeFuture().sync();

        } catch (Exception e) {
            LogUtils.d(TAG, "sport:" + sport + "--短连接--无法连接服务器--：" + e.getMessage());
            e.printStackTrace();
        } finally {
            workerGroup.shutdownGracefully();
        }

    }



}
