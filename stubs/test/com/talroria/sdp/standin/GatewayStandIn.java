/*
 * Stand-in for an SDP gateway, which can't be had here: its UDP knock port and its TLS tunnel port.
 * A device must knock with a refresh key the knock server issued before its TLS channel (SPA first)
 * is served. It answers online and address, and carries flows (openflow, data, closeflow) and IP
 * packets (p56: UDP) to real sockets on this machine: the network behind the gateway is 127.0.0.1,
 * whatever address or name (addrtype FQDN) a flow's dhost gives.
 */
package com.talroria.sdp.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talroria.sdp.util.DataManagement;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

public class GatewayStandIn implements AutoCloseable {

    private static final AtomicInteger NEXT_ADDRESS = new AtomicInteger(1);
    private static final int MAX_DATA = 8 * 1024 - 6;

    private final EventLoopGroup group = new NioEventLoopGroup(2);
    private final Channel server;
    private final DatagramSocket knockSocket;
    private final Accounts accounts;
    private final Set<String> knocked = ConcurrentHashMap.newKeySet();
    private final ChannelGroup tunnels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Routes, DNS servers and domains this gateway serves, as the controller hands them out. */
    public final JSONObject routes = new JSONObject();
    public final JSONObject dnses = new JSONObject();
    public final JSONArray domains = new JSONArray();
    public final JSONArray fakedomains = new JSONArray();
    public final String name;
    /** Ports of the network behind the gateway that are elsewhere on 127.0.0.1 (e.g. 53 -> a DNS stand-in). */
    public final Map<Integer, Integer> ports = new ConcurrentHashMap<>();
    /** Whether the address reply gives an IPv6 address besides the IPv4 one. */
    public volatile boolean vaddrInet6 = true;

    public GatewayStandIn(String name, int port, int knockPort, Accounts accounts) throws Exception {
        this.name = name;
        this.accounts = accounts;
        routes.put("inet", new JSONArray(Arrays.asList("10.0.0.0/8")));
        routes.put("inet6", new JSONArray());
        dnses.put("inet", new JSONArray(Arrays.asList("10.0.0.53")));
        dnses.put("inet6", new JSONArray());
        knockSocket = new DatagramSocket(knockPort, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serveKnocks, "gateway-knock-" + name);
        thread.setDaemon(true);
        thread.start();
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ch.pipeline().addLast(new Wire.SpaGate(Wire.serverTls("stubs/tls/gateway.p12", "src/main/res/raw/ca"), new Tunnel()));
                    }
                }).bind("127.0.0.1", port).sync().channel();
    }

    public int port() {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    public int knockPort() {
        return knockSocket.getLocalPort();
    }

    /** This gateway's entry in the controller's network reply. */
    public JSONObject networkEntry() {
        JSONObject entry = new JSONObject();
        entry.put("gwname", name);
        entry.put("gwhost", "127.0.0.1");
        entry.put("gwport", String.valueOf(port()));
        entry.put("kport", String.valueOf(knockPort()));
        entry.put("gwtype", "");
        entry.put("routes", routes);
        entry.put("dnses", dnses);
        entry.put("domains", domains);
        entry.put("fakedomains", fakedomains);
        return entry;
    }

    private void serveKnocks() {
        byte[] buf = new byte[65535];
        while (!knockSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                knockSocket.receive(packet);
                Wire.Knock knock = Wire.decodeKnock(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (knock == null || !"refreshkey".equals(knock.command())) {
                    continue;
                }
                requests.add("knock " + knock.body);
                System.out.println("[gateway " + name + "] knock " + knock.body);
                if (accounts.byRefreshkey.containsKey(String.valueOf(knock.content().getString("refreshkey")))) {
                    knocked.add(knock.uuid);
                    JSONObject reply = Wire.reply("refreshkey", "100", "ok", new JSONObject());
                    reply.put("remain", 30);
                    byte[] out = Wire.encrypt(reply);
                    knockSocket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                if (knockSocket.isClosed()) {
                    return;
                }
                e.printStackTrace();
            }
        }
    }

    /** One client TLS channel: the device's requests and the flows it opened. */
    private class Tunnel extends SimpleChannelInboundHandler<Object[]> {
        private Accounts.User user;
        private final Map<Integer, ChannelFuture> flows = new ConcurrentHashMap<>();

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) {
            tunnels.add(ctx.channel());
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object[] frame) {
            String uuid = ctx.channel().attr(Wire.DEVICE).get();
            if (!knocked.contains(uuid)) {
                System.out.println("[gateway " + name + "] closed a channel that never knocked");
                ctx.close();
                return;
            }
            int protocol = (Integer) frame[0];
            byte[] body = (byte[]) frame[1];
            if (protocol == 52) {
                int sport = ((body[0] & 0xff) << 8) | (body[1] & 0xff);
                ChannelFuture flow = flows.get(sport);
                if (flow != null) {
                    flow.channel().writeAndFlush(Unpooled.wrappedBuffer(body, 2, body.length - 2));
                }
                return;
            }
            if (protocol == 56) {
                datagram(ctx, body);
                return;
            }
            JSONObject request = JSONObject.parseObject(new String(body, StandardCharsets.UTF_8));
            requests.add("p" + protocol + " " + request);
            System.out.println("[gateway " + name + "] p" + protocol + " " + request);
            JSONObject content = request.getJSONObject("content");
            switch (protocol) {
                case 48:
                    send(ctx, 48, Wire.reply("keepalive", "100", "ok", new JSONObject()));
                    break;
                case 49:
                    user = accounts.byAccesskey.get(String.valueOf(content.getString("accesskey")));
                    send(ctx, 49, Wire.reply("online", user == null ? "101" : "100", user == null ? "accesskey无效" : "ok", new JSONObject()));
                    break;
                case 50:
                    send(ctx, 50, address());
                    break;
                case 51:
                    openFlow(ctx, content);
                    break;
                case 53:
                    ChannelFuture flow = flows.remove(content.getInteger("sport"));
                    if (flow != null) {
                        flow.channel().close();
                    }
                    break;
                default:
                    break;
            }
        }

        private JSONObject address() {
            if (user == null) {
                return Wire.reply("address", "101", "未上线", new JSONObject());
            }
            int n = NEXT_ADDRESS.incrementAndGet();
            JSONObject vaddr = new JSONObject();
            vaddr.put("inet", "10.8.0." + n + "/24");
            if (vaddrInet6) {
                vaddr.put("inet6", "fd00::" + Integer.toHexString(n) + "/64");
            }
            JSONObject vgate = new JSONObject();
            vgate.put("inet", "10.8.0.1");
            vgate.put("inet6", "fd00::1");
            JSONObject result = new JSONObject();
            result.put("vaddr", vaddr);
            result.put("vgate", vgate);
            return Wire.reply("address", "100", "ok", result);
        }

        /**
         * Connects the flow to dport on this machine; the reply tells whether that worked, and a flow
         * that could not be connected is closed at once (closeflow). A repeated openflow for a source
         * port that is open gets the same answer without a second connection.
         */
        private void openFlow(ChannelHandlerContext ctx, JSONObject content) {
            int sport = content.getInteger("sport");
            int dport = Integer.parseInt(content.getString("dport"));
            JSONObject result = new JSONObject();
            result.put("sport", sport);
            if (user == null) {
                send(ctx, 51, Wire.reply("openflow", "101", "未上线", result));
                return;
            }
            ChannelFuture open = flows.get(sport);
            if (open != null) {
                open.addListener(f -> send(ctx, 51, Wire.reply("openflow", f.isSuccess() ? "100" : "101", "ok", result)));
                return;
            }
            ChannelFuture connect = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .handler(new ChannelInboundHandlerAdapter() {
                        @Override
                        public void channelRead(ChannelHandlerContext target, Object msg) {
                            ByteBuf data = (ByteBuf) msg;
                            while (data.isReadable()) {
                                byte[] part = ByteBufUtil.getBytes(data, data.readerIndex(), Math.min(MAX_DATA, data.readableBytes()));
                                data.skipBytes(part.length);
                                ByteBuf out = Unpooled.buffer(6 + part.length);
                                out.writeBytes(DataManagement.getHead(0, 0, 0, 52, part.length + 2));
                                out.writeShort(sport);
                                out.writeBytes(part);
                                ctx.writeAndFlush(out);
                            }
                            data.release();
                        }

                        @Override
                        public void channelInactive(ChannelHandlerContext target) {
                            if (flows.remove(sport) != null) {
                                JSONObject close = new JSONObject();
                                close.put("sport", sport);
                                send(ctx, 53, Wire.reply("closeflow", "100", "ok", close));
                            }
                        }
                    }).connect("127.0.0.1", dport);
            flows.put(sport, connect);
            connect.addListener(f -> {
                if (f.isSuccess()) {
                    send(ctx, 51, Wire.reply("openflow", "100", "ok", result));
                } else {
                    flows.remove(sport);
                    send(ctx, 51, Wire.reply("openflow", "101", "目标不可达", result));
                    send(ctx, 53, Wire.reply("closeflow", "100", "ok", result));
                }
            });
        }

        /**
         * p56: an IP packet (the frame may pad it; its total length counts). An IPv4 UDP datagram goes on from a
         * new socket to 127.0.0.1 at its (mapped) port; the answer comes back as p56 in an IP/UDP packet
         * from the address and port that were asked to the sender.
         */
        private void datagram(ChannelHandlerContext ctx, byte[] body) {
            if ((body[0] & 0xf0) != 0x40) {
                return;
            }
            Wire.Ip ip = new Wire.Ip(body);
            requests.add("p56 " + ip);
            System.out.println("[gateway " + name + "] p56 " + ip);
            if (ip.protocol != 17) {
                return;
            }
            Thread thread = new Thread(() -> {
                try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
                    socket.setSoTimeout(5000);
                    socket.send(new DatagramPacket(ip.payload, ip.payload.length, socket.getLocalAddress(), ports.getOrDefault(ip.dport, ip.dport)));
                    DatagramPacket answer = new DatagramPacket(new byte[65535], 65535);
                    socket.receive(answer);
                    byte[] packet = Wire.ipv4(17, ip.dst, ip.dport, ip.src, ip.sport, 0, Arrays.copyOf(answer.getData(), answer.getLength()));
                    ByteBuf out = Unpooled.buffer(4 + packet.length);
                    out.writeBytes(DataManagement.getHead(0, 0, 0, 56, packet.length));
                    out.writeBytes(packet);
                    ctx.writeAndFlush(out);
                } catch (Exception e) {
                    System.out.println("[gateway " + name + "] no answer to " + ip + ": " + e);
                }
            }, "gateway-udp");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            flows.values().forEach(flow -> flow.channel().close());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            System.out.println("[gateway " + name + "] closed a channel: " + cause);
            ctx.close();
        }
    }

    private static void send(ChannelHandlerContext ctx, int protocol, JSONObject reply) {
        ctx.writeAndFlush(Unpooled.wrappedBuffer(Wire.frames(protocol, reply)));
    }

    @Override
    public void close() {
        knockSocket.close();
        server.close().syncUninterruptibly();
        tunnels.close().awaitUninterruptibly();
        group.shutdownGracefully();
    }
}
