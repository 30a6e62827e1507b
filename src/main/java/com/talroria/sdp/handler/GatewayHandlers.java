/*
 * Runs one gateway connection of the tunnel client as a Netty inbound handler. On activation it
 * sends an SPA packet and an online request, registers the context in ExecutionMethod's
 * gwChannelMap and marks that data center as up. Incoming frames are routed on their second byte:
 * IP packets are written back to SDPService.vpnOutput, and DNS replies among them may have answer
 * addresses rewritten to fake IPs recorded through CommonUtils; flow-control and data frames are
 * matched by port to local contexts in SDPConstants.serverCtxMap; other frames go to
 * GwDataAnalysis. Exceptions and handler removal count down the shared latch, and only when it is
 * zero and DataAnalysis.gatewaySuccess is empty do they close the controller connection and the
 * VPN.
 */
package com.talroria.sdp.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.talroria.sdp.api.GateWayInterface;
import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.service.SDPService;
import com.talroria.sdp.thread.ControllerThread;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.DataAnalysis;
import com.talroria.sdp.util.DataPackageUtils;
import com.talroria.sdp.util.GwDataAnalysis;
import com.talroria.sdp.util.InterfaceMethod;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.NetworkUtils;
import com.talroria.sdp.util.UdpClientUtils;
import com.talroria.sdp.vo.CommonResult;
import com.talroria.sdp.vo.DNSParsePair;
import com.talroria.sdp.vo.DNSRecord;
import com.talroria.sdp.vo.UserInfo;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class GatewayHandlers extends ChannelInboundHandlerAdapter {
    private final String TAG="AIS-SDP";
    /**
     * Written only by channelActive and read by sendMsg; the assignments to ctx inside channelRead
     * change that method's parameter, not this field.
     */
    public ChannelHandlerContext ctx;
    public Context context;
    public volatile Map<String,SDPListener> listeners = new HashMap<>();
    /**
     * Set by exceptionCaught's full teardown so that handlerRemoved for the same handler skips a
     * second teardown and the DISCONNECT message.
     */
    public boolean isExceptionLogout =false;
    /**
     * Set true only after channelActive has sent the online request; in this class it is otherwise
     * only logged.
     */
    public boolean isConnect =false;

    /**
     * Counted down once in exceptionCaught and once in handlerRemoved, and handed to
     * GwDataAnalysis for frames this class does not handle itself; teardown proceeds only once its
     * count has reached zero.
     */
    private  CountDownLatch countDownLatch;
    public GatewayHandlers(CountDownLatch countDownLatch){
        this.countDownLatch=countDownLatch;
    }

    /**
     * Order matters here: ctx is stored first so sendMsg can write, the SPA packet goes out before
     * the online request, and the host is marked connected (status 1) only after both were sent.
     */
    @SuppressLint("NewApi")
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception  {
        try {
            this.ctx = ctx;
            // The SPA packet is built with an empty payload.
            byte[] spaReq = UdpClientUtils.getData("SPA", new byte[0]);
            sendMsg(spaReq);

            LogUtils.d(TAG,"gateway--spa。。"+ctx);
            SocketAddress socketAddress = ctx.channel().remoteAddress();
            InetSocketAddress inetAddr = (InetSocketAddress) socketAddress;
            // Keyed by the gateway's host string, so other code can look up this gateway's context
            // by address.
            ExecutionMethod.getInstance().gwChannelMap.put(inetAddr.getHostString(),ctx);
            UserInfo userInfo = CommonUtils.getUserInfo();
            if(TextUtils.isEmpty(userInfo.getUsername())){
                userInfo.setUsername(CommonUtils.getLoginUserName());
            }
            CommonUtils.setUserInfo(JSONObject.toJSONString(userInfo));
            GateWayInterface.getInstance().online(userInfo,ctx);
            LogUtils.d(TAG,"发送上线请求地址："+ctx);
            LogUtils.d(TAG,"网关地址："+inetAddr.getHostString());
            isConnect=true;
            // Counts activations; each successful channelActive adds one.
            DataAnalysis.SUCCESS_NUM++;
            CommonUtils.UpdateDataCenterStatus(inetAddr.getHostString(),1);

        } catch (Exception e) {
            // A failure is only printed; any steps after the failing one, such as setting
            // isConnect or the status update, are skipped.
            e.printStackTrace();
        }
    }
    /**
     * Copies req into a new buffer and writes it only once channelActive has stored ctx; it
     * returns true whether or not the write happened.
     */
    public boolean sendMsg(byte[] req){
        ByteBuf outBuf = Unpooled.buffer(req.length);
        outBuf.writeBytes(req);
        if(ctx!=null&&ctx.channel()!=null) {
            ctx.writeAndFlush(outBuf);
        }

        return true;
    }
    /**
     * Frames carry the protocol in byte 1, a big-endian body length in bytes 2 and 3, and the body
     * from byte 4 (see readBody); TCP_DATA_FLOW instead has a 2-byte port in bytes 4 and 5 and the
     * body from byte 6.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws UnsupportedEncodingException {

        //以下几种情况，服务端直接回复，不调用dz返回值处理方法
        try {
            // The whole readable content is copied out, so nothing depends on msg after the
            // release in the finally block.
            ByteBuf buf = (ByteBuf) msg;
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            // With fewer than two bytes there is no protocol byte to dispatch on.
            if (bytes.length < 2) {
                return;
            }
            // protocol is the unsigned value of byte 1 and is passed to GwDataAnalysis, while
            // resProtocol keeps the signed byte for the comparisons with the ProtocolConstants
            // values.
            int protocol = 0;
            protocol |= bytes[1] & 0xff;
            byte resProtocol = bytes[1];
            if (resProtocol == ProtocolConstants.IP_DATAFLOW) {//IP数据包返回处理，写回VPN
                InetSocketAddress inetSocketAddress = (InetSocketAddress) ctx.channel().remoteAddress();

                byte[] bodyByte = readBody(bytes);
                if (bodyByte == null) {
                    return;
                }
                // Counts the whole frame, header included, toward the download total.
                SDPConstants.totalDownRateBytes = SDPConstants.totalDownRateBytes + bytes.length;
                // The IP version is the high nibble of the first byte; any value other than 4 is
                // handled as IPv6.
                int version = (bodyByte[0] & 0xFF) >> 4;
                try {
                if (version == 4) {
                     // In an IPv4 header the source address occupies bytes 12 to 15.
                     InetAddress saddr = InetAddress.getByAddress(new byte[]{bodyByte[12], bodyByte[13], bodyByte[14], bodyByte[15]});
                     int sport = 0;
                     int dport = 0;
                     // The header length is the low nibble counted in 4-byte words, for example
                     // 0x45 gives 5 * 4 = 20 bytes.
                     int ip_hdrlen = (bodyByte[0] & 0xf) * 4;//ip首部长度

                     // The first four bytes after the IP header are taken as the source and
                     // destination ports, which is where UDP and TCP both put them.
                     sport = ((int) bodyByte[ip_hdrlen] & 0xff) << 8 | ((int) bodyByte[ip_hdrlen+1] & 0xff);
                     dport = ((int) bodyByte[ip_hdrlen + 2] & 0xff) << 8 | ((int) bodyByte[ip_hdrlen + 3] & 0xff);
                     // DNS handling only runs for packets whose source address
                     // CommonUtils.getDomainFlag accepts, and only when either port is 53, the DNS
                     // port.
                     if(CommonUtils.getDomainFlag(saddr.getHostAddress())) {
                     if (dport == 53 || sport == 53) {
                         // chanageBackUdp works on bodyByte in place, before the DNS payload is
                         // copied out of it.
                         DataPackageUtils.chanageBackUdp(bodyByte);
                         // The DNS message starts after the IP header and the 8-byte UDP header,
                         // for example at 20 + 8 = 28.
                         byte[] dnsBody = Arrays.copyOfRange(bodyByte, (ip_hdrlen + 8), bodyByte.length);
                         DNSParsePair  dnsParsePair =handleData(dnsBody);
                         LogUtils.d(TAG,"dnsParsePair--ipv6--:"+dnsParsePair);
                         if(dnsParsePair!=null) {
                             // The indices returned by handleData are offsets inside the DNS
                             // message, so ip_hdrlen + 8 is added to reach the same bytes in
                             // bodyByte.
                             int[] IndexArry = dnsParsePair.getParseIPIndex();
                             if(IndexArry!=null&&IndexArry.length>0)
                             {
                                 DataPackageUtils.chanageBackFakeIp(bodyByte, dnsParsePair.getFakeIP(), IndexArry);
                                 // Reads back the four rewritten address bytes only to log them.
                                 InetAddress fakeAddr = InetAddress.getByAddress(new byte[]{bodyByte[ip_hdrlen+8+IndexArry[0]], bodyByte[ip_hdrlen+8+IndexArry[1]], bodyByte[ip_hdrlen+8+IndexArry[2]], bodyByte[ip_hdrlen+8+IndexArry[3]]});
                                 LogUtils.d(TAG,"替换后的fakeip---:"+fakeAddr.getHostAddress());

                             }

                         }
                     }
                   }
                }else {
                    // In an IPv6 header the source address occupies bytes 8 to 23.
                    InetAddress saddr = InetAddress.getByAddress(new byte[]{bodyByte[8], bodyByte[9], bodyByte[10],bodyByte[11],
                                                      bodyByte[12], bodyByte[13], bodyByte[14],bodyByte[15],
                                                      bodyByte[16], bodyByte[17], bodyByte[18],bodyByte[19],
                                                      bodyByte[20], bodyByte[21], bodyByte[22],bodyByte[23]});
                    // The transport header is taken to start right after the fixed 40-byte IPv6
                    // header.
                    int ip_hdrlen=40;
                    int sport = ((int) bodyByte[ip_hdrlen] & 0xff) << 8 | ((int) bodyByte[ip_hdrlen+1] & 0xff);
                    int dport = ((int) bodyByte[ip_hdrlen + 2] & 0xff) << 8 | ((int) bodyByte[ip_hdrlen + 3] & 0xff);
                    if(CommonUtils.getDomainFlagIpv6(saddr.getHostAddress())) {
                        if (dport == 53 || sport == 53) {
                            DataPackageUtils.chanageBackUdpIpv6(bodyByte);
                            byte[] dnsBody = Arrays.copyOfRange(bodyByte, (ip_hdrlen + 8), bodyByte.length);
                            DNSParsePair  dnsParsePair =handleData(dnsBody);
                            LogUtils.d(TAG,"dnsParsePair--ipv6--:"+dnsParsePair);
                            if(dnsParsePair!=null) {
                                int[] IndexArry = dnsParsePair.getParseIPIndex();
                                if(IndexArry!=null&&IndexArry.length>0) {
                                    DataPackageUtils.chanageBackFakeIpv6(bodyByte, dnsParsePair.getFakeIP(), IndexArry);
                                    // Reads back the sixteen rewritten address bytes only to log
                                    // them.
                                    InetAddress fakeAddr = InetAddress.getByAddress(new byte[]{bodyByte[ip_hdrlen + 8 + IndexArry[0]], bodyByte[ip_hdrlen + 8 + IndexArry[1]], bodyByte[ip_hdrlen + 8 + IndexArry[2]], bodyByte[ip_hdrlen + 8 + IndexArry[3]],
                                            bodyByte[ip_hdrlen + 8 + IndexArry[4]], bodyByte[ip_hdrlen + 8 + IndexArry[5]], bodyByte[ip_hdrlen + 8 + IndexArry[6]], bodyByte[ip_hdrlen + 8 + IndexArry[7]],
                                            bodyByte[ip_hdrlen + 8 + IndexArry[8]], bodyByte[ip_hdrlen + 8 + IndexArry[9]], bodyByte[ip_hdrlen + 8 + IndexArry[10]], bodyByte[ip_hdrlen + 8 + IndexArry[11]],
                                            bodyByte[ip_hdrlen + 8 + IndexArry[12]], bodyByte[ip_hdrlen + 8 + IndexArry[13]], bodyByte[ip_hdrlen + 8 + IndexArry[14]], bodyByte[ip_hdrlen + 8 + IndexArry[15]]});
                                    LogUtils.d(TAG,"替换后的fakeipv6---:" + fakeAddr.getHostAddress());
                                }
                            }
                        }
                    }
                }
                } finally {
                    // Runs in finally, so the packet, rewritten or not, reaches the VPN output
                    // even when DNS parsing throws; it only fails to arrive when readBody returned
                    // null before this try.
                    try {
                        SDPService.vpnOutput.write(bodyByte);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else if (resProtocol == ProtocolConstants.CLOSE_FLOW) {//closeflow 强制关闭链接
                byte[] bodyByte = readBody(bytes);
                if (bodyByte == null) {
                    return;
                }
                String text = new String(bodyByte);
                LogUtils.d(TAG, "网关返回数据：" + text);
                // The body is JSON parsed with fastjson into a CommonResult whose content field is
                // itself a JSON string.
                CommonResult commonResult = JSONObject.parseObject(text, CommonResult.class);
                    if (commonResult.getCommand().equals("closeflow")) {//收到连接端口，强制关闭链接
                    JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                      int  sport = 0;
                      // Both "sport" and "Sport" are accepted; when both are present the
                      // capitalised key wins, and when neither is present the port stays 0.
                      if(jsonObject.get("sport")!=null) {
                         sport = jsonObject.getInteger("sport");
                      }
                      if(jsonObject.get("Sport")!=null) {
                           sport = jsonObject.getInteger("Sport");
                      }
                     // Local connections are stored under their port as a decimal string; closing
                     // that channel ends the local side of the flow.
                     ChannelHandlerContext serverctx = (ChannelHandlerContext) SDPConstants.serverCtxMap.get(String.valueOf(sport));
                        if(serverctx!=null)
                        {
                            serverctx.channel().close();
                        }
                }
            } else if (resProtocol == ProtocolConstants.PUSH_MESSAGE) {//PUSH_MESSAGE返回数据处理、强制下线
                byte[] bodyByte = readBody(bytes);
                if (bodyByte == null) {
                    return;
                }
                String text = new String(bodyByte);
                LogUtils.d(TAG, "网关返回数据：" + text);
                CommonResult commonResult = JSONObject.parseObject(text, CommonResult.class);
                // For the offline command this branch only logs the message text.
                if (commonResult.getCommand().equals("offline")) {
                    JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                    String message = jsonObject.getString("message");
                    LogUtils.d(TAG, "PUSH_MESSAGE返回数据:" + message);

                }
            } else if (resProtocol == ProtocolConstants.TCP_DATA_FLOW) {//TCP_DATA_FLOW返回数据处理
                LogUtils.d(TAG, "TCP_DATA_FLOW返回数据");
                // Six bytes are the minimum: the 4-byte header plus the 2-byte port.
                if (bytes.length < 6) {
                    return;
                }
                byte[] bodyByte = new byte[bytes.length - 6];
                System.arraycopy(bytes, 6, bodyByte, 0, bytes.length - 6);
                int  sport = 0;
                // The port is big-endian in bytes 4 and 5, for example 0x1F, 0x90 gives 8080.
                sport = ((int) bytes[4] & 0xff) << 8 | ((int) bytes[5] & 0xff);
                ctx = (ChannelHandlerContext) SDPConstants.serverCtxMap.get(String.valueOf(sport));
                if (ctx == null) {
                    return;
                }
                ByteBuf outBuf = Unpooled.buffer(bodyByte.length);
                outBuf.writeBytes(bodyByte);
                // Forwards the payload to the local connection, then ctx.read() asks that channel
                // for its next read, which is what keeps data moving once auto-read is off, as the
                // pause command sets it.
                ctx.writeAndFlush(outBuf);
                ctx.read();
                SDPConstants.totalDownRateBytes = SDPConstants.totalDownRateBytes + bytes.length;

            }else if (resProtocol == ProtocolConstants.OPEN_FLOW) {//OPEN_FLOW返回数据处理
                // The gateway's answer to an opened flow triggers the first read on the matching
                // local connection.
                byte[] bodyByte = readBody(bytes);
                if (bodyByte == null) {
                    return;
                }
                String text = new String(bodyByte);
                LogUtils.d(TAG, "网关返回数据：" + text);
                CommonResult commonResult = JSONObject.parseObject(text, CommonResult.class);
                JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                // getInteger yields null when "sport" is absent, and unboxing it throws; the outer
                // catch prints that and the frame is dropped.
                int  sport = jsonObject.getInteger("sport");
                LogUtils.d(TAG, "OPEN_FLOW返回sport：" +sport);
                ctx = (ChannelHandlerContext) SDPConstants.serverCtxMap.get(String.valueOf(sport));
                if (ctx == null) {
                    return;
                }
                ctx.read();
            }else if (resProtocol == ProtocolConstants.GW_PUSH_MESSAGE) {//收到链接建立通知推送
                byte[] bodyByte = readBody(bytes);
                if (bodyByte == null) {
                    return;
                }
                String text = new String(bodyByte);
                CommonResult commonResult = JSONObject.parseObject(text, CommonResult.class);
                LogUtils.d(TAG, "网关GW_PUSH_MESSAGE返回信息："+ JSONObject.toJSONString(commonResult) );
                // A rejected command is ignored; other commands are looked up by port and only
                // pause and resume act.
                if (!commonResult.getCommand().equals("rejected")) {
                    JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                    int  sport = jsonObject.getInteger("sport");
                    ctx = (ChannelHandlerContext) SDPConstants.serverCtxMap.get(String.valueOf(sport));
                    if (ctx == null) {
                        return;
                    }
                    if(commonResult.getCommand().equals("pause")) {
                        // Stops the local channel reading on its own until a read is requested
                        // again.
                        ctx.channel().config().setAutoRead(false);
                    }
                    if(commonResult.getCommand().equals("resume")) {
                       // Requests a single read without turning auto-read back on.
                       ctx.read();
                    }
                }
            }
            else {

                // Only this branch passes the gateway's own context on, because every branch that
                // rebinds ctx ends before reaching here.
                GwDataAnalysis.getInstance().getData(protocol, bytes, ctx,countDownLatch);
            }
        }catch (Exception e)
            {
                e.printStackTrace();
            }
        finally {
            //隐式释放
            ReferenceCountUtil.release(msg);
        }
    }
    /**
     * Produces lowercase hex with two characters per byte, padding single digits with 0, for
     * example {0x0A, (byte) 0xFF} gives "0aff"; null or empty input returns null.
     */
    public  static  String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    // UDP message handler
    public DNSParsePair handleData(byte[] data) {

        // The 12-byte DNS header holds the id, the flags and four 16-bit counts for questions,
        // answers, authority and additional records.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        short transactionId = buffer.getShort();
        short flag = buffer.getShort();
        // QR is the top flag bit; masking with 0xFFFF before the unsigned shift keeps the sign
        // out, so a response gives 1.
        int qr = (flag&0xFFFF) >>> 15;  ///(flag & 0x8000)
        if(qr != 1)  ///不是响应数据
        {
            return null;
        }
        short qCount = buffer.getShort();
        short anCount = buffer.getShort();
        // The count is a signed short, so a count of 0x8000 or more is negative and also returns
        // null.
        if(anCount<1)  //没有回答数据
        {
             return null;
        }

        // The authority and additional counts are read only to move the buffer past the header.
        short nsCount = buffer.getShort();
        short arCount = buffer.getShort();
        // Questions are skipped so that the buffer sits at the first answer record.
        readQuestions(qCount, buffer);
        return readAnswers(anCount, buffer);
    }

    /**
     * Each question is a name followed by a 2-byte type and a 2-byte class; all three are read
     * only to advance the buffer.
     */
    private void readQuestions(int qCount, ByteBuffer buffer) {
        for(int i = 0; i < qCount; i++) {
            String qName = readStringContent(buffer);
            short qType = buffer.getShort();
            short qClass = buffer.getShort();
        }
    }

    /**
     * Reads length-prefixed labels and joins them with dots, for example 3 'a' 'b' 'c' 2 'd' 'e' 0
     * gives "abc.de". The loop stops on a zero byte or on a negative one, and a compression
     * pointer's first byte, 0xC0 or more, is negative as a signed byte.
     */
    private String readStringContent(ByteBuffer buffer) {
        byte cnt = buffer.get();
        StringBuffer stringBuffer = new StringBuffer("");
        while(cnt > 0) {
            for(int i = 0; i < cnt; i++) {
                char c = (char) buffer.get();
                stringBuffer.append(c);
            }
            cnt = buffer.get();
            // A dot is added only when another label follows; a pointer byte is non-zero, so the
            // dot before the pointed-to suffix comes from here.
            if(cnt != 0)
                stringBuffer.append(".");
        }
        // a name ending in a pointer goes on where it points (only back, as pointers do)
        if(isNameCompression(cnt)) {
            // The offset is 14 bits, the low six bits of the first pointer byte and all of the
            // second, for example 0xC0 0x0C gives 12.
            int offset = (cnt & 0x3f) << 8 | buffer.get() & 0xff;
            // buffer.position() - 2 is where the pointer itself starts.
            if(offset < buffer.position() - 2) {
                // Wraps the whole backing array so offsets count from the start of the DNS
                // message, and the separate buffer leaves the caller's position just after the
                // pointer.
                ByteBuffer dup = ByteBuffer.wrap(buffer.array());
                dup.position(offset);
                stringBuffer.append(readStringContent(dup));
            }
        }
        return  stringBuffer.toString();
    }

    /**
     * Walks each answer record: owner name, type, class, TTL and data length, then the
     * type-specific data. The result is the pair from the last qualifying A or AAAA answer, or
     * null when none qualifies.
     */
    private DNSParsePair readAnswers(int anCount, ByteBuffer buffer) {
        DNSParsePair dnsParsePair = null ;
        String cname = "";
        for(int i = 0; i < anCount; i++) {
            // Checks the first byte of the owner name; reading it has already advanced the buffer
            // by one.
            boolean nameCompression = isNameCompression(buffer.get());
            if(nameCompression ) {
                // Rebuilds the pointer from the byte just read and the one after it; the buffer
                // then sits past both, at the record's type field.
                int offset = (buffer.get(buffer.position() - 1) & 0x3f) << 8 | buffer.get() & 0xff;
                byte[] array = buffer.array();
                ByteBuffer dup = ByteBuffer.wrap(array);
                dup.position(offset);
                cname = readStringContent(dup);
            }else {
                // the first length byte was consumed by the compression check
                buffer.position(buffer.position() - 1);
                cname = readStringContent(buffer);
            }
            //parse type
            short qType = buffer.getShort();
            //parse class
            short qClass = buffer.getShort();
            //parse ttl
            int ttl = buffer.getInt();
            //parse data length
            short dataLength = buffer.getShort();
            // dataEnd comes from the unsigned data length, so each record ends at the right place
            // however many bytes its type branch has consumed, for example a CNAME whose name ends
            // in a pointer.
            int dataEnd = buffer.position() + (dataLength & 0xffff);
            //parse data
            if(qType == 5) {
                cname = readStringContent(buffer);
            }
            // Type 1 is an A record; IndexArry keeps each address byte's offset within the DNS
            // message so the caller can overwrite those bytes in the packet.
            if(qType == 1) {
                byte[] ip = new byte[4];
                int[] IndexArry = new int[4];
                for(int k = 0; k < 4; k++) {
                    IndexArry[k] = buffer.position();
                    ip[k] = buffer.get();
                }
                try {
                    InetAddress byAddress = InetAddress.getByAddress(ip);
                    LogUtils.d(TAG,"dns数据包解析出的ipv4地址："+byAddress.getHostAddress());
                    String dnsip = byAddress.getHostAddress();
                    DNSRecord dnsRecord = new DNSRecord();
                    dnsRecord.setCname(cname);
                    dnsRecord.setAddress(dnsip);
                    // Every A answer is recorded, whether or not a fake address is assigned for
                    // it.
                    CommonUtils.setDNSRecordS(dnsRecord);
                    LogUtils.d(TAG,"CommonUtils.isFakeIp(domain)--:"+CommonUtils.isFakeIp(cname));
                    if(CommonUtils.isFakeIp(cname))
                    {
                      // An empty result from the type-1 lookup means no pair exists yet for this
                      // real address, so a new one is built.
                      if(CommonUtils.getDNSParsePair(dnsip,1).equals(""))
                      {
                          dnsParsePair = new DNSParsePair();
                          dnsParsePair.setParseDomain(cname);
                          dnsParsePair.setParseIP(dnsip);
                          dnsParsePair.setParseIPIndex(IndexArry);
                          String fakeip = "";
                          String oldip = ExecutionMethod.getInstance().getDnsFakeIpS();
                          if(!CommonUtils.getDNSParsePair(oldip,2).equals(""))
                          {
                              fakeip = CommonUtils.intToIp(CommonUtils.ipToInt(oldip)+1);
                          }else {

                              fakeip = ExecutionMethod.getInstance().getDnsFakeIpS();
                          }
                          dnsParsePair.setFakeIP(fakeip);
                          CommonUtils.setDNSParsePair(dnsParsePair);
                      }else {
                          // An existing pair is reused, and only its byte offsets are replaced
                          // with this packet's positions.
                          dnsParsePair = CommonUtils.getDNSParsePairInfo(dnsip);
                          dnsParsePair.setParseIPIndex(IndexArry);

                      }

                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    // A failure here ends parsing and returns null, dropping any pair found in
                    // earlier answers.
                    return null;
                }

            }
            // Type 28 is an AAAA record, a 16-byte IPv6 address handled like the A case.
            if(qType == 28) {
                byte[] ip = new byte[16];
                int[] IndexArry = new int[16];
                for(int k = 0; k < 16; k++) {
                    IndexArry[k] = buffer.position();
                    ip[k] = buffer.get();
                }
                try {
                    InetAddress byAddress = InetAddress.getByAddress(ip);
                    LogUtils.d(TAG,"dns数据包解析出的ipv6地址："+byAddress.getHostAddress());
                    String dnsip = byAddress.getHostAddress();
                    DNSRecord dnsRecord = new DNSRecord();
                    dnsRecord.setCname(cname);
                    dnsRecord.setAddress(dnsip);
                    CommonUtils.setDNSRecordS(dnsRecord);
                    LogUtils.d(TAG,"CommonUtils.isFakeIpv6(domain)--:"+CommonUtils.isFakeIp(cname));
                    if(CommonUtils.isFakeIp(cname))
                    {
                        if(CommonUtils.getDNSParsePair(dnsip,1).equals(""))
                        {
                            dnsParsePair = new DNSParsePair();
                            dnsParsePair.setParseDomain(cname);
                            dnsParsePair.setParseIP(dnsip);
                            dnsParsePair.setParseIPIndex(IndexArry);
                            String fakeip = "";
                            String oldip = ExecutionMethod.getInstance().getDnsFakeIpv6S();
                            if(!CommonUtils.getDNSParsePair(oldip,2).equals(""))
                            {
                                // The next IPv6 fake address comes from CommonUtils.incrementIPv6
                                // instead of integer arithmetic.
                                fakeip = CommonUtils.incrementIPv6(oldip);
                            }else {

                                fakeip = ExecutionMethod.getInstance().getDnsFakeIpv6S();
                            }
                            dnsParsePair.setFakeIP(fakeip);
                            CommonUtils.setDNSParsePair(dnsParsePair);
                        }else {
                            dnsParsePair = CommonUtils.getDNSParsePairInfo(dnsip);
                            dnsParsePair.setParseIPIndex(IndexArry);

                        }

                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // Jumps to the end of this record's data, so the next record is read from the right
            // place.
            buffer.position(dataEnd);
        }
        return dnsParsePair;
    }

    /**
     * A compression pointer has both of its top two bits set, so any byte from 0xC0 to 0xFF
     * matches.
     */
    private boolean isNameCompression(byte b) {
        if((b&0x80) != 0 && (b&0x40) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reports flag bits on standard output rather than through LogUtils.
     */
    private void readFlags(short flag) {
        if((flag & 0x8000) != 1) {
            System.out.println("this is packet return from server");
            return;
        }
        if((flag & 0x0100) != 0) {
            System.out.println("client requests recursive query!");
        }
        if((flag & 0x0080) != 0) {
            System.out.println("server accept recursive query request!");
        }
        if((flag & 0x0020) != 0) {
            System.out.println("sever own the domain info");
        }else
            System.out.println("server query domain info from other servers");
    }
    /**
     * Counts down the latch and marks this gateway down (status 2) in every case. The full
     * teardown follows only when the latch is at zero and no gateway is left in
     * DataAnalysis.gatewaySuccess.
     */
    @SuppressLint("NewApi")
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LogUtils.d(TAG,"exceptionCaught--gateway--ctx--:"+ctx);
        LogUtils.d(TAG,"exceptionCaught--gateway--Network--:"+ NetworkUtils.isNetworkConnected(context));
        LogUtils.d(TAG,"exceptionCaught--gateway--errormsg--:"+cause.getMessage());
        cause.printStackTrace();
        if(countDownLatch!=null) {
            countDownLatch.countDown();
        }
        SocketAddress socketAddress = ctx.channel().remoteAddress();
        InetSocketAddress inetAddr = (InetSocketAddress) socketAddress;
        if(inetAddr!=null) {
            LogUtils.d(TAG, "exceptionCaught----------inetAddr.getHostString()-----------" + inetAddr.getHostString());
            DataAnalysis.gatewaySuccess.remove(inetAddr.getHostString());
            CommonUtils.UpdateDataCenterStatus(inetAddr.getHostString(), 2);
        }
        // A count above zero means other gateways have not yet reported, so this one failing alone
        // does not end the session.
        if(countDownLatch.getCount()>0)
        {
            return;
        }
        if(countDownLatch.getCount()==0&&DataAnalysis.gatewaySuccess.size()>0)
        {
            return;
        }
        // While any gateway is still listed as successful, the session keeps running.
        if(DataAnalysis.gatewaySuccess.size()>0){return;}
        LogUtils.d(TAG,"handlerRemoved------gateway----通道被关闭"+ctx);
        LogUtils.d(TAG,"handlerRemoved------gateway----isConnect:"+isConnect);
        // 4、切断网络连接
        if(ctx!=null||ctx.channel().isActive()) {
            ctx.close();
        }
        // The controller connection is closed as well, so the whole session ends.
        if(ControllerThread.controllerHandler.ctx!=null)
        {
            ControllerThread.controllerHandler.ctx.close();
        }
        ExecutionMethod.getInstance().LOGIN_OUT=false;
        // handlerRemoved for this handler reads this flag and skips its own teardown and the
        // DISCONNECT message.
        isExceptionLogout=true;
        if(CommonUtils.vpnInUse())
        {
            SDPService.closeVpn();
        }
    }
    /**
     * Does the same latch, status and gatewaySuccess bookkeeping as exceptionCaught, with the same
     * conditions before teardown, and tears down only when exceptionCaught has not done so
     * already.
     */
    @SuppressLint("NewApi")
    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        LogUtils.d(TAG,"GatewayHanders=====handlerRemoved===="+ctx);
        if(countDownLatch!=null) {
            countDownLatch.countDown();
        }
        SocketAddress socketAddress = ctx.channel().remoteAddress();
        InetSocketAddress inetAddr = (InetSocketAddress) socketAddress;
        if(inetAddr!=null) {
            DataAnalysis.gatewaySuccess.remove(inetAddr.getHostString());
            CommonUtils.UpdateDataCenterStatus(inetAddr.getHostString(), 2);
        }
        if(countDownLatch.getCount()>0)
        {
            return;
        }
        if(countDownLatch.getCount()==0&&DataAnalysis.gatewaySuccess.size()>0)
        {
            return;
        }
        if(DataAnalysis.gatewaySuccess.size()>0){return;}
        LogUtils.d(TAG,"handlerRemoved------gateway----通道被关闭"+ ctx+"|--:isExceptionLogout:"+isExceptionLogout);
        if(!isExceptionLogout) {
            // 4、切断网络连接
            if (ctx != null || ctx.channel().isActive()) {
                ctx.close();

            }
            if (ControllerThread.controllerHandler.ctx != null) {
                ControllerThread.controllerHandler.ctx.close();
            }
            if (CommonUtils.vpnInUse()) {
                SDPService.closeVpn();
            }
            // The app is told about the disconnect only when LOGIN_OUT is false and vpnInUse
            // reports false after the close attempt.
            if(!ExecutionMethod.getInstance().LOGIN_OUT&&!CommonUtils.vpnInUse())
            {
                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.DISCONNECT, "网关断开连接"));
            }

        }
    }
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Calling super first passes the event on to later handlers before the keep-alive is sent.
        super.userEventTriggered(ctx, evt);

        // Reader, writer and all-idle states all send the same keep-alive frame built for
        // LINK_LIVE_GATEWAY.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;

            if (event.state().equals(IdleState.READER_IDLE)) {
                LogUtils.d(TAG,"---GATEWAY---长期未向服务器发送数据 发送心跳------" + ctx.channel());
                byte[] keepReq = InterfaceMethod.getKeepaLiveRequest(ProtocolConstants.LINK_LIVE_GATEWAY);
                ByteBuf outBuf1 = Unpooled.buffer(keepReq.length);
                outBuf1.writeBytes(keepReq);
                ctx.writeAndFlush(outBuf1);
            } else  if (event.state().equals(IdleState.WRITER_IDLE)) {
                LogUtils.d(TAG,"---GATEWAY---长期未向服务器发送数据 发送心跳------" + ctx.channel());
                byte[] keepReq = InterfaceMethod.getKeepaLiveRequest(ProtocolConstants.LINK_LIVE_GATEWAY);
                ByteBuf outBuf1 = Unpooled.buffer(keepReq.length);
                outBuf1.writeBytes(keepReq);
                ctx.writeAndFlush(outBuf1);
            } else if (event.state().equals(IdleState.ALL_IDLE))  {
                LogUtils.d(TAG,"---GATEWAY---长期未向服务器发送数据 发送心跳------" + ctx.channel());
                byte[] keepReq = InterfaceMethod.getKeepaLiveRequest(ProtocolConstants.LINK_LIVE_GATEWAY);
                ByteBuf outBuf1 = Unpooled.buffer(keepReq.length);
                outBuf1.writeBytes(keepReq);
                ctx.writeAndFlush(outBuf1);
            }
        }
    }

    /**
     * The high byte is taken signed, so for example 0x01, 0x2C gives 300 but 0x80, 0x00 gives
     * -32768; readBody rejects negative lengths.
     */
    public static int byteToInt(byte high, byte low) {
        int result = high;
        result = result << 8 | (0xff & low);
        return result;
    }

    /**
     * Returns exactly the declared number of body bytes from offset 4 and ignores any bytes after
     * them, for example a 10-byte frame declaring length 6 yields bytes 4 to 9. It returns null
     * when the frame is shorter than its header or the length is negative or runs past the end.
     */
    private static byte[] readBody(byte[] bytes) {
        if (bytes.length < 4) {
            return null;
        }
        int length = byteToInt(bytes[2], bytes[3]);
        if (length < 0 || length > bytes.length - 4) {
            return null;
        }
        return Arrays.copyOfRange(bytes, 4, 4 + length);
    }

    private void refreshAuth() {
    }

    /**
     * Only request code 0 with RESULT_OK sets isRunning and starts SDPService through
     * CommonUtils.context; any other result does nothing.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            SDPConstants.isRunning=true;
            Intent conintent = new Intent(CommonUtils.context, SDPService.class);
            CommonUtils.context.startService(conintent);
        }
    }
}
