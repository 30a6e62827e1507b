/*
 * Stand-in for the SDP controller (TLS), which can't be had here. It checks the client certificate
 * against raw/ca, drops and checks the SPA block, reads 4-byte-head frames and answers each command
 * from the request, the user table and the gateways it was given.
 */
package com.talroria.sdp.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

public class ControllerStandIn implements AutoCloseable {

    /** One request as received: its protocol and JSON body. */
    public static final class Request {
        public final int protocol;
        public final JSONObject body;

        Request(int protocol, JSONObject body) {
            this.protocol = protocol;
            this.body = body;
        }

        public String command() {
            return body.getString("command");
        }

        public JSONObject content() {
            JSONObject content = body.getJSONObject("content");
            return content == null ? new JSONObject() : content;
        }
    }

    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel server;
    protected final Accounts accounts;
    /** The network entries handed out (one per gateway stand-in). */
    public final List<JSONObject> gateways = new CopyOnWriteArrayList<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** QR codes on show, token -> what the code offers; scanqrcode records the state, authority takes it. */
    public final Map<String, JSONObject> qrcodes = new ConcurrentHashMap<>();
    /** Images handed out by loginlogo and syslogo, by command (Base64). */
    public final Map<String, String> logos = new ConcurrentHashMap<>();
    private final ChannelGroup clients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    public ControllerStandIn(int port, Accounts accounts) throws Exception {
        this.accounts = accounts;
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ch.pipeline().addLast(new Wire.SpaGate(Wire.serverTls("stubs/tls/controller.p12", "src/main/res/raw/ca"), new Session()));
                    }
                }).bind("127.0.0.1", port).sync().channel();
    }

    public int port() {
        return ((java.net.InetSocketAddress) server.localAddress()).getPort();
    }

    /** Sends a server push (e.g. protocol 7) to every connected client. */
    public void push(int protocol, JSONObject message) {
        clients.writeAndFlush(Unpooled.wrappedBuffer(Wire.frames(protocol, message)));
    }

    private class Session extends SimpleChannelInboundHandler<Object[]> {
        @Override
        public void handlerAdded(ChannelHandlerContext ctx) {
            clients.add(ctx.channel());
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object[] frame) {
            int protocol = (Integer) frame[0];
            Request request = new Request(protocol, JSONObject.parseObject(new String((byte[]) frame[1], StandardCharsets.UTF_8)));
            requests.add(request);
            System.out.println("[controller] p" + protocol + " " + request.body);
            JSONObject reply = answer(request);
            if (reply != null) {
                ctx.writeAndFlush(Unpooled.wrappedBuffer(Wire.frames(protocol, reply)));
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            System.out.println("[controller] closed a channel: " + cause);
            ctx.close();
        }
    }

    /** The reply to one request, or null when the client expects none. */
    protected JSONObject answer(Request request) {
        JSONObject content = request.content();
        switch (request.protocol + ":" + request.command()) {
            case "0:keepalive":
                return Wire.reply("keepalive", "100", "ok", new JSONObject());
            case "1:onlineV2":
                return onlineV2(content);
            case "1:online":
                return online(accounts.byRefreshkey.get(String.valueOf(content.getString("refreshkey"))), "online", "refreshkey无效");
            case "1:challenge":
                return challenge(content);
            case "1:scanqrcode":
            case "1:authority":
                return qrcode(request.command(), content);
            case "1:active":
                return active(content);
            case "6:loginlogo":
            case "6:syslogo":
                return logo(request.command());
            case "5:ratelimit":
                JSONObject limit = new JSONObject();
                limit.put("switch", false);
                return Wire.reply("ratelimit", "100", "ok", limit);
            case "5:network":
                return network(content);
            case "8:log":
            case "8:terminfo":
                return null;
            default:
                return Wire.reply(request.command(), "120", "unknown command", new JSONObject());
        }
    }

    private JSONObject onlineV2(JSONObject content) {
        Accounts.User user = accounts.byRefreshkey.get(String.valueOf(content.getString("refreshkey")));
        if (user == null) {
            return Wire.reply("onlineV2", "101", "refreshkey无效", new JSONObject());
        }
        JSONObject userInfo = new JSONObject();
        userInfo.put("userid", user.userid);
        userInfo.put("accesskey", accounts.issueAccesskey(user));
        userInfo.put("refreshkey", user.refreshkey);
        return Wire.reply("onlineV2", "100", "ok", userInfo);
    }

    /** V1 online (a refresh key the knock server issued) or challenge (its state and the user's code). */
    private JSONObject online(Accounts.User user, String command, String refusal) {
        if (user == null) {
            return Wire.reply(command, "101", refusal, new JSONObject());
        }
        JSONObject userInfo = new JSONObject();
        userInfo.put("userid", user.userid);
        userInfo.put("accesskey", accounts.issueAccesskey(user));
        userInfo.put("refreshkey", "online".equals(command) ? user.refreshkey : accounts.issueRefreshkey(user));
        return Wire.reply(command, "100", "ok", userInfo);
    }

    private JSONObject challenge(JSONObject content) {
        Accounts.User user = accounts.byState.remove(String.valueOf(content.getString("state")));
        boolean codeMatches = user != null && user.code.equals(content.getString("code"));
        return online(codeMatches ? user : null, "challenge", "验证码错误");
    }

    private JSONObject qrcode(String command, JSONObject content) {
        String token = String.valueOf(content.getString("token"));
        JSONObject qrcode = qrcodes.get(token);
        if (qrcode == null || "authority".equals(command) && !qrcode.containsKey("state")) {
            return Wire.reply(command, "101", qrcode == null ? "二维码已失效" : "二维码未扫描", new JSONObject());
        }
        if ("authority".equals(command)) {
            qrcodes.remove(token);
        } else {
            qrcode.put("state", content.getInteger("state"));
        }
        return Wire.reply(command, "100", "ok", qrcode);
    }

    private JSONObject logo(String command) {
        if (!logos.containsKey(command)) {
            return Wire.reply(command, "101", "未设置", new JSONObject());
        }
        JSONObject logo = new JSONObject();
        logo.put("logo", logos.get(command));
        return Wire.reply(command, "100", "ok", logo);
    }

    private JSONObject active(JSONObject content) {
        String userid = String.valueOf(content.getString("userid"));
        Accounts.User user = accounts.users.values().stream().filter(u -> u.userid.equals(userid)).findFirst().orElse(null);
        if (user == null) {
            return Wire.reply("active", "101", "用户不存在", new JSONObject());
        }
        JSONObject result = new JSONObject();
        result.put("userid", user.userid);
        result.put("username", user.name);
        result.put("entityid", content.getString("entityid"));
        return Wire.reply("active", "100", "ok", result);
    }

    private JSONObject network(JSONObject content) {
        if (accounts.byAccesskey.get(String.valueOf(content.getString("accesskey"))) == null) {
            return Wire.reply("network", "101", "accesskey无效", new JSONArray());
        }
        return Wire.reply("network", "100", "ok", new JSONArray(new java.util.ArrayList<>(gateways)));
    }

    @Override
    public void close() {
        server.close().syncUninterruptibly();
        clients.close().awaitUninterruptibly();
        group.shutdownGracefully();
    }
}
