/*
 * Builds gateway requests as key/value maps, frames them with getRequestMap and writes them
 * straight onto a given Netty channel context. Each sender fills a map and calls getRequestMap
 * with a method name and a protocol constant. It then copies the frame into a new ByteBuf and
 * calls writeAndFlush. getOpenFlow and getOpenFlowIpv6 build the same fields and differ only in
 * addrtype and log text.
 */
package com.talroria.sdp.api;

import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.DataManagement;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.vo.UserInfo;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GateWayInterface {
    /**
     * Log tag for the instance methods; the static openflow senders log under a fixed tag instead.
     */
    private String TAG = GateWayInterface.class.getSimpleName();

    private static GateWayInterface gateWayInterface;

    /**
     * Creates the instance on the first call and returns it afterwards; only online and address
     * need it, since the rest are static.
     */
    public static GateWayInterface getInstance() {
        if (gateWayInterface == null) {
            gateWayInterface = new GateWayInterface();
        }

        return gateWayInterface;
    }

    public void online(UserInfo userInfo, ChannelHandlerContext ctx){

        Map<String, Object> requestMap = new HashMap<>();

        requestMap.put("userid", userInfo.getUserid());
        requestMap.put("username", userInfo.getUsername());
        // entityid comes from CommonUtils.getUuid rather than from userInfo.
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("accesskey", userInfo.getAccesskey());

        byte[] requestByte = getRequestMap(requestMap, "online", ProtocolConstants.AUTH_ONLINE);
        LogUtils.d(TAG, "网关通道:" + ctx.channel());
        LogUtils.d(TAG, "网关online请求数据:" + JSONObject.toJSONString(requestMap));
        // The buffer holds exactly the frame; once it is passed to writeAndFlush, Netty releases
        // it after the write, so it is not reused here.
        ByteBuf m  = Unpooled.buffer(requestByte.length);
        m.writeBytes(requestByte);
        ctx.writeAndFlush(m);
    }

    public void address(ChannelHandlerContext ctx) {

        Map<String, Object> requestMap = new HashMap<>();

        requestMap.put("mode", "tunnat");
        byte[] requestByte = getRequestMap(requestMap, "address", ProtocolConstants.ADDRESS_CONFIG);
        ByteBuf m  = Unpooled.buffer(requestByte.length);
        m.writeBytes(requestByte);
        ctx.writeAndFlush(m);
    }

    public static void getOpenFlow(String dhost, String dport, int sport, List<String> domains, ChannelHandlerContext ctx) {
        //openflow请求内容
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("platform", "android");
        requestMap.put("appname", "unknown");
        requestMap.put("appsign", "unknown");
        requestMap.put("addrtype", "IPv4");
        requestMap.put("mac", CommonUtils.getNewMac());
        requestMap.put("dhost", dhost);
        requestMap.put("dport", dport);
        requestMap.put("sport", sport);

        // The domain list is sent as an array; domains must be non-null, because toArray is called
        // on it directly.
        requestMap.put("dname", domains.toArray());

        LogUtils.d("AIS-SDP", "OpenFlow请求ipv4数据:" + JSONObject.toJSONString(requestMap));

        byte[] requestByte = getRequestMap(requestMap, "openflow", ProtocolConstants.OPEN_FLOW);

        ByteBuf m  = Unpooled.buffer(requestByte.length);
        m.writeBytes(requestByte);
        ctx.writeAndFlush(m);
    }

    public static void getOpenFlowIpv6(String dhost, String dport, int sport, List<String> domains, ChannelHandlerContext ctx) {
        //openflow请求内容
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("platform", "android");
        requestMap.put("appname", "unknown");
        requestMap.put("appsign", "unknown");
        requestMap.put("addrtype", "IPv6");
        requestMap.put("mac", CommonUtils.getNewMac());
        requestMap.put("dhost", dhost);
        requestMap.put("dport", dport);
        requestMap.put("sport", sport);

        requestMap.put("dname", domains.toArray());

        LogUtils.d("AIS-SDP", "OpenFlow请求ipv6数据:" + JSONObject.toJSONString(requestMap));

        byte[] requestByte = getRequestMap(requestMap, "openflow", ProtocolConstants.OPEN_FLOW);

        ByteBuf m  = Unpooled.buffer(requestByte.length);
        m.writeBytes(requestByte);
        ctx.writeAndFlush(m);
    }

    /**
     * requestParam turns the method name and map into the body string, and getHead builds the head
     * from the protocol and the body's byte length; for example, a 30-byte body yields a 34-byte
     * frame.
     */
    public static byte[] getRequestMap(Map<String, Object> requestMap, String mothod, int protocol) {

        String requestStr = DataManagement.requestParam(mothod, requestMap);
        // Body length is counted in bytes of the default charset, not in characters, so multi-byte
        // text such as Chinese makes it longer than requestStr.length().
        byte[] headByte = DataManagement.getHead(0, 0, 0, protocol, requestStr.getBytes().length);
        // Sized to the whole frame: the 4-byte head plus the body.
        ByteBuffer buf = ByteBuffer.allocate(4 + requestStr.getBytes().length);
        // If getHead returned more than 4 bytes, the later put would overflow the buffer and throw
        // BufferOverflowException; fewer bytes would leave zeros at the end.
        buf.put(headByte);
        buf.put(requestStr.getBytes());
        // 4字节报文头 + 请求体
        return Arrays.copyOfRange(buf.array(), 0, 4 + requestStr.getBytes().length);
    }
}
