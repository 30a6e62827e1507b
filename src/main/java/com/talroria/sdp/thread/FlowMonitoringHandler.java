/*
 * Applies traffic shaping with the given write and read limits and check interval; the
 * per-interval accounting hook is left empty, so nothing is reported.
 */
package com.talroria.sdp.thread;

import io.netty.handler.traffic.ChannelTrafficShapingHandler;
import io.netty.handler.traffic.TrafficCounter;

class FlowMonitoringHandler extends ChannelTrafficShapingHandler {

    public FlowMonitoringHandler(long writeLimit, long readLimit, long checkInterval) {
        super(writeLimit, readLimit, checkInterval);
    }

    @Override
    protected void doAccounting(TrafficCounter counter) {
    }

}
