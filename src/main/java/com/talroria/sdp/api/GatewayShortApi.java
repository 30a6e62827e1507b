/*
 * Manages short gateway connections keyed by source port. shortOnline starts a
 * GatewaySocksShortServer that carries an openflow request. openFlow writes a request to the
 * context stored for that port in SDPConstants.gwShortMap.
 */
package com.talroria.sdp.api;

import android.content.Context;

import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.thread.GatewaySocksShortServer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

/**
 * <b>类描述：</b><br>
 *  网关服务器相关接口
 */
public class GatewayShortApi {

    public static void shortOnline(Context context, byte[] openFlowReq, int sport) {
        GatewaySocksShortServer gatewaySocksShortServer = new GatewaySocksShortServer(context, openFlowReq, sport);
        gatewaySocksShortServer.start();
    }

    public static void openFlow(byte[] openFlowReq, int sport) {
        // Looks the entry up by the port as text, so 8080 becomes "8080"; an entry must exist, or
        // ctx is null and writeAndFlush throws.
        ChannelHandlerContext ctx = (ChannelHandlerContext) SDPConstants.gwShortMap.get(String.valueOf(sport));
        ByteBuf m  = Unpooled.buffer(openFlowReq.length);
        m.writeBytes(openFlowReq);
        ctx.writeAndFlush(m);
    }
}
