/*
 * Sends one third-party authentication request through the gateway over UDP and waits for the
 * reply. run sets up a Netty datagram pipeline ending in UdpThirdAuthHandler, which receives this
 * thread, and connects. It then builds a request map from the URL, method, header and body stored
 * in the ExecutionMethod singleton, plus device and user fields. The map is wrapped as a
 * thirdauthV2 command by DataManagement.requestParam, framed by UdpClientUtils and written. The
 * thread then waits up to 15 seconds for the channel to close, and the event loop group is shut
 * down on every exit.
 */
package com.talroria.sdp.thread;

import com.talroria.idas.alice.core.encode.Base64;
import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.handler.UdpThirdAuthHandler;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.DataManagement;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.UdpClientUtils;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UdpThirdAuthThread extends Thread {
    private String host = "";
    private int port = 0;
    /**
     * Always equal to this; passed to each UdpThirdAuthHandler the pipeline creates.
     */
    private Thread thread;
    private byte[] bytes = null;
    private static final int PacketMaxSize = 8188;
    private EventLoopGroup eventLoopGroup = null;

    public UdpThirdAuthThread(String host, int port) {
        this.host = host;
        this.port = port;
        this.thread = this;
    }


    public void run() {
        LogUtils.d("AIS-SDP", "UdpProxyThread---run");

        try {
            eventLoopGroup = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(eventLoopGroup)
                    .channel(NioDatagramChannel.class)
                    .option(ChannelOption.SO_BROADCAST, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                    .handler(new ChannelInitializer<NioDatagramChannel>() {
                        @Override
                        protected void initChannel(NioDatagramChannel ch) throws Exception {
                            // Timeouts here are 5 seconds; either one closes the channel, and so
                            // ends the 15-second wait below when the channel goes quiet.
                            ch.pipeline().addLast(new ReadTimeoutHandler(5000L, TimeUnit.MILLISECONDS));
                            ch.pipeline().addLast(new WriteTimeoutHandler(5000L, TimeUnit.MILLISECONDS));
                            ch.pipeline().addLast(new UdpThirdAuthHandler(bytes, thread));
                        }
                    });

            // sync rethrows a failed connect; only InterruptedException is caught, so any other
            // failure escapes run after the finally block shuts the group down.
            ChannelFuture future = bootstrap.connect(host, port).sync();
            future.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        LogUtils.d("AIS-SDP", "透传通道创建成功");
                    } else {
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.CONNECT_SERVER_ERROR, "无法连接到服务器"));
                        eventLoopGroup.shutdownGracefully();
                    }
                }
            });
            LogUtils.d("AIS-SDP", "透传通道创建地址：" + future.channel());
            String requrl = ExecutionMethod.getInstance().getThirdRequrl();
            String method = ExecutionMethod.getInstance().getThirdMethod();
            Object header = ExecutionMethod.getInstance().getThirdHeader();
            Object body = ExecutionMethod.getInstance().getThirdAuthData();
            // requestMap becomes the content of the thirdauthV2 command, and its keys are the
            // field names sent to the gateway.
            Map<String, Object> requestMap = new HashMap<>();
            requestMap.put("version", "v1.0");
            requestMap.put("platform", "android");
            requestMap.put("entityid", CommonUtils.getUuid());
            requestMap.put("username", ExecutionMethod.getInstance().getUsername());
            requestMap.put("requrl", requrl);
            requestMap.put("method", method);
            requestMap.put("header", header);
            // The body is sent in one of three ways: a null body becomes an empty string under
            // data, a non-String object goes under data as it is, and a String is tested below.
            if (body != null) {
                if (body instanceof String) {
                    try {
                        // Parsed only to test the text; the result is discarded and the original
                        // string, not a parsed object, goes under data. For example, the body abc
                        // fails to parse, so isString is set to true and its Base64 form is sent
                        // under dataString instead.
                        JSONObject.parseObject(body.toString());
                        requestMap.put("data", body);
                    } catch (Exception e) {
                        LogUtils.e("AIS-SDP", "thirdAuthV4 body not json");
                        requestMap.put("isString", true);
                        requestMap.put("dataString", Base64.encode2String(body.toString()));
                    }
                } else {
                    requestMap.put("data", body);
                }
            } else {
                requestMap.put("data", "");
            }

            String requestStr = DataManagement.requestParam("thirdauthV2", requestMap);
            ByteBuf byteBuf = Unpooled.buffer();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byteBuf.writeBytes(UdpClientUtils.getData("UDP", requestStr.getBytes()));

            future.channel().writeAndFlush(byteBuf);
            // The await result is ignored, so after 15 seconds the thread moves on whether or not
            // the handler has closed the channel.
            future.channel().closeFuture().await(15000);
        } catch (InterruptedException e) {
            // Wrapped as unchecked because run cannot throw checked exceptions; the thread then
            // ends with it once the finally block has run.
            throw new RuntimeException(e);
        } finally {
            eventLoopGroup.shutdownGracefully();
        }
    }
}
