/*
 * Relays TCP connections accepted by a local listener to a gateway connection. When a client
 * connects, channelActive looks up the real destination stored in SDPConstants.addrMap under the
 * client's source port, registers the connection in serverCtxMap under that port, picks a gateway
 * context for the destination and asks GateWayInterface to open a flow. Each later inbound packet
 * is wrapped in a TCP_DATA_FLOW frame tagged with the source port and written to a gateway
 * context, split into pieces when it reaches MAX_LEN. When the client disconnects, a close-flow
 * request for the same port goes to the gateway, so the source port is the key that ties every
 * step together.
 */
package com.talroria.sdp.handler;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.talroria.sdp.api.GateWayInterface;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.DataManagement;
import com.talroria.sdp.util.InterfaceMethod;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.vo.Address;
import com.talroria.sdp.vo.AddressIpv6;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * One instance may be added to many channels at once, so per-connection state lives in the
 * port-keyed maps of SDPConstants rather than in this object.
 */
@ChannelHandler.Sharable
public class ServerHandler extends ChannelInboundHandlerAdapter {
    private final String TAG = "AIS-SDP";
    private Context context;
    /**
     * Set in channelActive and overwritten by each new connection, so it holds the context of the
     * connection that became active most recently.
     */
    public ChannelHandlerContext ctx;
    /**
     * Largest payload per gateway frame; with the 2 port bytes and the 4 header bytes a full frame
     * is 8192 bytes.
     */
    public static int MAX_LEN = 8186;

    public ServerHandler(Context context){
        this.context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
        LogUtils.d(TAG,"本地监听服务地址："+ctx);
        // The peer's port is the local client's source port, which addrMap, serverCtxMap and the
        // open-flow request all use as the flow key.
        InetSocketAddress inetSocketAddress= (InetSocketAddress) ctx.channel().remoteAddress();
        int sport = inetSocketAddress.getPort();
        String dhost = "";
        ChannelHandlerContext gwctx = null;
        // A dot in the peer's host string selects the IPv4 path; otherwise the addrMap entry is
        // read as AddressIpv6.
        int dotIndex = inetSocketAddress.getHostString().indexOf(".");
        if(dotIndex>-1){
            Address address = (Address) SDPConstants.addrMap.get(String.valueOf(sport));
            // With no stored destination for this port, no flow is opened and the connection stays
            // open but unconnected.
            if(null != address){
                // The destination is packed into one int with the most significant byte first, so
                // its top 8 bits become the first octet of the dotted form.
                int ipaddr = address.getDaddr();
                byte[] ip = new byte[4];
                ip[0] = (byte) ((ipaddr >> 24) & 0xFF);
                ip[1] = (byte) ((ipaddr >> 16) & 0xFF);
                ip[2] = (byte) ((ipaddr >> 8) & 0xFF);
                ip[3] = (byte) (ipaddr & 0xFF);
                // getByAddress with a raw 4-byte array does no name lookup, so this only turns the
                // bytes into dotted text.
                dhost = InetAddress.getByAddress(new byte[]{ip[0],ip[1],ip[2],ip[3]}).getHostAddress();
                int dport = address.getPort();
                // The client context is stored under its source port before the open-flow request
                // is sent.
                SDPConstants.serverCtxMap.put(String.valueOf(sport),ctx);
                // The gateway context is chosen by the destination host here, while the other
                // callbacks choose it by the client's host.
                gwctx = CommonUtils.getGwHost(dhost);
                List<String> domains = CommonUtils.getDnsRecordDomainByIp(dhost);
                String parseIP = CommonUtils.getDNSParsePair(dhost, 2);//解析ip对
                LogUtils.d(TAG,"parseIP--:"+parseIP);
                LogUtils.d(TAG,"dhost--:"+dhost);
                // A non-empty parse pair makes that address, with its own domains, the target of
                // the open-flow.
                if(!parseIP.equals("")){
                    domains = CommonUtils.getDnsRecordDomainByIp(parseIP);//获取目的IP对应域名
                    GateWayInterface.getOpenFlow(parseIP, String.valueOf(dport), sport, domains,gwctx);
                }else{
                    LogUtils.d(TAG,"gwctx--:"+gwctx);
                    //本地监听与网关保持连接
                    GateWayInterface.getOpenFlow(dhost, String.valueOf(dport), sport, domains,gwctx);
                }
            }
        }else{
            // Same steps as the IPv4 branch, with a 16-byte address built from four ints, each
            // unpacked most significant byte first.
            AddressIpv6 address = (AddressIpv6) SDPConstants.addrMap.get(String.valueOf(sport));
            if(null != address){
                int ipaddr1 = address.getDaddr1();
                int ipaddr2 = address.getDaddr2();
                int ipaddr3 = address.getDaddr3();
                int ipaddr4 = address.getDaddr4();
                byte[] ip = new byte[16];
                ip[0] = (byte) ((ipaddr1 >> 24) & 0xFF);
                ip[1] = (byte) ((ipaddr1 >> 16) & 0xFF);
                ip[2] = (byte) ((ipaddr1 >> 8) & 0xFF);
                ip[3] = (byte) (ipaddr1 & 0xFF);

                ip[4] = (byte) ((ipaddr2 >> 24) & 0xFF);
                ip[5] = (byte) ((ipaddr2 >> 16) & 0xFF);
                ip[6] = (byte) ((ipaddr2 >> 8) & 0xFF);
                ip[7] = (byte) (ipaddr2 & 0xFF);

                ip[8] = (byte) ((ipaddr3 >> 24) & 0xFF);
                ip[9] = (byte) ((ipaddr3 >> 16) & 0xFF);
                ip[10] = (byte) ((ipaddr3 >> 8) & 0xFF);
                ip[11] = (byte) (ipaddr3 & 0xFF);

                ip[12] = (byte) ((ipaddr4 >> 24) & 0xFF);
                ip[13] = (byte) ((ipaddr4 >> 16) & 0xFF);
                ip[14] = (byte) ((ipaddr4 >> 8) & 0xFF);
                ip[15] = (byte) (ipaddr4 & 0xFF);

                // A 16-byte array makes getByAddress return an IPv6 address, whose text form is
                // used as the destination host.
                dhost = InetAddress.getByAddress(new byte[]{ip[0],ip[1],ip[2],ip[3],ip[4],ip[5],ip[6],ip[7],ip[8],ip[9],ip[10],ip[11],ip[12],ip[13],ip[14],ip[15]}).getHostAddress();
                int dport = address.getPort();
                SDPConstants.serverCtxMap.put(String.valueOf(sport),ctx);
                gwctx = CommonUtils.getGwHostIpv6(dhost);
                List<String> domains = CommonUtils.getDnsRecordDomainByIp(dhost);
                String parseIP = CommonUtils.getDNSParsePair(dhost, 2);//解析ip对
                LogUtils.d(TAG,"parseIP--:"+parseIP);
                LogUtils.d(TAG,"dhost--:"+dhost);
                // As in the IPv4 branch, a non-empty parse pair replaces the destination and its
                // domain list in the open-flow request.
                if(!parseIP.equals("")){
                    domains = CommonUtils.getDnsRecordDomainByIp(parseIP);//获取目的IP对应域名
                    GateWayInterface.getOpenFlowIpv6(parseIP, String.valueOf(dport), sport, domains, gwctx);
                }else{
                    LogUtils.d(TAG,"gwctx--:"+gwctx);
                    //本地监听与网关保持连接
                    GateWayInterface.getOpenFlowIpv6(dhost, String.valueOf(dport), sport, domains, gwctx);
                }
            }
        }
    }

    public boolean sendMsg(byte[] req){
        // Writes to the most recently activated connection; the result is always true and does not
        // reflect whether the write succeeded.
        ByteBuf m= Unpooled.buffer(req.length);
        m.writeBytes(req);
        ctx.writeAndFlush(m);
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        try {
            InetSocketAddress inetSocketAddress= (InetSocketAddress) ctx.channel().remoteAddress();
            int sport = inetSocketAddress.getPort();
            // The copy below takes every readable byte; the original buffer is released in the
            // finally block, so nothing here may keep a reference to it.
            ByteBuf buf = (ByteBuf) msg;
            int length = buf.readableBytes();
            byte[] rspByte=new byte[length];
            buf.readBytes(rspByte);
            ctx.channel().remoteAddress();
            LogUtils.d(TAG,"本地监听服务通道："+ctx.channel());
            ChannelHandlerContext gwctx = null;
            // Unlike channelActive, the gateway context is looked up by the client's own host
            // string, again choosing IPv4 or IPv6 by the presence of a dot.
            int dotIndex = inetSocketAddress.getHostString().indexOf(".");
            if(dotIndex>-1){
                gwctx = CommonUtils.getGwHost(inetSocketAddress.getHostString());
            }else{
                gwctx = CommonUtils.getGwHostIpv6(inetSocketAddress.getHostString());
            }
            LogUtils.d(TAG,"本地监听服务网关通道："+gwctx.channel());
            // Payloads of MAX_LEN bytes or more go through the loop; exactly MAX_LEN gives a
            // single piece framed the same way as the else branch.
            if(rspByte.length >= MAX_LEN){
                // Ceiling division, e.g. 20000 bytes gives (20000+8185)/8186 = 3 pieces of 8186,
                // 8186 and 3628 bytes.
                int count = (rspByte.length+MAX_LEN-1)/MAX_LEN;
                for(int i=0;i<count;i++){
                    byte[] piece = null;
                    if(i==count-1){
                        int totle = rspByte.length - i*MAX_LEN;
                        piece = new byte[totle];
                        System.arraycopy(rspByte,i*MAX_LEN,piece,0,totle);
                    }else{
                        piece = new byte[MAX_LEN];
                        System.arraycopy(rspByte,i*MAX_LEN,piece,0,MAX_LEN);
                    }
                    // The header's length field counts the piece plus the 2 port bytes.
                    byte[] head = DataManagement.getHead(0, 0,0,ProtocolConstants.TCP_DATA_FLOW,piece.length+2);
                    // The source port is sent big-endian, e.g. 50000 (0xC350) goes out as 0xC3
                    // then 0x50.
                    byte sportHigh = (byte) ((sport & 0xFF00) >> 8); //将高8位转换为byte类型
                    byte sportLow = (byte) (sport & 0xFF); //将低位转换为byte类型
                    byte[] portByte = new byte[2];
                    portByte[0] = sportHigh;
                    portByte[1] = sportLow;
                    // The buffer is sized for the whole payload, but copyOfRange keeps only 4
                    // header bytes, 2 port bytes and this piece, so the layout relies on getHead
                    // returning 4 bytes.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(4+rspByte.length+2);
                    byteBuffer.put(head);
                    byteBuffer.put(portByte);
                    byteBuffer.put(piece);
                    byte[] requestByte = Arrays.copyOfRange(byteBuffer.array(),0,4+piece.length+2);
                    ByteBuf m= Unpooled.buffer(requestByte.length);
                    m.writeBytes(requestByte);
                    // Pieces are written in order on the same gateway context, one frame each.
                    gwctx.writeAndFlush(m);
                }
            }else{
                byte[] head = DataManagement.getHead(0, 0,0,ProtocolConstants.TCP_DATA_FLOW,rspByte.length+2);
                byte sportHigh = (byte) ((sport & 0xFF00) >> 8); //将高8位转换为byte类型
                byte sportLow = (byte) (sport & 0xFF); //将低位转换为byte类型
                byte[] portByte = new byte[2];
                portByte[0] = sportHigh;
                portByte[1] = sportLow;
                ByteBuffer byteBuffer = ByteBuffer.allocate(4+rspByte.length+2);
                byteBuffer.put(head);
                byteBuffer.put(portByte);
                byteBuffer.put(rspByte);
                byte[] requestByte = Arrays.copyOfRange(byteBuffer.array(),0,4+rspByte.length+2);
                ByteBuf m= Unpooled.buffer(requestByte.length);
                m.writeBytes(requestByte);
                gwctx.writeAndFlush(m);
            }
            // Counts the raw client bytes, before any header or port bytes are added.
            SDPConstants.totalUpRateBytes+=length;
            // Requests the next read, which is what keeps data flowing when auto-read is off for
            // this channel.
            ctx.read();
        } finally {
            // Released whether or not forwarding threw, since the bytes were already copied out.
            ReferenceCountUtil.release(msg);
        }
    }
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        ctx.flush();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        InetSocketAddress inetSocketAddress= (InetSocketAddress) ctx.channel().remoteAddress();
        int sport = inetSocketAddress.getPort();
        LogUtils.d(TAG,"本地监听服务，客户端失去连接地址："+ctx.channel()+"--sport:"+sport);
        // The close-flow request carries only the source port that identified the flow when it was
        // opened.
        byte[] reqByte = InterfaceMethod.getCloseFlow(sport);
        SocketAddress socketAddress = ctx.channel().remoteAddress();
        InetSocketAddress inetAddr = (InetSocketAddress) socketAddress;
        ChannelHandlerContext gwctx = null;
        // The gateway context is chosen from the client's host string, the same way as in
        // channelRead.
        int dotIndex = inetSocketAddress.getHostString().indexOf(".");
        if(dotIndex>-1){
            gwctx = CommonUtils.getGwHost(inetAddr.getHostString());
        }else{
            gwctx = CommonUtils.getGwHostIpv6(inetAddr.getHostString());
        }
        ByteBuf m= Unpooled.buffer(reqByte.length);
        m.writeBytes(reqByte);
        gwctx.writeAndFlush(m);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        // Closing an active channel fires channelInactive, which then sends the close-flow request
        // for this port.
        ctx.close();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
    }

}
