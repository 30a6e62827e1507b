/*
 * Rewrites raw IPv4 and IPv6 packets in place so that a local proxy or DNS server can sit between
 * a client and its peers, then recomputes the Internet checksums those edits broke. The TCP
 * methods swap source and destination addresses. Outbound segments get their destination port set
 * to localPort, and on SYN their original addresses and port are stored in SDPConstants.addrMap
 * under the source port. Segments coming from localPort use that entry to put the original port
 * back. The UDP methods replace the destination with a DNS address and save the old one in
 * saddrMap or saddrIpv6Map, where the matching chanageBack method reads it back as the reply's
 * source. Each public rewrite first passes a length check and ends by zeroing the checksum field,
 * summing through part_cksum and writing the result big-endian.
 */
package com.talroria.sdp.util;

import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.vo.Address;
import com.talroria.sdp.vo.AddressIpv6;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * @ClassName: DataPackageUtils
 * @Description: 校验和的计算&数据包包头数据修改
 */

public class DataPackageUtils {

    /**
     * 校验和的计算&tcp包头数据修改
     *
     * @param localPort
     * @param buff
     * @throws Exception
     */
    public static void chanageTcp(int localPort, byte[] buff) throws Exception {
        // A minimum of 20 transport bytes means every TCP offset used below, up to ip_hdrlen + 17
        // for the checksum, lies inside both totlen and the array; packets that fail the check are
        // left untouched.
        if (!ipv4LengthsValid(buff, 20)) {
            return;
        }
        long ipcheck = 0;
        long tcpcheck = 0;
        int oldipsaddr = ((buff[12] & 0xff)<<24 | (buff[13] & 0xff)<<16 | (buff[14] & 0xff) <<8 | buff [15] & 0xff);
        int oldipdaddr = ((buff[16] & 0xff) <<24 | (buff [17] & 0xff) <<16 | (buff [18] & 0xff ) <<8 | buff [19] & 0xff);
        // The eight bytes are copied into temporaries first because writing bytes 12-15 directly
        // would lose the source before it could be moved to 16-19.
        byte b12=buff[12];byte b13=buff[13];byte b14=buff[14];byte b15=buff[15]; byte b16=buff[16];byte b17=buff[17];byte b18=buff[18];byte b19=buff[19];
        // The swap runs in both directions, and it must come before the TCP checksum because the
        // pseudo header reads the addresses from these same offsets.
        buff[12]=b16;buff[13]=b17;buff[14]=b18;buff[15]=b19;buff[16]=b12;buff[17]=b13;buff[18]=b14;buff[19]=b15;

        // The header length is the low nibble of byte 0 counted in 32-bit words, so a first byte
        // of 0x45 gives 5 * 4 = 20 bytes.
        int ip_hdrlen = (buff[0] & 0x0f) * 4;
        int ip_totlen = (((buff[2] & 0xff) << 8) | (buff[3] & 0xff));
        // The total length includes the IP header, so a 60-byte packet with a 20-byte header
        // leaves 40 bytes of TCP header and payload for the checksum.
        int tcptotlen = ip_totlen - ip_hdrlen;
        // The SYN flag is bit 1 of TCP byte 13 and only that bit is tested, so a SYN+ACK (0x12)
        // also yields 1.
        int tcp_syn = ((buff[ip_hdrlen + 13] & 0x02) >> 1);

        int sport = (((buff[ip_hdrlen] & 0xff) << 8) | (buff[ip_hdrlen + 1] & 0xff));
        int dport = (((buff[ip_hdrlen + 2] & 0xff) << 8) | (buff[ip_hdrlen + 3] & 0xff));

        // A source port equal to localPort marks a segment coming back from the proxy; every other
        // segment is treated as heading toward it.
        if (sport == localPort) {//代理发来的包
            // The key is the reply's destination port, which is the client port the SYN branch
            // stored as sport. Without an entry the ports stay as they are, but the addresses are
            // still swapped and both checksums are still recomputed.
            if (SDPConstants.addrMap.get(String.valueOf(dport)) != null) {
                // The original destination port saved at SYN time becomes the source port, so the
                // client sees the reply coming from the port it dialed.
                int defsport = ((Address) SDPConstants.addrMap.get(String.valueOf(dport))).getPort();
                // Ports are written big-endian; for example 8080 = 0x1F90 gives high byte 0x1F and
                // low byte 0x90.
                byte portHigh = (byte) ((defsport & 0xff00) >> 8);
                byte portLow = (byte) (defsport & 0xff);
                buff[ip_hdrlen] = portHigh;
                buff[ip_hdrlen + 1] = portLow;

                byte defport1 = (byte) ((dport & 0xff00) >> 8);
                byte defport2 = (byte) (dport & 0xff);
                buff[ip_hdrlen + 2] = defport1;
                buff[ip_hdrlen + 3] = defport2;
            }
        } else {//发给代理的包
            // Only the opening SYN records the mapping, and later segments rely on it. A new SYN
            // from the same source port overwrites the earlier entry.
            if (tcp_syn == 1) {
                // The stored addresses are the pre-swap values from above, not the bytes now in
                // the header.
                Address address = new Address();
                address.setSaddr(oldipsaddr);
                address.setDaddr(oldipdaddr);
                address.setPort(dport);
                SDPConstants.addrMap.put(String.valueOf(sport), address);
            }
            // Every segment not coming from localPort is redirected to localPort, whether or not a
            // mapping was just recorded.
            byte portHigh = (byte) ((localPort & 0xff00) >> 8);
            byte portLow = (byte) (localPort & 0xff);
            buff[ip_hdrlen + 2] = portHigh;
            buff[ip_hdrlen + 3] = portLow;
        }
        //更新tcp的校验和
        buff[ip_hdrlen + 16] = 0x00;
        buff[ip_hdrlen + 17] = 0x00;
        // The checksum field at TCP offset 16-17 was zeroed just above because it lies inside the
        // summed range; a stale value would otherwise be added into the new sum.
        tcpcheck = tcp_cksum(buff, ip_hdrlen, tcptotlen, 12, 16);
        // The 16-bit result is stored big-endian in the header's network byte order.
        byte tcpCheckHigh = (byte) ((tcpcheck & 0xff00) >> 8);
        byte tcpCheckLow = (byte) ((tcpcheck & 0xff));
        buff[ip_hdrlen + 16] = tcpCheckHigh;
        buff[ip_hdrlen + 17] = tcpCheckLow;
        //更新IP的校验和
        buff[10] = 0x00;
        buff[11] = 0x00;
        // The IP checksum covers only the first ip_hdrlen bytes, so it is computed after bytes
        // 10-11 are zeroed; the TCP payload has no effect on it.
        ipcheck = ip_cksum(buff, ip_hdrlen);
        byte ipCheckHigh = (byte) ((ipcheck & 0xff00) >> 8);
        byte ipCheckLow = (byte) ((ipcheck & 0xff));
        buff[10] = ipCheckHigh;
        buff[11] = ipCheckLow;
    }

    /**
     * 校验和的计算&udp包头数据修改
     *
     * @param buff
     * @param dnsIp
     */
    public static void chanageUdp(byte[] buff, String dnsIp) {
        // Eight bytes is the UDP header, so the length at offset +4 and the checksum at +6/+7 are
        // in range.
        if (!ipv4LengthsValid(buff, 8)) {
            return;
        }
        long ipcheck = 0;
        long udpcheck = 0;
        int ip_hdrlen = (buff[0] & 0x0f) * 4;
        int totlen = (((buff[2] & 0xff) << 8) | (buff[3] & 0xff));
        // The UDP length used for the pseudo header is derived from the IP total length rather
        // than read from the UDP length field.
        int udptotlen = totlen - ip_hdrlen;
        // The original destination has to be captured before it is overwritten below, because
        // chanageBackUdp needs it later to restore the reply's source.
        int daddr = ((buff[16] & 0xff) << 24 | (buff[17] & 0xff) << 16
                | (buff[18] & 0xff) << 8 | buff[19] & 0xff);
        int sport = (((buff[ip_hdrlen] & 0xff) << 8) | (buff[ip_hdrlen + 1] & 0xff));
        // The key is the client's source port as a string; a reply addressed to that port finds
        // the entry, and a second query from the same port replaces it.
        SDPConstants.saddrMap.put(String.valueOf(sport), daddr);

        byte[] bytes = null;
        try {
            // A literal address string is parsed without a lookup. Only the first four resulting
            // bytes are copied into the destination field.
            bytes = InetAddress.getByName(dnsIp).getAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        buff[16] = bytes[0];
        buff[17] = bytes[1];
        buff[18] = bytes[2];
        buff[19] = bytes[3];


        try {
            InetAddress.getByAddress(new byte[]{buff[16], buff[17], buff[18], buff[19]});
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        //更新udp的校验和
        buff[ip_hdrlen + 6] = 0x00;
        buff[ip_hdrlen + 7] = 0x00;
        // The pseudo header now carries the new destination address, which is why the checksum is
        // computed only after the overwrite.
        udpcheck = udp_cksum(buff, ip_hdrlen, udptotlen, 12, 16);

        byte udpCheckHigh = (byte) ((udpcheck & 0xff00) >> 8);
        byte udpCheckLow = (byte) ((udpcheck & 0xff));
        buff[ip_hdrlen + 6] = udpCheckHigh;
        buff[ip_hdrlen + 7] = udpCheckLow;
        //更新IP的校验和
        buff[10] = 0x00;
        buff[11] = 0x00;
        // Changing the destination address alters the header sum, so the IP checksum is recomputed
        // over the header after clearing its field.
        ipcheck = ip_cksum(buff, ip_hdrlen);
        byte ipCheckHigh = (byte) ((ipcheck & 0xff00) >> 8);
        byte ipCheckLow = (byte) ((ipcheck & 0xff));
        buff[10] = ipCheckHigh;
        buff[11] = ipCheckLow;
    }

    /**
     * 校验和的计算&udp包头数据恢复
     *
     * @param buff
     */
    public static void chanageBackUdp(byte[] buff) {
        // Applied to replies: the destination port here is the client port that chanageUdp used as
        // its key.
        if (!ipv4LengthsValid(buff, 8)) {
            return;
        }
        Map<String, Integer> map = SDPConstants.saddrMap;
        long ipcheck = 0;
        long udpcheck = 0;
        int ip_hdrlen = (buff[0] & 0x0f) * 4;
        int totlen = (((buff[2] & 0xff) << 8) | (buff[3] & 0xff));
        int udptotlen = totlen - ip_hdrlen;

        int sport = (((buff[ip_hdrlen] & 0xff) << 8) | (buff[ip_hdrlen + 1] & 0xff));
        int dport = (((buff[ip_hdrlen + 2] & 0xff) << 8) | (buff[ip_hdrlen + 3] & 0xff));

        // A missing entry leaves oldsaddr at 0, so zero bytes are written as the source address.
        Integer mappedSaddr = map.get(String.valueOf(dport));
        int oldsaddr = 0;
        if (mappedSaddr != null) {
            oldsaddr = mappedSaddr;
        }
        byte[] saddrstr = new byte[4];
        // This unpacks the int in the same big-endian order chanageUdp packed it, so 0x0A000001
        // gives bytes 10, 0, 0, 1.
        saddrstr[0] = (byte) ((oldsaddr >> 24) & 0xFF);
        saddrstr[1] = (byte) ((oldsaddr >> 16) & 0xFF);
        saddrstr[2] = (byte) ((oldsaddr >> 8) & 0xFF);
        saddrstr[3] = (byte) (oldsaddr & 0xFF);
        // The saved address is written into the source field, so the reply appears to come from
        // the host the client originally addressed.
        buff[12] = saddrstr[0];
        buff[13] = saddrstr[1];
        buff[14] = saddrstr[2];
        buff[15] = saddrstr[3];

        //更新udp的校验和
        buff[ip_hdrlen + 6] = 0x00;
        buff[ip_hdrlen + 7] = 0x00;
        // The UDP checksum is recomputed because the pseudo header includes the replaced source
        // address.
        udpcheck = udp_cksum(buff, ip_hdrlen, udptotlen, 12, 16);
        byte udpCheckHigh = (byte) ((udpcheck & 0xff00) >> 8);
        byte udpCheckLow = (byte) ((udpcheck & 0xff));
        buff[ip_hdrlen + 6] = udpCheckHigh;
        buff[ip_hdrlen + 7] = udpCheckLow;
        //更新IP的校验和
        buff[10] = 0x00;
        buff[11] = 0x00;
        ipcheck = ip_cksum(buff, ip_hdrlen);
        byte ipCheckHigh = (byte) ((ipcheck & 0xff00) >> 8);
        byte ipCheckLow = (byte) ((ipcheck & 0xff));
        buff[10] = ipCheckHigh;
        buff[11] = ipCheckLow;
    }

    /**
     * 计算ipv4 PSEUDO-HEADER IP伪报头信息的tcp校验和
     *
     * @param data        数据包
     * @param tcpOffset   tcp报头位置
     * @param tcplen      tcp大小
     * @param saddrOffset 源ip位置
     * @param daddrOffset 目的ip位置
     * @return 校验和
     */
    public static long tcp_cksum(byte[] data, int tcpOffset, int tcplen, int saddrOffset, int daddrOffset) {
        int i;
        // The IPv4 pseudo header is 12 bytes: source address, destination address, a zero byte,
        // the protocol number and the 16-bit transport length.
        byte[] phdr = new byte[12];
        for (i = 0; i < 4; i++) {
            phdr[i] = data[saddrOffset + i];
            phdr[i + 4] = data[daddrOffset + i];
        }
        phdr[8] = 0;
        phdr[9] = 0x06;//TCP协议号
        // The length is written big-endian; 40 becomes 0x00, 0x28.
        phdr[10] = (byte) ((tcplen >> 8) & 0xFF);
        phdr[11] = (byte) (tcplen & 0xFF);
        long calccksum = 0;
        // Chaining the two sums matches summing their concatenation, because the 12-byte pseudo
        // header has even length and so does not shift the pairing of later bytes.
        calccksum = part_cksum(calccksum, phdr, 0, 12);
        calccksum = part_cksum(calccksum, data, tcpOffset, tcplen);
        // XOR with all ones is a bitwise complement, and masking keeps the low 16 bits as the
        // checksum.
        calccksum = calccksum ^ 0xFFFFFFFFFFFFFFFFL;
        return (calccksum & 0xFFFF);
    }

    /**
     * 计算ipv6 PSEUDO-HEADER IP伪报头信息的tcp校验和
     *
     * @param data        数据包
     * @param tcpOffset   tcp报头位置
     * @param tcplen      tcp大小
     * @param saddrOffset 源ip位置
     * @param daddrOffset 目的ip位置
     * @return 校验和
     */
    public static long tcpivp6_cksum(byte[] data, int tcpOffset, int tcplen, int saddrOffset, int daddrOffset) {
        int i;
        // This 36-byte layout sums to the same value as the standard IPv6 pseudo header, because
        // the 16-bit words 0x0000, the next header value and the length give the same total when
        // the length fits in 16 bits.
        byte[] phdr = new byte[36];
        for (i = 0; i < 16; i++) {
            phdr[i] = data[saddrOffset + i];
            phdr[i + 16] = data[daddrOffset + i];
        }
        phdr[32] = 0;
        phdr[33] = 0x06;//TCP协议号
        phdr[34] = (byte) ((tcplen >> 8) & 0xFF);
        phdr[35] = (byte) (tcplen & 0xFF);
        long calccksum = 0;
        // The addresses are read from saddrOffset and daddrOffset, so the caller must pass the
        // offsets of the header's current addresses (8 and 24 for IPv6).
        calccksum = part_cksum(calccksum, phdr, 0, 36);
        calccksum = part_cksum(calccksum, data, tcpOffset, tcplen);
        calccksum = calccksum ^ 0xFFFFFFFFFFFFFFFFL;
        return (calccksum & 0xFFFF);
    }

    /**
     * ipv4计算pesodu-hedader的udp校验和
     *
     * @param data
     * @param udpOffset
     * @param udplen
     * @param saddrOffset
     * @param daddrOffset
     * @return
     */
    public static long udp_cksum(byte[] data, int udpOffset, int udplen, int saddrOffset, int daddrOffset) {
        int i;
        byte[] phdr = new byte[12];
        for (i = 0; i < 4; i++) {
            phdr[i] = data[saddrOffset + i];
            phdr[i + 4] = data[daddrOffset + i];
        }
        phdr[8] = 0;
        // The protocol byte is 0x11, UDP's protocol number; apart from that, the steps match
        // tcp_cksum.
        phdr[9] = 0x11;
        phdr[10] = (byte) ((udplen >> 8) & 0xFF);
        phdr[11] = (byte) (udplen & 0xFF);
        long calccksum = 0;
        calccksum = part_cksum(calccksum, phdr, 0, 12);
        calccksum = part_cksum(calccksum, data, udpOffset, udplen);
        calccksum = calccksum ^ 0xFFFFFFFFFFFFFFFFL;
        return (calccksum & 0xFFFF);
    }

    /**
     * Computes the UDP checksum over the same 36-byte IPv6 pseudo header as tcpivp6_cksum, with
     * protocol 0x11, then complements the folded sum and keeps 16 bits.
     */
    public static long udpipv6_cksum(byte[] data, int udpOffset, int udplen, int saddrOffset, int daddrOffset) {
        int i;
        byte[] phdr = new byte[36];
        for (i = 0; i < 16; i++) {
            phdr[i] = data[saddrOffset + i];
            phdr[i + 16] = data[daddrOffset + i];
        }
        phdr[32] = 0;
        phdr[33] = 0x11;
        phdr[34] = (byte) ((udplen >> 8) & 0xFF);
        phdr[35] = (byte) (udplen & 0xFF);
        long calccksum = 0;
        calccksum = part_cksum(calccksum, phdr, 0, 36);
        calccksum = part_cksum(calccksum, data, udpOffset, udplen);
        calccksum = calccksum ^ 0xFFFFFFFFFFFFFFFFL;
        return (calccksum & 0xFFFF);
    }

    /**
     * 计算请求头的校验和
     *
     * @param data 数据包
     * @param len  请求头大小
     * @return
     */
    public static long ip_cksum(byte[] data, int len) {
        long answer = 0;
        // The caller must have zeroed bytes 10-11 first. A folded header sum of 0xB1E6 complements
        // to 0x4E19.
        answer = part_cksum(answer, data, 0, len);
        return (~(answer) & 0xFFFF);
    }


    /**
     * 计算校验和
     *
     * @param initcksum 初始校验和
     * @param data
     * @param offset    偏移量
     * @param len
     * @return
     */
    public static long part_cksum(long initcksum, byte[] data, int offset, int len) {
        long cksum = initcksum;
        int idx;
        int odd;
        // An odd length sums the last byte as the high half of a word padded with zero; for bytes
        // 01 02 03 the sum is 0x0102 + 0x0300 = 0x0402.
        odd = len & 0x01;
        len = len - odd;
        for (idx = 0; idx < len; idx += 2) {
            // Each pair is read as a big-endian 16-bit word, and masking with 0xFF keeps
            // sign-extended negative bytes positive.
            cksum += (data[offset + idx] & 0xFFL) << 8 | (data[offset + idx + 1] & 0xFFL);
        }
        if (odd != 0) {
            // After the loop, idx equals the even part of len, which is the index of the leftover
            // byte.
            cksum += (data[offset + idx] & 0xFFL) << 8;
        }
        // Carries are folded back repeatedly because one fold can carry again: 0x2FFFE gives
        // 0xFFFE + 2 = 0x10000, then 0x0000 + 1 = 0x0001. This leaves at most 16 bits, so the
        // result can be passed back in as initcksum.
        while (cksum >> 16 != 0) {
            cksum = (cksum & 0xFFFF) + (cksum >> 16);
        }
        return cksum;
    }

    /**
     * Accepts only buffers with a full 20-byte base header, a header length of at least 20, room
     * for minTransportLen bytes after the header and a total length no larger than the array, so
     * reads up to totlen stay in bounds.
     */
    private static boolean ipv4LengthsValid(byte[] buff, int minTransportLen) {
        if (buff == null || buff.length < 20) {
            return false;
        }
        int ip_hdrlen = (buff[0] & 0x0f) * 4;
        int totlen = (((buff[2] & 0xff) << 8) | (buff[3] & 0xff));
        // For example, IHL 5 (20 bytes) with totlen 28 passes the UDP minimum of 8, while totlen
        // 27 fails it.
        return ip_hdrlen >= 20 && totlen >= ip_hdrlen + minTransportLen && totlen <= buff.length;
    }

    private static boolean ipv6LengthsValid(byte[] buff, int minTransportLen) {
        // IPv6 needs the fixed 40-byte header; the payload length at bytes 4-5 excludes it, so 40
        // + payloadLen must fit in the array.
        if (buff == null || buff.length < 40) {
            return false;
        }
        int payloadLen = ((buff[4] & 0xff) << 8 | (buff[5] & 0xff));
        return payloadLen >= minTransportLen && 40 + payloadLen <= buff.length;
    }

    /**
     * ipv6 tcp数据包头数据修改&校验和计算
     *
     * @param localPort
     * @param buff      记录接收到的数据包的byte数组
     * @throws Exception
     */
    public static void chanageTcpIpv6(int localPort, byte[] buff) throws Exception {
        // The transport header is assumed to start right after the fixed 40-byte header, with no
        // extension headers in between.
        if (!ipv6LengthsValid(buff, 20)) {
            return;
        }
        long ipcheck = 0; //IP校验和
        long tcpcheck = 0; //TCP校验和

        // Each address is captured as four big-endian 32-bit words before the swap; a SYN stores
        // these original values.
        int oldipsaddr1 = ((buff[8] & 0xff) << 24 | (buff[9] & 0xff) << 16
                | (buff[10] & 0xff) << 8 | buff[11] & 0xff);
        int oldipsaddr2 = ((buff[12] & 0xff) << 24 | (buff[13] & 0xff) << 16
                | (buff[14] & 0xff) << 8 | buff[15] & 0xff);
        int oldipsaddr3 = ((buff[16] & 0xff) << 24 | (buff[17] & 0xff) << 16
                | (buff[18] & 0xff) << 8 | buff[19] & 0xff);
        int oldipsaddr4 = ((buff[20] & 0xff) << 24 | (buff[21] & 0xff) << 16
                | (buff[22] & 0xff) << 8 | buff[23] & 0xff);

        int oldipdaddr1 = ((buff[24] & 0xff) << 24 | (buff[25] & 0xff) << 16
                | (buff[26] & 0xff) << 8 | buff[27] & 0xff);
        int oldipdaddr2 = ((buff[28] & 0xff) << 24 | (buff[29] & 0xff) << 16
                | (buff[30] & 0xff) << 8 | buff[31] & 0xff);
        int oldipdaddr3 = ((buff[32] & 0xff) << 24 | (buff[33] & 0xff) << 16
                | (buff[34] & 0xff) << 8 | buff[35] & 0xff);
        int oldipdaddr4 = ((buff[36] & 0xff) << 24 | (buff[37] & 0xff) << 16
                | (buff[38] & 0xff) << 8 | buff[39] & 0xff);

        // All 32 address bytes are copied first so the 16-byte source and destination fields can
        // be swapped without overwriting either one.
        byte b8 = buff[8];
        byte b9 = buff[9];
        byte b10 = buff[10];
        byte b11 = buff[11];
        byte b12 = buff[12];
        byte b13 = buff[13];
        byte b14 = buff[14];
        byte b15 = buff[15];
        byte b16 = buff[16];
        byte b17 = buff[17];
        byte b18 = buff[18];
        byte b19 = buff[19];
        byte b20 = buff[20];
        byte b21 = buff[21];
        byte b22 = buff[22];
        byte b23 = buff[23];
        byte b24 = buff[24];
        byte b25 = buff[25];
        byte b26 = buff[26];
        byte b27 = buff[27];
        byte b28 = buff[28];
        byte b29 = buff[29];
        byte b30 = buff[30];
        byte b31 = buff[31];
        byte b32 = buff[32];
        byte b33 = buff[33];
        byte b34 = buff[34];
        byte b35 = buff[35];
        byte b36 = buff[36];
        byte b37 = buff[37];
        byte b38 = buff[38];
        byte b39 = buff[39];
        buff[8] = b24;
        buff[9] = b25;
        buff[10] = b26;
        buff[11] = b27;
        buff[12] = b28;
        buff[13] = b29;
        buff[14] = b30;
        buff[15] = b31;
        buff[16] = b32;
        buff[17] = b33;
        buff[18] = b34;
        buff[19] = b35;
        buff[20] = b36;
        buff[21] = b37;
        buff[22] = b38;
        buff[23] = b39;
        buff[24] = b8;
        buff[25] = b9;
        buff[26] = b10;
        buff[27] = b11;
        buff[28] = b12;
        buff[29] = b13;
        buff[30] = b14;
        buff[31] = b15;
        buff[32] = b16;
        buff[33] = b17;
        buff[34] = b18;
        buff[35] = b19;
        buff[36] = b20;
        buff[37] = b21;
        buff[38] = b22;
        buff[39] = b23;

        int ip_hdrlen = 40;//ipv6header 长度 是个定值
        // The IPv6 payload length is used directly as the TCP length, which holds only when TCP
        // immediately follows the fixed header.
        int tcptotlen = ((buff[4] & 0xff) << 8 | (buff[5] & 0xff)); //tcp总长度
        int tcp_syn = ((buff[ip_hdrlen + 13] & 0x02) >> 1);

        int sport = (((buff[ip_hdrlen] & 0xff) << 8) | (buff[ip_hdrlen + 1] & 0xff));//源端口
        int dport = (((buff[ip_hdrlen + 2] & 0xff) << 8) | (buff[ip_hdrlen + 3] & 0xff));//目标端口
        if (sport == localPort) { //该数据包是代理服务器过来的

            // This lookup uses the same addrMap as chanageTcp, keyed by the client port as a
            // string.
            if (SDPConstants.addrMap.get(String.valueOf(dport)) != null) {
                int defsport = ((AddressIpv6) SDPConstants.addrMap.get(String.valueOf(dport))).getPort();
                byte portHigh = (byte) ((defsport & 0xff00) >> 8);
                byte portLow = (byte) (defsport & 0xff);
                buff[ip_hdrlen] = portHigh;
                buff[ip_hdrlen + 1] = portLow;

                byte defport1 = (byte) ((dport & 0xff00) >> 8);
                byte defport2 = (byte) (dport & 0xff);
                buff[ip_hdrlen + 2] = defport1;
                buff[ip_hdrlen + 3] = defport2;
            }
        } else { //这个包有可能是发往代理服务器的, 也有可能是发往正常服务器的
            // The recorded entry holds both pre-swap addresses and the original destination port;
            // only the port is read back in this method.
            if (tcp_syn == 1) {//该包是tcp初始包的时候
                AddressIpv6 address = new AddressIpv6();
                address.setSaddr1(oldipsaddr1);
                address.setSaddr2(oldipsaddr2);
                address.setSaddr3(oldipsaddr3);
                address.setSaddr4(oldipsaddr4);

                address.setDaddr1(oldipdaddr1);
                address.setDaddr2(oldipdaddr2);
                address.setDaddr3(oldipdaddr3);
                address.setDaddr4(oldipdaddr4);

                address.setPort(dport);
                SDPConstants.addrMap.put(String.valueOf(sport), address);
            }
            // As in the IPv4 method, every segment not from localPort is redirected to localPort.
            byte portHigh = (byte) ((localPort & 0xff00) >> 8);
            byte portLow = (byte) (localPort & 0xff);
            buff[ip_hdrlen + 2] = portHigh;
            buff[ip_hdrlen + 3] = portLow;
        }

        //更新tcp的校验和
        buff[ip_hdrlen + 16] = 0x00;
        buff[ip_hdrlen + 17] = 0x00;
        // The pseudo header reads the swapped addresses at offsets 8 and 24. No IP checksum
        // follows because the IPv6 header has none.
        tcpcheck = tcpivp6_cksum(buff, ip_hdrlen, tcptotlen, 8, 24);
        byte tcpCheckHigh = (byte) ((tcpcheck & 0xff00) >> 8);
        byte tcpCheckLow = (byte) ((tcpcheck & 0xff));
        buff[ip_hdrlen + 16] = tcpCheckHigh;
        buff[ip_hdrlen + 17] = tcpCheckLow;
    }


    /**
     * ipv6 udp包头数据修改&校验和计算
     * 将发向dns端口的包dns的地址改为虚拟本地网卡的地址
     *
     * @param buff
     * @param dnsIp
     */
    public static void chanageUdpIpv6(byte[] buff, String dnsIp) {
        if (!ipv6LengthsValid(buff, 8)) {
            return;
        }
        long ipcheck = 0; //IP校验和
        long udpcheck = 0;
        int ip_hdrlen = 40; //ipv6header 长度 是个定值
        // The payload length from bytes 4-5 is used as the UDP length for the checksum.
        int udptotlen = ((buff[4] & 0xff) << 8 | (buff[5] & 0xff));
        // The original destination is read as four words before being replaced, so
        // chanageBackUdpIpv6 can restore it as the reply's source.
        int oldipdaddr1 = ((buff[24] & 0xff) << 24 | (buff[25] & 0xff) << 16
                | (buff[26] & 0xff) << 8 | buff[27] & 0xff);
        int oldipdaddr2 = ((buff[28] & 0xff) << 24 | (buff[29] & 0xff) << 16
                | (buff[30] & 0xff) << 8 | buff[31] & 0xff);
        int oldipdaddr3 = ((buff[32] & 0xff) << 24 | (buff[33] & 0xff) << 16
                | (buff[34] & 0xff) << 8 | buff[35] & 0xff);
        int oldipdaddr4 = ((buff[36] & 0xff) << 24 | (buff[37] & 0xff) << 16
                | (buff[38] & 0xff) << 8 | buff[39] & 0xff);


        int sport = (((buff[ip_hdrlen] & 0xff) << 8) | (buff[ip_hdrlen + 1] & 0xff));
        AddressIpv6 addressIpv6 = new AddressIpv6();
        addressIpv6.setDaddr1(oldipdaddr1);
        addressIpv6.setDaddr2(oldipdaddr2);
        addressIpv6.setDaddr3(oldipdaddr3);
        addressIpv6.setDaddr4(oldipdaddr4);
        // The entry is keyed by the client's source port; only the destination words are set.
        SDPConstants.saddrIpv6Map.put(String.valueOf(sport), addressIpv6);

        byte[] bytes = null;
        try {
            bytes = InetAddress.getByName(dnsIp).getAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // All sixteen bytes are copied, so dnsIp has to resolve to a 16-byte IPv6 address.
        buff[24] = bytes[0];
        buff[25] = bytes[1];
        buff[26] = bytes[2];
        buff[27] = bytes[3];
        buff[28] = bytes[4];
        buff[29] = bytes[5];
        buff[30] = bytes[6];
        buff[31] = bytes[7];
        buff[32] = bytes[8];
        buff[33] = bytes[9];
        buff[34] = bytes[10];
        buff[35] = bytes[11];
        buff[36] = bytes[12];
        buff[37] = bytes[13];
        buff[38] = bytes[14];
        buff[39] = bytes[15];

        try {
            InetAddress.getByAddress(new byte[]{buff[24], buff[25], buff[26], buff[27], buff[28], buff[29], buff[30], buff[31], buff[32], buff[33], buff[34], buff[35], buff[36], buff[37], buff[38], buff[39]});
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        //更新udp的校验和
        buff[ip_hdrlen + 6] = 0x00;
        buff[ip_hdrlen + 7] = 0x00;

        // The checksum is computed after the destination is replaced, because the pseudo header
        // reads the new bytes at offset 24.
        udpcheck = udpipv6_cksum(buff, ip_hdrlen, udptotlen, 8, 24);
        byte udpCheckHigh = (byte) ((udpcheck & 0xff00) >> 8);
        byte udpCheckLow = (byte) ((udpcheck & 0xff));

        buff[ip_hdrlen + 6] = udpCheckHigh;
        buff[ip_hdrlen + 7] = udpCheckLow;
    }

    /**
     * 恢复ipv6 udp数据包
     *
     * @param buff
     */
    public static void chanageBackUdpIpv6(byte[] buff) {
        if (!ipv6LengthsValid(buff, 8)) {
            return;
        }
        Map<String, Object> map = SDPConstants.saddrIpv6Map;
        long ipcheck = 0;
        long udpcheck = 0;
        int ip_hdrlen = 40;
        int udptotlen = ((buff[4] & 0xff) << 8 | (buff[5] & 0xff));

        int sport = (((buff[ip_hdrlen] & 0xff) << 8) | (buff[ip_hdrlen + 1] & 0xff));
        int dport = (((buff[ip_hdrlen + 2] & 0xff) << 8) | (buff[ip_hdrlen + 3] & 0xff));
        // The key is the reply's destination port, which is the client port saved by
        // chanageUdpIpv6.
        AddressIpv6 addressIpv6 = (AddressIpv6) map.get(String.valueOf(dport));
        // A missing entry falls back to a fresh AddressIpv6, so the getters below still have an
        // object to read.
        if (addressIpv6 == null) {
            addressIpv6 = new AddressIpv6();
        }
        int daddr1 = addressIpv6.getDaddr1();
        int daddr2 = addressIpv6.getDaddr2();
        int daddr3 = addressIpv6.getDaddr3();
        int daddr4 = addressIpv6.getDaddr4();

        byte[] saddrstr = new byte[16];
        // Each saved word is unpacked big-endian, the reverse of how chanageUdpIpv6 packed it.
        saddrstr[0] = (byte) ((daddr1 >> 24) & 0xFF);
        saddrstr[1] = (byte) ((daddr1 >> 16) & 0xFF);
        saddrstr[2] = (byte) ((daddr1 >> 8) & 0xFF);
        saddrstr[3] = (byte) (daddr1 & 0xFF);

        saddrstr[4] = (byte) ((daddr2 >> 24) & 0xFF);
        saddrstr[5] = (byte) ((daddr2 >> 16) & 0xFF);
        saddrstr[6] = (byte) ((daddr2 >> 8) & 0xFF);
        saddrstr[7] = (byte) (daddr2 & 0xFF);

        saddrstr[8] = (byte) ((daddr3 >> 24) & 0xFF);
        saddrstr[9] = (byte) ((daddr3 >> 16) & 0xFF);
        saddrstr[10] = (byte) ((daddr3 >> 8) & 0xFF);
        saddrstr[11] = (byte) (daddr3 & 0xFF);

        saddrstr[12] = (byte) ((daddr4 >> 24) & 0xFF);
        saddrstr[13] = (byte) ((daddr4 >> 16) & 0xFF);
        saddrstr[14] = (byte) ((daddr4 >> 8) & 0xFF);
        saddrstr[15] = (byte) (daddr4 & 0xFF);

        // The restored address replaces the reply's source, so the reply appears to come from the
        // originally addressed host.
        buff[8] = saddrstr[0];
        buff[9] = saddrstr[1];
        buff[10] = saddrstr[2];
        buff[11] = saddrstr[3];
        buff[12] = saddrstr[4];
        buff[13] = saddrstr[5];
        buff[14] = saddrstr[6];
        buff[15] = saddrstr[7];
        buff[16] = saddrstr[8];
        buff[17] = saddrstr[9];
        buff[18] = saddrstr[10];
        buff[19] = saddrstr[11];
        buff[20] = saddrstr[12];
        buff[21] = saddrstr[13];
        buff[22] = saddrstr[14];
        buff[23] = saddrstr[15];

        //更新udp的校验和
        buff[ip_hdrlen + 6] = 0x00;
        buff[ip_hdrlen + 7] = 0x00;
        // The checksum is recomputed because the source address is part of the pseudo header.
        udpcheck = udpipv6_cksum(buff, ip_hdrlen, udptotlen, 8, 24);
        byte udpCheckHigh = (byte) ((udpcheck & 0xff00) >> 8);
        byte udpCheckLow = (byte) ((udpcheck & 0xff));
        buff[ip_hdrlen + 6] = udpCheckHigh;
        buff[ip_hdrlen + 7] = udpCheckLow;
    }


    /**
     * dns过来的udp数据包头数据修改&校验和计算
     */
    public static void chanageDNSUdp(byte[] buff) {
        // No header field is changed here: after validation, only the UDP and IP checksums are
        // recomputed from the buffer's current bytes.
        if (!ipv4LengthsValid(buff, 8)) {
            return;
        }
        long ipcheck = 0;
        long udpcheck = 0;
        int ip_hdrlen = (buff[0] & 0x0f) * 4; //1111表示ip头部长度
        int totlen = (((buff[2] & 0xff) << 8) | (buff[3] & 0xff)); //总长度
        int udptotlen = totlen - ip_hdrlen;//udp总长度

        //更新udp的校验和
        buff[ip_hdrlen + 6] = 0x00;
        buff[ip_hdrlen + 7] = 0x00;
        // The UDP checksum is computed first; the IP checksum below covers only the header, so it
        // does not depend on this result.
        udpcheck = udp_cksum(buff, ip_hdrlen, udptotlen, 12, 16);
        byte udpCheckHigh = (byte) ((udpcheck & 0xff00) >> 8);
        byte udpCheckLow = (byte) ((udpcheck & 0xff));
        buff[ip_hdrlen + 6] = udpCheckHigh;
        buff[ip_hdrlen + 7] = udpCheckLow;

        //更新IP的校验和
        buff[10] = 0x00;
        buff[11] = 0x00;
        ipcheck = ip_cksum(buff, ip_hdrlen);
        byte ipCheckHigh = (byte) ((ipcheck & 0xff00) >> 8);
        byte ipCheckLow = (byte) ((ipcheck & 0xff));
        buff[10] = ipCheckHigh;
        buff[11] = ipCheckLow;
    }


    /**
     * ipv4 dns过来的udp数据包头数据修改&校验和计算
     * 将udp数据中ipIndex指定位置的字节替换为fakeIp的地址
     *
     * @param buff
     */
    public static void chanageBackFakeIp(byte[] buff, String fakeIp, int[] ipIndex) {
        // Writes the fakeIp address bytes into the UDP payload at the offsets given by ipIndex,
        // measured from the end of the 8-byte UDP header, then recomputes both checksums.
        if (!ipv4LengthsValid(buff, 8)) {
            return;
        }
        long ipcheck = 0;
        long udpcheck = 0;
        int ip_hdrlen = (buff[0] & 0x0f) * 4;//ipv4 的首部长度
        int totlen = (((buff[2] & 0xff) << 8) | (buff[3] & 0xff));
        int udptotlen = totlen - ip_hdrlen;



        byte[] bytes = null;
        try {
            bytes = InetAddress.getByName(fakeIp).getAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // The loop stops at the shorter of ipIndex and the address, so at most four bytes are
        // written for an IPv4 address.
        for (int i = 0; i < ipIndex.length && i < bytes.length; i++) {
            // With a 20-byte IP header and ipIndex[i] = 30, pos is 20 + 8 + 30 = 58.
            int pos = ip_hdrlen + 8 + ipIndex[i];
            // Positions before the payload (negative indexes) or at or beyond the UDP data end are
            // skipped, so only bytes inside the datagram change.
            if (pos < ip_hdrlen + 8 || pos >= ip_hdrlen + udptotlen) {
                continue;
            }
            buff[pos] = bytes[i];
        }

        //更新udp的校验和
        buff[ip_hdrlen + 6] = 0x00;
        buff[ip_hdrlen + 7] = 0x00;

        udpcheck = udp_cksum(buff, ip_hdrlen, udptotlen, 12, 16);
        byte udpCheckHigh = (byte) ((udpcheck & 0xff00) >> 8);
        byte udpCheckLow = (byte) ((udpcheck & 0xff));

        buff[ip_hdrlen + 6] = udpCheckHigh;
        buff[ip_hdrlen + 7] = udpCheckLow;

        //更新IP的校验和
        buff[10] = 0x00;
        buff[11] = 0x00;
        ipcheck = ip_cksum(buff, ip_hdrlen);
        byte ipCheckHigh = (byte) ((ipcheck & 0xff00) >> 8);
        byte ipCheckLow = (byte) ((ipcheck & 0xff));
        buff[10] = ipCheckHigh;
        buff[11] = ipCheckLow;
    }

    /**
     * ipv6 dns过来的udp数据包头数据修改&校验和计算
     * 将udp数据中ipIndex指定位置的字节替换为fakeIp的地址
     *
     * @param buff
     */
    public static void chanageBackFakeIpv6(byte[] buff, String fakeIp, int[] ipIndex) {
        // Same as chanageBackFakeIp, but for IPv6: the payload starts at 40 + 8 and only the UDP
        // checksum is updated.
        if (!ipv6LengthsValid(buff, 8)) {
            return;
        }
        long ipcheck = 0;
        long udpcheck = 0;
        int ip_hdrlen = 40;//ipv6 的首部长度
        int udptotlen = ((buff[4] & 0xff) << 8 | (buff[5] & 0xff));



        byte[] bytes = null;
        try {
            bytes = InetAddress.getByName(fakeIp).getAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // For a 16-byte IPv6 address at most sixteen positions are written, one address byte per
        // ipIndex entry.
        for (int i = 0; i < ipIndex.length && i < bytes.length; i++) {
            int pos = ip_hdrlen + 8 + ipIndex[i];
            if (pos < ip_hdrlen + 8 || pos >= ip_hdrlen + udptotlen) {
                continue;
            }
            buff[pos] = bytes[i];
        }

        //更新udp的校验和
        buff[ip_hdrlen + 6] = 0x00;
        buff[ip_hdrlen + 7] = 0x00;
        // The checksum follows the payload edits because the UDP checksum covers the payload
        // bytes.
        udpcheck = udpipv6_cksum(buff, ip_hdrlen, udptotlen, 8, 24);
        byte udpCheckHigh = (byte) ((udpcheck & 0xff00) >> 8);
        byte udpCheckLow = (byte) ((udpcheck & 0xff));
        buff[ip_hdrlen + 6] = udpCheckHigh;
        buff[ip_hdrlen + 7] = udpCheckLow;
    }

}
