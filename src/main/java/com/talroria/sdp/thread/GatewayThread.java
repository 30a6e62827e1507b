/*
 * Runs one long-lived gateway session on its own thread. It sends the user's refresh key to the
 * gateway's knock port over UDP, waits a second, then opens a mutual-TLS Netty connection to
 * host:port. The pipeline holds TLS, a 30-second write-idle detector, optional flow monitoring and
 * control when the policy switch is on, and a GatewayHandlers that receives the CountDownLatch.
 * The host is recorded in DataAnalysis.gatewaySuccess on entry and removed on any exception. The
 * connected Socket is published through the static socket field and ExecutionMethod's socket list
 * before the thread blocks until the channel closes.
 */
package com.talroria.sdp.thread;

import android.content.Context;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.R;
import com.talroria.sdp.handler.GatewayHandlers;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.DataAnalysis;
import com.talroria.sdp.util.DataManagement;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.MyNioSocketChannel;
import com.talroria.sdp.util.UdpClientUtils;
import com.talroria.sdp.vo.UserInfo;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.flow.FlowControlHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * 网关连接线程：敲门后与网关建立SSL连接
 */
public class GatewayThread extends Thread {

    private final static String TAG = GatewayHandlers.class.getSimpleName();

    private Context context;

    public EventLoopGroup workerGroup = null;
    private String host;
    private Integer port;
    /**
     * Static, and reassigned for every channel that any GatewayThread sets up, so it refers to the
     * most recently initialised gateway connection.
     */
    public static GatewayHandlers gatewayHandler;
    /**
     * Also static and overwritten by each successful connect. Every socket is also appended to
     * ExecutionMethod's sockets list.
     */
    public static Socket socket;
    /**
     * Passed into GatewayHandlers. On any exception in run() it is counted down here, so a thread
     * waiting on it is not left blocked.
     */
    private CountDownLatch countDownLatch;
    private Integer knockport;
    private InputStream streamca;
    private InputStream streamserver;


    public GatewayThread(Context context, String host, Integer port, CountDownLatch countDownLatch, Integer knockport) {
        this.context = context;
        this.host = host;
        this.port = port;
        this.countDownLatch = countDownLatch;
        this.knockport = knockport;
    }

    @Override
    public void run() {
        // Added before anything can fail. The catch block removes it again, so the set keeps only
        // hosts whose session is still running or ended without an exception.
        DataAnalysis.gatewaySuccess.add(host);
        LogUtils.d(TAG, "run----");
        //创建worker组，用于处理具体的网络IO以及事件；
        workerGroup = new NioEventLoopGroup();

        //上传用户认证信息到敲门指定的端口；
        UserInfo userInfo = CommonUtils.getUserInfo();
        LogUtils.d(TAG, "UserInfo--:" + JSONObject.toJSONString(userInfo));
        String uuid = CommonUtils.getUuid();
        // The knock payload carries the user id, username, refresh key and this device's uuid,
        // wrapped by UdpClientUtils.getData as a "UDP" packet.
        byte[] bytes = getRefreshkey(userInfo, uuid);
        byte[] data = UdpClientUtils.getData("UDP", bytes);
        try {
            // A value of 0 means no knock port was given and falls back to 55840. A null knockport
            // throws on unboxing here, and the catch block handles it like any other failure.
            if (knockport == 0) {
                knockport = 55840;
            }
            LogUtils.d("AIS-SDP", "UdpClientUtils.send--host:" + host);
            //将用户认证信息发送到敲门指定的端口；
            UdpClientUtils.send(host, knockport, data);
            // The one-second pause always follows the knock, whether or not the send succeeded,
            // before the TCP connect is tried.
            Thread.sleep(1000);

            streamca = context.getApplicationContext().getResources().openRawResource(R.raw.gatewayca);
            streamserver = context.getApplicationContext().getResources().openRawResource(R.raw.server);
            Bootstrap b = new Bootstrap();
            //将工作组传入到bootstrap中
            b.group(workerGroup);
            // MyNioSocketChannel is needed because the connected channel is later cast to it to
            // reach the underlying Socket.
            b.channel(MyNioSocketChannel.class);
            b.option(ChannelOption.SO_KEEPALIVE, true);
            b.option(ChannelOption.TCP_NODELAY, true);
            // Receive buffers adapt between a 64-byte minimum and a 32 MiB maximum, starting at
            // 1024 bytes.
            b.option(ChannelOption.RCVBUF_ALLOCATOR, new AdaptiveRecvByteBufAllocator(64, 1024, 32 * 1024 * 1024));
            b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 4000);//连接超时时间
            b.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    //客户端SSL双向认证
                    SSLContext sslContext = CommonUtils.getSSLContext(streamca, streamserver);
                    SSLEngine sslEngine = sslContext.createSSLEngine();
                    sslEngine.setUseClientMode(true);
                    ch.pipeline().addFirst("ssl", new SslHandler(sslEngine, true));

                    // Reader-idle and all-idle times are 0, which disables them. The idle event
                    // travels to the handlers added after this one, GatewayHandlers included.
                    ch.pipeline().addLast("ping", new IdleStateHandler(0, 30, 0, TimeUnit.SECONDS));//30秒写空闲检测

                    if (ExecutionMethod.getInstance().policySwitch) {
                        LogUtils.d("AIS-SDP", "uprate:" + ExecutionMethod.getInstance().uprate);
                        LogUtils.d("AIS-SDP", "dwrate:" + ExecutionMethod.getInstance().dwrate);
                        // uprate and dwrate are each multiplied by 1024 before being handed over,
                        // with uprate first.
                        ch.pipeline().addLast(new FlowMonitoringHandler(1024 * ExecutionMethod.getInstance().uprate, 1024 * ExecutionMethod.getInstance().dwrate, 1000));//流量统计
                        ch.pipeline().addLast(new ChunkedWriteHandler());
                        ch.pipeline().addLast(new FlowControlHandler());
                    }

                    //创建gatewayHandler，并传入countDownLatch
                    GatewayHandlers handler = new GatewayHandlers(countDownLatch);
                    // context is set before the handler joins the pipeline, so it is already there
                    // when channel events arrive.
                    handler.context = context;
                    gatewayHandler = handler;
                    ch.pipeline().addLast(handler);
                }
            });



            ChannelFuture f = b.connect(host, port);
            // The listener runs when the connect completes. On failure it sends
            // CONNECT_SERVER_ERROR to the app handler and sets the host's data-centre status to 2,
            // and the f.sync() that follows then throws into the catch block.
            f.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        System.out.println("connent server success");
                    } else {
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.CONNECT_SERVER_ERROR, "无法连接到服务器"));
                        CommonUtils.UpdateDataCenterStatus(host, 2);
                    }
                }
            });
            f.sync();

            // Reached only after a successful connect. The socket is published before the blocking
            // wait, so other code can use it while the session runs.
            MyNioSocketChannel myNioSocketChannel = (MyNioSocketChannel) f.channel();
            socket = myNioSocketChannel.getSocket();
            ExecutionMethod.getInstance().sockets.add(socket);
            // Blocks until the gateway connection closes. A normal close does not touch the latch
            // here and only shuts down the event loop group.
            f.channel().closeFuture().sync();
        } catch (Exception e) {
            DataAnalysis.gatewaySuccess.remove(host);
            LogUtils.e(TAG, e.getMessage());
            countDownLatch.countDown();
            e.printStackTrace();
        } finally {
            workerGroup.shutdownGracefully();
        }
    }

    /**
     * Builds the refresh-key request from userInfo and the given entity id through
     * DataManagement.requestParam (run() passes the device uuid) and returns its bytes in the
     * platform default charset. A null userInfo throws NullPointerException.
     */
    public static byte[] getRefreshkey(UserInfo userInfo, String entityid) {
        Map<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("device", "client");
        requestMap.put("userid", userInfo.getUserid());
        requestMap.put("username", userInfo.getUsername());
        requestMap.put("entityid", entityid);
        requestMap.put("refreshkey", userInfo.getRefreshkey());
        String requestStr = DataManagement.requestParam("refreshkey", requestMap);
        return requestStr.getBytes();
    }

}
