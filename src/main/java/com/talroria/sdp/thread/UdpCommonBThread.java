/*
 * Sends one byte payload over UDP to port 55840 on the given host from its own thread, then waits
 * up to 30 seconds for the channel to close before releasing its event loop group. Replies and
 * timeouts go to UdpCommonBHandler, which receives the function string and callback given at
 * construction. Any failure is logged and posted to CommonUtils.appHandler with AUTH_ERR_CODE.
 * Callers must use start(), because run blocks for the whole exchange.
 */
package com.talroria.sdp.thread;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.handler.UdpCommonBHandler;
import com.talroria.sdp.listener.SDPCommonMethodCallBack;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.concurrent.TimeUnit;

public class UdpCommonBThread extends Thread {
    private static final String TAG = "UDP";

    /**
     * Destination host for connect; the port is not configurable here and is always 55840.
     */
    private String host = "";//host
    private byte[] bytes = null;//发送内容
    private EventLoopGroup eventLoopGroup = null;
    private SDPCommonMethodCallBack callBack;
    private String function = "";

    /**
     * Only stores the arguments; no socket or event loop exists until run executes on the started
     * thread.
     */
    public UdpCommonBThread(String host, byte[] bytes, String function, SDPCommonMethodCallBack callBack) {
        this.host = host;
        this.bytes = bytes;
        this.function = function;
        this.callBack = callBack;
    }

    /**
     * Steps run strictly in order: build the channel, connect, write, then block on closeFuture.
     * The 30 second await caps the blocking even if the handler never closes the channel.
     */
    @Override
    public void run() {
        try {
            //创建连接线程组
            eventLoopGroup = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);//设置超时
            bootstrap
                    .group(eventLoopGroup)
                    .channel(NioDatagramChannel.class)
                    .option(ChannelOption.SO_BROADCAST, true)
                    .handler(new ChannelInitializer<NioDatagramChannel>() {
                        @Override
                        protected void initChannel(NioDatagramChannel ch) throws Exception {
                            // Both timeout handlers sit in front of UdpCommonBHandler, so after
                            // 30000 ms without a read or write the timeout exception passes
                            // through that handler and the channel is closed, which also ends the
                            // await below.
                            ch.pipeline().addLast(new ReadTimeoutHandler(30000, TimeUnit.MILLISECONDS));
                            ch.pipeline().addLast(new WriteTimeoutHandler(30000, TimeUnit.MILLISECONDS));
                            ch.pipeline().addLast(new UdpCommonBHandler(function, callBack));
                        }
                    });
            //目标地址
            ChannelFuture future = bootstrap.connect(host, 55840).sync();
            //创建ByteBuf
            ByteBuf byteBuf = Unpooled.buffer();
            //写入数据
            byteBuf.writeBytes(bytes);
            //发送消息
            future.channel().writeAndFlush(byteBuf);
            //等待结束，不结束的话就一直阻塞，再线程里面是无所谓的，
            //但是把这里等待结束的任务放到UI处理会导致UI卡死(不刷新控件)，外部再发送的socket数据还是能接收
            future.channel().closeFuture().await(30 * 1000);

        } catch (InterruptedException e) {
            // An interrupt while in sync() or await() is reported as "异常中断"; the finally block
            // still releases the group.
            LogUtils.d(TAG, "UdpCommonThread Interrupted: " + e.getMessage());
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, "异常中断"));
        } catch (Exception e) {
            LogUtils.d(TAG, "UdpCommonThread Interrupted: " + e.getMessage());
            // Any other failure, such as an unresolvable host thrown from connect, is reported as
            // "网络异常" with the same result code.
            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, "网络异常"));
        } finally {
            //最后释放连接线程组
            eventLoopGroup.shutdownGracefully();
        }
    }
}
