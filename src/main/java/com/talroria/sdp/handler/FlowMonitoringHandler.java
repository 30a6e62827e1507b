/*
 * A Netty traffic-shaping handler that applies the given read and write limits in bytes per second
 * and, once per checkInterval, prints the bytes read and written during the last interval to
 * standard output.
 */
package com.talroria.sdp.handler;

import io.netty.handler.traffic.ChannelTrafficShapingHandler;
import io.netty.handler.traffic.TrafficCounter;

/**
 * Flow量监控处理器
 * */
public class FlowMonitoringHandler extends ChannelTrafficShapingHandler {
    /**
     * writeLimit 上传字节/s，等于0意味着无上限
     * readLimit 下载字节/s，等于0意味着无上限
     * checkInterval 回调函数处理间隔时间ms
     * maxTime 回调函数处理中最长等待时间ms
     * */
    public FlowMonitoringHandler(long writeLimit, long readLimit, long checkInterval, long maxTime) {
        // A checkInterval of 0 disables Netty's traffic counting, so doAccounting is then not
        // called.
        super(writeLimit, readLimit, checkInterval, maxTime);
    }

    @Override
    protected void doAccounting(TrafficCounter counter) {
        // Called by the TrafficCounter at the end of each interval. lastReadBytes and
        // lastWrittenBytes cover that interval only, not running totals.
        System.out.println("上个监控周期读取了" + counter.lastReadBytes() + "个字节" + ",发送了" + counter.lastWrittenBytes() + "个字节");
    }
}
