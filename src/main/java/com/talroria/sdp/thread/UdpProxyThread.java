/*
 * Opens a UDP channel to host:port and builds a "proxyapiV2" request. The request carries the
 * third-party URL, method, header and body currently held by the ExecutionMethod singleton. The
 * request is framed by UdpClientUtils.getData, sent once, and the thread then waits up to 15
 * seconds for the channel to close. Replies go to UdpProxyHandler, which is given this object's
 * bytes field and a reference to this thread. A failed connect future is reported with
 * CONNECT_SERVER_ERROR. An interrupt is rethrown unchecked after the event loop group is shut
 * down.
 */
package com.talroria.sdp.thread;

import com.talroria.idas.alice.core.encode.Base64;
import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.handler.UdpProxyHandler;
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

/**
 * 第三方调用proxyapi调用
 */
public class UdpProxyThread extends Thread {
    private String host = "";//host
    private int port = 0;

    /**
     * Holds this same instance so that the anonymous initializer can pass the thread to
     * UdpProxyHandler.
     */
    private Thread thread;
    private byte[] bytes = null;//发送内容
    private static final int PacketMaxSize = 8188;

    private EventLoopGroup eventLoopGroup = null;

    /**
     * Only the target is set here; what gets sent is read from ExecutionMethod when run executes.
     */
    public UdpProxyThread(String host, int port) {
        this.host = host;
        this.port = port;
        thread = this;
    }

    @Override
    public void run() {
        LogUtils.d("AIS-SDP", "UdpProxyThread---run");
        try {
            //创建连接线程组
            eventLoopGroup = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            // Options are set on the same bootstrap before connect, so their order in the chain
            // does not matter.
            bootstrap
                    .group(eventLoopGroup)
                    .channel(NioDatagramChannel.class)
                    .option(ChannelOption.SO_BROADCAST, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)//设置超时
                    .handler(new ChannelInitializer<NioDatagramChannel>() {
                        @Override
                        protected void initChannel(NioDatagramChannel ch) throws Exception {
                            // The 5000 ms timeouts are shorter than the 15 second await, so with
                            // no reply the timeout handler closes the channel well before the wait
                            // would end.
                            ch.pipeline().addLast(new ReadTimeoutHandler(5000, TimeUnit.MILLISECONDS));
                            ch.pipeline().addLast(new WriteTimeoutHandler(5000, TimeUnit.MILLISECONDS));
                            ch.pipeline().addLast(new UdpProxyHandler(bytes, thread));
                        }
                    });
            //目标地址
            ChannelFuture future = bootstrap.connect(host, port).sync();
            // The future is already complete after sync(), so this listener is notified as soon as
            // it is added.
            future.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        LogUtils.d("AIS-SDP", "透传通道创建成功");
                    } else {
                        // Connect failure uses CONNECT_SERVER_ERROR rather than the AUTH_ERR_CODE
                        // used by the other UDP threads.
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.CONNECT_SERVER_ERROR, "无法连接到服务器"));
                        eventLoopGroup.shutdownGracefully();
                    }
                }
            });
            LogUtils.d("AIS-SDP", "透传通道创建地址：" + future.channel());

            // These four values are read when run executes, so they must be set on ExecutionMethod
            // before start() is called.
            String requrl = ExecutionMethod.getInstance().getThirdRequrl();
            String method = ExecutionMethod.getInstance().getThirdMethod();
            Object header = ExecutionMethod.getInstance().getThirdHeader();
            Object body = ExecutionMethod.getInstance().getThirdAuthData();

            Map<String, Object> requestMap = new HashMap<String, Object>();
            requestMap.put("version", "v1.0");
            requestMap.put("platform", "android");
            requestMap.put("entityid", CommonUtils.getUuid());
            requestMap.put("requrl", requrl);
            requestMap.put("method", method);
            requestMap.put("header", header);

            // Body rules: a String that parses as JSON goes into "data" unchanged. A String that
            // does not parse, such as "a=1", is Base64 encoded into "dataString" with "isString"
            // set to true. A non-String object goes into "data" as it is, and null becomes an
            // empty string.
            if (body != null) {
                if (body instanceof String) {
                    try {
                        // The parsed result is discarded; the call only tests whether the string
                        // is JSON.
                        JSONObject.parseObject(body.toString());
                        requestMap.put("data", body);
                    } catch (Exception e) {
                        LogUtils.e("AIS-SDP", "proxyapi body not json");
                        requestMap.put("isString", true);
                        requestMap.put("dataString", Base64.encode2String(body.toString()));
                    }
                } else {
                    requestMap.put("data", body);
                }
            } else {
                requestMap.put("data", "");
            }

            // DataManagement.requestParam wraps the map as a request named "proxyapiV2".
            String requestStr = DataManagement.requestParam("proxyapiV2", requestMap);
            //创建ByteBuf
            ByteBuf byteBuf = Unpooled.buffer();
            //写入数据
            byteBuf.writeBytes(UdpClientUtils.getData("UDP", requestStr.getBytes()));
            //发送消息
            future.channel().writeAndFlush(byteBuf);

            //等待结束，不结束的话就一直阻塞，再线程里面是无所谓的，
            //但是把这里等待结束的任务放到UI处理会导致UI卡死(不刷新控件)，外部再发送的socket数据还是能接收
            future.channel().closeFuture().await(15 * 1000);
        } catch (InterruptedException e) {
            // The interrupt is rethrown as an unchecked exception after finally shuts the group
            // down, and nothing is posted to appHandler. Other exceptions are not caught here and
            // propagate out of run.
            throw new RuntimeException(e);
        } finally {
            //最后释放连接线程组
            eventLoopGroup.shutdownGracefully();
        }
    }
}
