/*
 * Forwards a raw DNS query payload to the server named by dnsStr on port 53, using a socket
 * supplied by the caller. It then waits for one reply and wraps it in a new IPv4 and UDP header.
 * That header is built by swapping the addresses and ports of the original request header, which
 * SDPConstants.dnsHeaderMap stores under the DNS transaction ID. The finished packet goes through
 * DataPackageUtils.chanageDNSUdp and is written to SDPService.vpnOutput. Every failure, including
 * no reply, ends the thread with at most a log line and no output.
 */
package com.talroria.sdp.thread;

import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.service.SDPService;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.DataPackageUtils;
import com.talroria.sdp.util.LogUtils;

import io.netty.channel.EventLoopGroup;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 解析域名，ip转发
 */
public class UdpParseDNSThread extends Thread {
    private EventLoopGroup eventLoopGroup = null;
    private byte[] bytes = null;//发送内容
    /**
     * Socket owned by the caller; run changes its read timeout to 1000 ms and sends and receives
     * on it.
     */
    private DatagramSocket socket;
    private String dnsStr;

    public UdpParseDNSThread(DatagramSocket socket, byte[] bytes, String dnsStr) {
        this.bytes = bytes;
        this.socket = socket;
        this.dnsStr = dnsStr;
    }

    @Override
    public void run() {
        try {
            // With a 1000 ms timeout, each receive call gives up after one second with a
            // SocketTimeoutException, an InterruptedIOException, so the loop below can count
            // attempts.
            socket.setSoTimeout(1000);

            //解析DNS请求，IP转发
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(dnsStr), 53);
            socket.send(packet);

            //接收响应报文
            byte[] receiveBuffer = new byte[2048];
            DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

            int tries = 0;
            // Each attempt waits up to 1 second, so 5555 attempts can keep this thread waiting for
            // about 5555 seconds before it gives up.
            final int MAXNUM = 5555;
            boolean receivedResponse = false;

            while (!receivedResponse && tries < MAXNUM) {
                try {
                    // receive shrinks the packet length to the size of the last datagram, so the
                    // length is reset to the full 2048 bytes before every attempt.
                    receivePacket.setLength(receiveBuffer.length);
                    socket.receive(receivePacket);
                    receivedResponse = true;
                } catch (InterruptedIOException e) {
                    tries += 1;
                }
            }
            // With no reply after all attempts, the thread returns without logging or writing
            // anything.
            if (!receivedResponse) {
                return;
            }

            byte[] data = new byte[receivePacket.getLength()];
            System.arraycopy(receiveBuffer, 0, data, 0, receivePacket.getLength());
            LogUtils.d("AIS-SDP", "data---:" + data.length);
            //获取响应的事务ID
            byte[] transactionIdResponse = new byte[2];
            // The first two bytes of a DNS message are its transaction ID; the hex string of those
            // bytes is the key used to find the matching request header.
            System.arraycopy(data, 0, transactionIdResponse, 0, 2);
            String transactionIdResponseStr = CommonUtils.bytesToHex(transactionIdResponse);
            LogUtils.d("AIS-SDP", "transactionIdResponseStr---:" + transactionIdResponseStr);

            //组IP UDP包发送出去
            byte[] reqIpUdpHdr = (byte[]) SDPConstants.dnsHeaderMap.get(transactionIdResponseStr);
            // IHL is the low nibble counted in 4-byte words, so a first byte of 0x45 gives 5 * 4 =
            // 20; this offset locates the ports even when the request had IP options.
            int reqIpHdrLen = (reqIpUdpHdr[0] & 0xf) * 4;   //获取请求的 IP header Length
            // The output is always a 20-byte IPv4 header, an 8-byte UDP header, then the DNS
            // reply.
            byte[] rspIpUdpPkt = new byte[28 + data.length];

            //复制请求的报文头，并对其进行修改
            System.arraycopy(reqIpUdpHdr, 0, rspIpUdpPkt, 0, 20);//提取请求数据包的ip头
            System.arraycopy(reqIpUdpHdr, 20, rspIpUdpPkt, 20, 8);//提取请求数据包的udp头

            System.arraycopy(data, 0, rspIpUdpPkt, 28, data.length);//写入响应包数据
            // Set to version 4 with a 5-word header, because only 20 header bytes were copied,
            // whatever the request's IHL was.
            rspIpUdpPkt[0] = (byte) 0x45;  //默认 ip报头长度
            // IPv4 total length, big-endian; a 100-byte DNS reply gives 128, written as 0x00 and
            // 0x80.
            rspIpUdpPkt[2] = (byte) ((rspIpUdpPkt.length & 0xff00) >> 8);
            rspIpUdpPkt[3] = (byte) ((rspIpUdpPkt.length & 0xff));
            // Flags and fragment offset are cleared, and bytes 10 and 11 (the header checksum) are
            // zeroed.
            rspIpUdpPkt[6] = 0;
            rspIpUdpPkt[7] = 0;
            rspIpUdpPkt[10] = 0;  //全部设置为0
            rspIpUdpPkt[11] = 0;
            // Source and destination addresses are swapped so the reply appears to come from the
            // address the query was sent to.
            System.arraycopy(reqIpUdpHdr, 16, rspIpUdpPkt, 12, 4);   //把请求中的目的IP地址复制为响应中的源IP地址
            System.arraycopy(reqIpUdpHdr, 12, rspIpUdpPkt, 16, 4);   //把请求中的源IP地址复制为响应中的目的IP地址
            // Ports are read at reqIpHdrLen, the request's real header length, but written at the
            // fixed offsets 20 and 22.
            System.arraycopy(reqIpUdpHdr, reqIpHdrLen + 2, rspIpUdpPkt, 20, 2);  //把请求的目的端口复制为响应的源端口
            System.arraycopy(reqIpUdpHdr, reqIpHdrLen, rspIpUdpPkt, 22, 2); //把请求的源端口复制为响应的目的端口
            // For a 100-byte DNS reply the UDP length is 108, written big-endian into bytes 24 and
            // 25.
            int udpTotLen = data.length + 8; //整个UDP数据包的长度，头部 + 数据
            rspIpUdpPkt[24] = (byte) ((udpTotLen & 0xff00) >> 8);
            rspIpUdpPkt[25] = (byte) ((udpTotLen & 0xff));
            // The UDP checksum is zeroed.
            rspIpUdpPkt[26] = 0;
            rspIpUdpPkt[27] = 0;

            // Runs on the fully assembled packet, just before it is written to the VPN output.
            DataPackageUtils.chanageDNSUdp(rspIpUdpPkt);
            SDPService.vpnOutput.write(rspIpUdpPkt);

        } catch (Exception e) {
            // All failures here are only printed and logged; the caller receives no notification.
            e.printStackTrace();
            LogUtils.d("AIS-SDP", "UdpParseDNSThread Exception: " + e.getMessage());
        }

    }
}
