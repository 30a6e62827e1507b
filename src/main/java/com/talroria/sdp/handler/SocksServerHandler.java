/*
 * Runs a minimal SOCKS5 server whose per-connection stage is kept in SDPConstants.typeMap under
 * the client's source port. Stage 1 answers the greeting; stage 2 parses the connect request,
 * registers the client context in serverCtxMap and hands an open-flow request to
 * GatewayShortApi.shortOnline; stage 3 wraps client data in TCP_DATA_FLOW frames sent on the
 * gateway context stored in gwShortMap. This handler itself only moves a port from stage 1 to 2;
 * stage 3 runs once typeMap holds 3 for that port. On disconnect it closes the registered client
 * channel, sends a close-flow request and drops the port's gateway entry.
 */
package com.talroria.sdp.handler;

import android.content.Context;

import com.talroria.sdp.api.GatewayShortApi;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.DataManagement;
import com.talroria.sdp.util.InterfaceMethod;
import com.talroria.sdp.util.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocksServerHandler extends ChannelInboundHandlerAdapter {
    /**
     * Set in channelActive; channelRead and channelInactive take the source port from this context
     * rather than from their ctx argument.
     */
    public ChannelHandlerContext ctx;
    private static final String TAG = "SOCKET-SERVER";
    private int sport = 0;
    /**
     * Filled from the connect request in stage 2; an address type other than 1 or 3 leaves the
     * previous values in place.
     */
    private String dhost = "";
    private int dport = 0;
    /**
     * SOCKS address-type codes, compared as decimal strings against byte 3 of the connect request.
     */
    private static String IPV4_TYPE = "1";
    private static String FQDN_TYPE = "3";
    private Context context;
    public static int MAX_LEN = 8186;

    public SocksServerHandler(Context context){
        this.context = context;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
        LogUtils.d(TAG,"channelActive--socketserver--"+ctx);
        InetSocketAddress inetSocketAddress= (InetSocketAddress) this.ctx.channel().remoteAddress();
        int sport = inetSocketAddress.getPort();
        int type = 1;
        // Each new connection starts at stage 1.
        SDPConstants.typeMap.put(String.valueOf(sport), type);
        // Asks for the first packet explicitly, which matters when auto-read is off.
        ctx.read();
    }

    public boolean sendMsg(byte[] req){
        ByteBuf m=Unpooled.buffer(req.length);
        m.writeBytes(req);
        ctx.writeAndFlush(m);
        return true;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        try {
            LogUtils.d(TAG,"socks读取数据包通道----"+ctx.channel());
            InetSocketAddress inetSocketAddress= (InetSocketAddress) this.ctx.channel().remoteAddress();
            int sport = inetSocketAddress.getPort();
            ByteBuf buf = (ByteBuf) msg;
            int length = buf.readableBytes();
            byte[] rspByte=new byte[length];
            buf.readBytes(rspByte);
            // A port with no typeMap entry throws here. The catch below logs it, drops the packet
            // and closes the connection.
            int type = Integer.parseInt(SDPConstants.typeMap.get(String.valueOf(sport)).toString());
            LogUtils.d(TAG,"初始--源端口:"+sport+"--数据包类型--："+type);
            switch (type){
                case 1:
                    // Byte 0 is the SOCKS version; any other value sends nothing and leaves the
                    // port at stage 1.
                    int ver = rspByte[0];
                    LogUtils.d(TAG,"ver:"+ver);
                    if(ver == 0x05){
                        // The reply 0x05 0x00 selects the no-authentication method, so the client
                        // goes straight to its connect request.
                        byte[] firstAckMessage = new byte[2];
                        firstAckMessage[0] = 0x05;
                        firstAckMessage[1] = 0x00;
                        ByteBuf m=Unpooled.buffer(firstAckMessage.length);
                        m.writeBytes(firstAckMessage);
                        ctx.writeAndFlush(m);
                        type = 2;
                        SDPConstants.typeMap.put(String.valueOf(sport), type);
                        ctx.read();
                    }
                    break;
                case 2:
                    // Byte 3 is the address type; bytes 0 to 2 of the request are not checked.
                    String types = byte2int(rspByte[3])+"";
                    if(types.equals(IPV4_TYPE)){//IPV4形式
                        dhost = byte2int(rspByte[4])+"."+byte2int(rspByte[5])+"."+byte2int(rspByte[6])+"."+byte2int(rspByte[7]);
                        // The port is big-endian, e.g. bytes 0x01 0xBB give 1*256+187 = 443.
                        dport = byte2int(rspByte[8])*256+byte2int(rspByte[9]);
                    }
                    if(types.equals(FQDN_TYPE)){
                        int len = byte2int(rspByte[4]);
                        byte[] hostByte = new byte[len];
                        System.arraycopy(rspByte,5,hostByte,0,len);
                        dhost = new String(hostByte);
                        // For a domain name the port is taken from the last two bytes, which
                        // assumes the packet ends right after it.
                        dport = byte2int(rspByte[rspByte.length-2])*256 + byte2int(rspByte[rspByte.length-1]);
                    }
                    LogUtils.d(TAG,"第2步--源端口:"+sport);
                    SDPConstants.serverCtxMap.put(String.valueOf(sport),ctx);
                    String addrtype = "IPv4";
                    List<String> domains = new ArrayList<String>();
                    // A host that checkDomain accepts is sent as FQDN with itself as the only
                    // domain; otherwise the type is IPv4 with an empty domain list.
                    if(CommonUtils.checkDomain(dhost)){
                        addrtype = "FQDN";
                        domains.add(dhost);
                    }
                    byte[] openFlowReq = InterfaceMethod.getOpenFlow(dhost, String.valueOf(dport), sport, addrtype, domains);
                    // No SOCKS reply is written here and the stage stays at 2 within this handler.
                    GatewayShortApi.shortOnline(this.context,openFlowReq,sport);
                    break;
                case 3:
                    // Same frame as in ServerHandler: a 4-byte header whose length counts the
                    // payload plus 2 big-endian port bytes, but with no splitting by MAX_LEN.
                    byte[] head = DataManagement.getHead(0, 0,0,ProtocolConstants.TCP_DATA_FLOW,rspByte.length+2);
                    byte sportHigh = (byte) ((sport & 0xFF00) >> 8); //将高8位转换为byte类型
                    byte sportLow = (byte) (sport & 0xFF); //将低位转换为byte类型
                    LogUtils.d(TAG,"第3步--源端口:"+sport);
                    byte[] portByte = new byte[2];
                    portByte[0] = sportHigh;
                    portByte[1] = sportLow;
                    ByteBuffer byteBuffer = ByteBuffer.allocate(4+rspByte.length+2);
                    byteBuffer.put(head);
                    byteBuffer.put(portByte);
                    byteBuffer.put(rspByte);
                    byte[] requestByte = Arrays.copyOfRange(byteBuffer.array(),0,4+rspByte.length+2);
                    ChannelHandlerContext gwctx = (ChannelHandlerContext) SDPConstants.gwShortMap.get(String.valueOf(sport));
                    LogUtils.d(TAG,"第3步--源端口:"+sport+"[gwctx:"+gwctx+"]");
                    // Data is dropped when no live gateway context is registered for the port.
                    if(gwctx!=null&&gwctx.channel().isActive()){
                        ByteBuf m= Unpooled.buffer(requestByte.length);
                        m.writeBytes(requestByte);
                        LogUtils.d(TAG,"第3步--源端口:"+sport+"[gwctx:"+gwctx+" --- 通道写入]");
                        gwctx.writeAndFlush(m);
                        gwctx.read();
                    }
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
            // Any failure, such as a packet shorter than the offsets read above, closes the client
            // connection.
            ctx.close();
        } finally {
            ReferenceCountUtil.release(msg);
        }
    }
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        LogUtils.d(TAG,"socks读取数据包完成:"+ctx);
        // Requests the next packet after each batch so the handshake and data stages keep reading.
        ctx.read();
    }
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        LogUtils.d(TAG,"userEventTriggered-----"+ctx+"----"+evt);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LogUtils.d(TAG,"socks读取通道失去连接:"+ctx);
        super.channelInactive(ctx);
        InetSocketAddress inetSocketAddress= (InetSocketAddress) this.ctx.channel().remoteAddress();
        int sport = inetSocketAddress.getPort();
        byte[] reqByte = InterfaceMethod.getCloseFlow(sport);
        // The context registered in stage 2 is closed and its entry removed so the port key is
        // free again.
        ChannelHandlerContext socksctx = (ChannelHandlerContext) SDPConstants.serverCtxMap.get(String.valueOf(sport));
        if(socksctx!=null){
            socksctx.channel().close();
            SDPConstants.serverCtxMap.remove(String.valueOf(sport));
        }
        ChannelHandlerContext gwctx = (ChannelHandlerContext) SDPConstants.gwShortMap.get(String.valueOf(sport));
        // 握手未完成时还没有网关通道
        if(gwctx!=null){
            ByteBuf m = Unpooled.buffer(reqByte.length);
            m.writeBytes(reqByte);
            gwctx.writeAndFlush(m);
        }
        // Removed even if it was never added.
        SDPConstants.gwShortMap.remove(String.valueOf(sport));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LogUtils.d(TAG,"socks读取通道异常："+ctx.channel());
        cause.printStackTrace();
        ctx.close();
    }

    public int byte2int(byte b){
        // Unsigned value of the byte, e.g. (byte)0xBB is -69 as a byte and 187 here.
        return b&0xff;
    }
}
