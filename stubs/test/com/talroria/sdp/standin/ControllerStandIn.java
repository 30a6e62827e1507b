/*
 * Stand-in for the SDP controller (TLS), which can't be had here. It checks the client certificate
 * against raw/ca, drops and checks the SPA block, reads 4-byte-head frames and answers each command
 * from the request, the user table and the gateways it was given.
 */
package com.talroria.sdp.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;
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
        /** The uuid of the device whose SPA block opened the channel. */
        public final String device;

        Request(int protocol, JSONObject body, String device) {
            this.protocol = protocol;
            this.body = body;
            this.device = device;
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
            Request request = new Request(protocol, JSONObject.parseObject(new String((byte[]) frame[1], StandardCharsets.UTF_8)),
                    ctx.channel().attr(Wire.DEVICE).get());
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
            case "1:challengeV2":
            case "1:challengeV2Simcard":
            case "1:otp":
            case "1:sms":
            case "1:email":
            case "1:accesspolicyV2":
            case "1:access":
            case "1:devicebind":
            case "1:goldbank":
            case "1:thirdauth":
            case "1:thirdauthcheckcode":
                return step(request);
            case "1:regainrsp":
                return regainrsp(request);
            case "1:proxyapi":
                return proxyapi(request);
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
        if (user.pending() != null) {
            return Wire.reply("onlineV2", "101", "认证未完成", new JSONObject());
        }
        JSONObject userInfo = new JSONObject();
        userInfo.put("userid", user.userid);
        userInfo.put("accesskey", accounts.issueAccesskey(user));
        userInfo.put("refreshkey", user.refreshkey);
        return Wire.reply("onlineV2", "100", "ok", userInfo);
    }

    /**
     * A login step of the user the device logged in as: it must be the step the user's table entry
     * has next, and carry what that step accepts. Accepted, the reply names the next step (or
     * onlineV2); refused, it gives the reason and the step stays.
     */
    private JSONObject step(Request request) {
        String command = request.command();
        JSONObject content = request.content();
        Accounts.User user = accounts.byDevice.get(String.valueOf(request.device));
        Accounts.Step step = user == null ? null : user.pending();
        if (step == null || !step.nextcmd.equals(command)
                || (content.containsKey("refreshkey") && accounts.byRefreshkey.get(content.getString("refreshkey")) != user)) {
            return Wire.reply(command, "101", "认证步骤无效", new JSONObject());
        }
        String refusal = refusal(user, step, content);
        if (refusal != null) {
            boolean thirdParty = command.startsWith("thirdauth");
            return Wire.reply(command, "101", refusal, thirdParty ? Accounts.passThrough(content, 401) : new JSONObject());
        }
        JSONObject result = new JSONObject();
        switch (command) {
            case "challengeV2":
                user.multiauth = "ma-" + UUID.randomUUID();
                result.put("multiauth", user.multiauth);
                break;
            case "accesspolicyV2":
                result.put("check", user.check);
                break;
            case "access":
                result.put("action", step.code);
                if (!step.code.equals("pass")) {
                    // held (e.g. for approval): the login waits at this step
                    return Wire.reply(command, "100", "ok", result);
                }
                break;
            case "devicebind":
                user.devices.add(request.device);
                break;
            case "goldbank":
                result.put("apmainacctid", step.code);
                if (content.getBooleanValue("isdelay")) {
                    // applied for later: no next step, the login waits for the approval
                    result.put("applyreason", content.getString("applyreason"));
                    return Wire.reply(command, "100", "ok", result);
                }
                break;
            case "thirdauth":
            case "thirdauthcheckcode":
                result = Accounts.passThrough(content, 200);
                break;
            default:
                break;
        }
        user.done++;
        JSONObject reply = Wire.reply(command, "100", "ok", result);
        reply.put("nextcmd", user.pending() == null ? "onlineV2" : user.nextcmd());
        return reply;
    }

    /** Why a step is refused, or null when what the client sent is what the step accepts. */
    private static String refusal(Accounts.User user, Accounts.Step step, JSONObject content) {
        switch (step.nextcmd) {
            case "challengeV2":
                return !user.state.equals(content.getString("state")) ? "认证状态无效"
                        : !step.code.equals(content.getString("code")) ? "验证码错误" : null;
            case "challengeV2Simcard":
                return !user.state.equals(content.getString("state")) ? "认证状态无效" : null;
            case "otp":
            case "sms":
            case "email":
                return !user.multiauth.equals(content.getString("multiauth")) ? "多因子会话无效"
                        : !step.code.equals(content.getString("code")) ? "验证码错误" : null;
            case "access":
                for (String check : user.check) {
                    if (!content.containsKey(check)) {
                        return "缺少检查项" + check;
                    }
                }
                if (user.check.contains("screenlock") && !content.getBooleanValue("screenlock")) {
                    return "设备未设置锁屏";
                }
                if (user.check.contains("clienttime") && !clockClose(content.getString("clienttime"))) {
                    return "终端时间错误";
                }
                return null;
            case "devicebind":
                String reason = content.getString("applyreason");
                return content.getIntValue("defaultbind") == 1 || (reason != null && !reason.isBlank()) ? null : "请填写申请理由";
            case "goldbank":
                Object ids = content.get("apmainacctidlist");
                boolean asked = ids == null ? step.code.equals(content.getString("apmainacctid"))
                        : ((List<?>) ids).contains(step.code);
                return asked ? null : "无此特权账号";
            case "thirdauth":
            case "thirdauthcheckcode":
                return step.code.equals(Accounts.code(content)) ? null : "第三方认证失败";
            default:
                return null;
        }
    }

    /** The device's clock (yyyy-MM-dd HH:mm:ss, local time) is within five minutes of this one. */
    private static boolean clockClose(String clienttime) {
        try {
            long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(String.valueOf(clienttime)).getTime();
            return Math.abs(time - System.currentTimeMillis()) < 5 * 60 * 1000;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * The verify result handed out again (asked as regainrsp, answered as verifyV2) to a user whose
     * entry has regain: a new refresh key, and the next step (with the privileged accounts).
     */
    private JSONObject regainrsp(Request request) {
        Accounts.User user = accounts.byDevice.get(String.valueOf(request.device));
        if (user == null || !user.regain || !"verifyV2".equals(request.content().getString("interface"))) {
            return Wire.reply("verifyV2", "101", "无可重新下发的认证结果", new JSONObject());
        }
        JSONObject result = new JSONObject();
        result.put("userid", user.userid);
        result.put("refreshkey", accounts.issueRefreshkey(user));
        result.put("pwdstate", "0");
        result.put("apmainacctlist", user.privilegedAccounts());
        JSONObject reply = Wire.reply("verifyV2", "100", "ok", result);
        reply.put("nextcmd", user.pending() == null ? "onlineV2" : user.nextcmd());
        return reply;
    }

    /** Pass-through: once per knock in proxyapi mode, to an allowed target; the answer echoes the request. */
    private JSONObject proxyapi(Request request) {
        JSONObject content = request.content();
        if (!accounts.proxyDevices.remove(String.valueOf(request.device))) {
            return Wire.reply("proxyapi", "101", "未经敲门认证", new JSONObject());
        }
        if (!accounts.targetAllowed(content.getString("requrl"))) {
            return Wire.reply("proxyapi", "101", "请求地址不允许", Accounts.passThrough(content, 403));
        }
        return Wire.reply("proxyapi", "100", "ok", Accounts.passThrough(content, 200));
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
        clients.close();
        group.shutdownGracefully();
    }
}
