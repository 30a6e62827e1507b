/*
 * Stand-in servers' side of the SDP wire formats (the real knock server, controller and gateways
 * can't be had here). Decodes what the client sends and encodes replies, with the client's own
 * classes: SecurityUtil (3DES), KeytoknockingUtils (knock packet layout), DataManagement (frame head).
 */
package com.talroria.sdp.standin;

import com.alibaba.fastjson.JSONObject;
import com.talroria.sdp.util.DataManagement;
import com.talroria.sdp.util.KeytoknockingUtils;
import com.talroria.sdp.util.SecurityUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.AttributeKey;

/**
 * Acts as the server end of the client's wire formats, using the client's own encryption, knock
 * layout and frame-head helpers. A knock packet is decrypted and read at fixed offsets as uuid,
 * type and time, then a JSON body; it is rejected if it is more than a minute from the local
 * clock. Replies are JSON, either encrypted whole or cut into 4-byte-head frames, with bodies
 * longer than MAX_BODY fragmented. On a TCP channel, SpaGate first reads one clear, fixed-size SPA
 * block and stores the device uuid. It then replaces itself with a TLS handler (supplied as the
 * first handler), a FrameDecoder that rejoins fragments, and the remaining handlers. Raw IPv4
 * UDP/TCP packets are built and read back here with one's-complement checksums.
 */
public final class Wire {

    /** Size of an encrypted empty knock packet (3DES/PKCS5 pads to the next 8 bytes). */
    public static final int SPA_LENGTH = (KeytoknockingUtils.HEAD_LENGTH / 8 + 1) * 8;
    private static final int MAX_BODY = 8 * 1024 - 4;

    private Wire() {
    }

    /** A decrypted knock packet: the sender's uuid, its type ("UDP" or "SPA") and the JSON body. */
    public static final class Knock {
        public final String uuid;
        public final String type;
        public final long time;
        public final JSONObject body;

        Knock(String plain) {
            uuid = plain.substring(0, 36);
            type = plain.substring(36, 39);
            time = Long.parseLong(plain.substring(39, 52));
            String json = plain.substring(KeytoknockingUtils.HEAD_LENGTH);
            if (!json.isEmpty() && json.charAt(0) != '{') {
                // a framed body (4-byte head, as "version" sends) inside the envelope
                json = json.substring(4);
            }
            body = json.isEmpty() ? new JSONObject() : JSONObject.parseObject(json);
        }

        public String command() {
            return body.getString("command");
        }

        public JSONObject content() {
            JSONObject content = body.getJSONObject("content");
            return content == null ? new JSONObject() : content;
        }
    }

    /** Decrypts a knock packet; null when it is not one (wrong key, too short, stale by a minute). */
    public static Knock decodeKnock(byte[] data) {
        try {
            Knock knock = new Knock(SecurityUtil.getDecryptByte(data));
            return Math.abs(System.currentTimeMillis() - knock.time) < 60000 ? knock : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static byte[] encrypt(Object reply) {
        return SecurityUtil.getEncryptByte(JSONObject.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** Decrypts a text the client encrypted with Security.getEncryptString (Base64 of 3DES). */
    public static String decryptString(String base64) {
        return SecurityUtil.getDecryptByte(java.util.Base64.getDecoder().decode(base64));
    }

    public static JSONObject reply(String command, String result, String comment, Object content) {
        JSONObject reply = new JSONObject();
        reply.put("command", command);
        reply.put("result", result);
        reply.put("comment", comment);
        reply.put("nextcmd", "");
        reply.put("content", content);
        return reply;
    }

    /** One or more frames: a 4-byte head each, fragmented (flags 0x03 ... 0x02) above 8188 bytes. */
    public static byte[] frames(int protocol, Object reply) {
        byte[] body = JSONObject.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (body.length <= MAX_BODY) {
            out.writeBytes(DataManagement.getHead(0, 0, 0, protocol, body.length));
            out.writeBytes(body);
            return out.toByteArray();
        }
        for (int start = 0; start < body.length; start += MAX_BODY) {
            byte[] part = Arrays.copyOfRange(body, start, Math.min(body.length, start + MAX_BODY));
            boolean more = start + MAX_BODY < body.length;
            out.writeBytes(DataManagement.getHead(0, 1, more ? 1 : 0, protocol, part.length));
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** Server TLS: the given key store (stubs/tls), client certificates checked against a CA file. */
    public static SslHandler serverTls(String keyStore, String clientCa) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file(keyStore))) {
            keys.load(in, "talroria".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "talroria".toCharArray());
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        try (InputStream in = new FileInputStream(file(clientCa))) {
            trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLEngine engine = context.createSSLEngine();
        engine.setUseClientMode(false);
        engine.setNeedClientAuth(true);
        return new SslHandler(engine);
    }

    /** Project files, found from the working directory or its parents (tests and the example run in the project). */
    static File file(String path) {
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, path);
            if (f.exists()) {
                return f;
            }
        }
        throw new IllegalStateException("not found: " + path);
    }

    /** The uuid of the device whose SPA block opened the channel. */
    public static final AttributeKey<String> DEVICE = AttributeKey.valueOf("device");

    /**
     * Reads the SPA block a channel starts with, in clear before TLS (the client's SslHandler has
     * startTls set), and decrypts it: a channel from no known device is closed. Then it puts TLS and
     * the given handlers in its place (TLS first, then the frame decoder, then the rest).
     */
    public static class SpaGate extends ByteToMessageDecoder {
        private final ChannelHandler[] next;

        public SpaGate(ChannelHandler... next) {
            this.next = next;
        }

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            if (in.readableBytes() < SPA_LENGTH) {
                return;
            }
            byte[] spa = new byte[SPA_LENGTH];
            in.readBytes(spa);
            Knock knock = decodeKnock(spa);
            if (knock == null || !"SPA".equals(knock.type)) {
                in.skipBytes(in.readableBytes());
                ctx.close();
                return;
            }
            ctx.channel().attr(DEVICE).set(knock.uuid);
            ctx.pipeline().addLast(next[0], new FrameDecoder());
            ctx.pipeline().addLast(Arrays.copyOfRange(next, 1, next.length));
            ctx.pipeline().remove(this);
        }
    }

    /**
     * Reads 4-byte-head frames, joining fragments (flags 0x03 ... 0x02): emits [protocol, byte[] body].
     */
    public static class FrameDecoder extends ByteToMessageDecoder {
        private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            while (in.readableBytes() >= 4) {
                int length = in.getUnsignedShort(in.readerIndex() + 2);
                if (in.readableBytes() < 4 + length) {
                    return;
                }
                int flags = in.readUnsignedByte();
                int protocol = in.readUnsignedByte();
                in.skipBytes(2);
                byte[] body = new byte[length];
                in.readBytes(body);
                fragments.writeBytes(body);
                if ((flags & 0x01) == 0) {
                    byte[] whole = fragments.toByteArray();
                    fragments.reset();
                    out.add(new Object[]{protocol, whole});
                }
            }
        }
    }

    /**
     * An IPv4 packet (no options) holding a UDP datagram (protocol 17) or a TCP segment (6, 20-byte
     * header with the given flags, e.g. 0x02 SYN, 0x12 SYN+ACK), its checksums set.
     */
    public static byte[] ipv4(int protocol, String src, int sport, String dst, int dport, int tcpFlags, byte[] payload) {
        int head = protocol == 6 ? 20 : 8;
        ByteBuffer p = ByteBuffer.allocate(20 + head + payload.length);
        p.put((byte) 0x45).put((byte) 0).putShort((short) p.capacity()).putInt(0x4000).put((byte) 64).put((byte) protocol)
                .putShort((short) 0).put(address(src)).put(address(dst)).putShort((short) sport).putShort((short) dport);
        if (protocol == 6) {
            p.putInt(1).putInt(0).put((byte) 0x50).put((byte) tcpFlags).putShort((short) 65535).putInt(0);
        } else {
            p.putShort((short) (8 + payload.length)).putShort((short) 0);
        }
        byte[] b = p.put(payload).array();
        putShort(b, 10, sum(b, 0, 20, 0) ^ 0xffff);
        putShort(b, 20 + (protocol == 6 ? 16 : 6), transportSum(b) ^ 0xffff);
        return b;
    }

    private static byte[] address(String ip) {
        try {
            return InetAddress.getByName(ip).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(ip, e);
        }
    }

    private static void putShort(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }

    /** One's complement sum of 16-bit words, folded (0xffff over data holding its own right checksum). */
    private static int sum(byte[] b, int off, int len, int start) {
        long s = start;
        for (int i = 0; i < len; i += 2) {
            s += ((b[off + i] & 0xff) << 8) | (i + 1 < len ? b[off + i + 1] & 0xff : 0);
        }
        while (s >> 16 != 0) {
            s = (s & 0xffff) + (s >> 16);
        }
        return (int) s;
    }

    /** Sum over the IPv4 pseudo header and the UDP/TCP part. */
    private static int transportSum(byte[] b) {
        int ihl = (b[0] & 0x0f) * 4;
        int len = (((b[2] & 0xff) << 8) | (b[3] & 0xff)) - ihl;
        return sum(b, ihl, len, sum(b, 12, 8, (b[9] & 0xff) + len));
    }

    /** An IPv4 UDP/TCP packet read back: addresses, ports, payload and whether both checksums are right. */
    public static final class Ip {
        public final int protocol;
        public final String src;
        public final int sport;
        public final String dst;
        public final int dport;
        public final byte[] payload;
        public final boolean checksumsOk;

        /** Reads the packet at the start of data (its IP total length counts; the rest is padding). */
        public Ip(byte[] data) {
            int ihl = (data[0] & 0x0f) * 4;
            byte[] b = Arrays.copyOf(data, ((data[2] & 0xff) << 8) | (data[3] & 0xff));
            protocol = b[9] & 0xff;
            src = (b[12] & 0xff) + "." + (b[13] & 0xff) + "." + (b[14] & 0xff) + "." + (b[15] & 0xff);
            dst = (b[16] & 0xff) + "." + (b[17] & 0xff) + "." + (b[18] & 0xff) + "." + (b[19] & 0xff);
            sport = ((b[ihl] & 0xff) << 8) | (b[ihl + 1] & 0xff);
            dport = ((b[ihl + 2] & 0xff) << 8) | (b[ihl + 3] & 0xff);
            payload = Arrays.copyOfRange(b, ihl + (protocol == 6 ? (b[ihl + 12] & 0xf0) >> 2 : 8), b.length);
            checksumsOk = sum(b, 0, ihl, 0) == 0xffff && transportSum(b) == 0xffff;
        }

        @Override
        public String toString() {
            return src + ":" + sport + " -> " + dst + ":" + dport;
        }
    }
}
