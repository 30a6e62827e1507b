/*
 * Stand-in for the SDP controller (TLS), which can't be had here. It checks the client certificate
 * against raw/ca, drops and checks the SPA block, reads 4-byte-head frames and answers each command
 * from the request, the user table and the gateways it was given; after login, from its device,
 * appeal, resource and token tables (the session's user is the one whose device sent the SPA block).
 */
package com.talroria.sdp.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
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
            // A missing content becomes an empty object, so the handlers can call getString and
            // friends without a null check; every lookup on it then gives null.
            return content == null ? new JSONObject() : content;
        }
    }

    /**
     * One thread does both the accepting and the channel I/O, so requests from all channels are
     * answered one at a time.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel server;
    protected final Accounts accounts;
    /** The network entries handed out (one per gateway stand-in). */
    public final List<JSONObject> gateways = new CopyOnWriteArrayList<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** QR codes on show, token -> what the code offers; scanqrcode records the state, authorityresultV2 who authorized it. */
    public final Map<String, JSONObject> qrcodes = new ConcurrentHashMap<>();
    /** Images handed out by loginlogo and syslogo, by command (Base64). */
    public final Map<String, String> logos = new ConcurrentHashMap<>();
    /**
     * Channels join this group in handlerAdded and are what push writes to. Netty's
     * DefaultChannelGroup drops a channel once it closes.
     */
    private final ChannelGroup clients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    /** Devices: {entityid, userid, username, online, bind, credit}; onlineV2 adds the logging-in one. */
    public final List<JSONObject> devices = new CopyOnWriteArrayList<>();
    /** Appeals and gold-bank applies awaiting a reviewer: {id, username, status (0 = open)}. */
    public final List<JSONObject> appeals = new CopyOnWriteArrayList<>();
    public final List<JSONObject> applies = new CopyOnWriteArrayList<>();
    /** Main accounts each user (by name) may be granted at once (goldbankdelay). */
    public final Map<String, List<String>> goldAccounts = new ConcurrentHashMap<>();
    /** The code (or face data) each user (by userid) was sent and must present back. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Resources {resid, name, group}; the ones each user (by userid) marked common. */
    public final List<JSONObject> services = new CopyOnWriteArrayList<>();
    public final Map<String, Set<String>> common = new ConcurrentHashMap<>();
    public final List<String> slides = new CopyOnWriteArrayList<>();
    /** log and terminfo reports received from logged-in devices, each with command and userid. */
    public final List<JSONObject> telemetry = new CopyOnWriteArrayList<>();

    public ControllerStandIn(int port, Accounts accounts) throws Exception {
        this.accounts = accounts;
        // Binding port 0 lets the OS pick a free port, which port() then reports.
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        // Each channel gets its own Session, but Session is an inner class, so
                        // every Session shares this controller's tables. Both paths are resolved
                        // against the working directory.
                        ch.pipeline().addLast(new Wire.SpaGate(Wire.serverTls("stubs/tls/controller.p12", "src/main/res/raw/ca"), new Session()));
                    }
                }).bind("127.0.0.1", port).sync().channel();
    }

    public int port() {
        // The port actually bound, which is the one to use when the constructor was given 0.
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
            // The frame as Wire.SpaGate hands it on: the protocol number first, then the body as
            // UTF-8 JSON bytes.
            int protocol = (Integer) frame[0];
            Request request = new Request(protocol, JSONObject.parseObject(new String((byte[]) frame[1], StandardCharsets.UTF_8)),
                    ctx.channel().attr(Wire.DEVICE).get());
            // The request is recorded and logged before it is answered, so it shows up even when
            // answering throws.
            requests.add(request);
            System.out.println("[controller] p" + protocol + " " + request.body);
            JSONObject reply = answer(request);
            // A null reply means no frame is written; the protocol 8 reports get this.
            if (reply != null) {
                ctx.writeAndFlush(Unpooled.wrappedBuffer(Wire.frames(protocol, reply)));
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Any failure, such as a body that is not JSON, closes only this channel. The other
            // clients stay connected.
            System.out.println("[controller] closed a channel: " + cause);
            ctx.close();
        }
    }

    /** The reply to one request, or null when the client expects none. */
    protected JSONObject answer(Request request) {
        JSONObject content = request.content();
        // The key joins protocol and command: protocol 1 with command onlineV2 gives "1:onlineV2".
        // The same command under another protocol, or a missing command ("1:null"), falls to
        // default.
        switch (request.protocol + ":" + request.command()) {
            case "0:keepalive":
                return Wire.reply("keepalive", "100", "ok", new JSONObject());
            case "1:onlineV2":
                return onlineV2(content);
            case "1:accesspolicyV2":
                // From a device already online this is the policy being asked again: it returns
                // the check list and leaves done untouched. Otherwise it is a login step like the
                // ones below.
                return user(request) != null ? accesspolicyV2(user(request)) : step(request);
            case "1:challengeV2":
            case "1:challengeV2Simcard":
            case "1:otp":
            case "1:sms":
            case "1:email":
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
            case "1:online":
                // String.valueOf turns a missing refreshkey into "null", which is never an issued
                // key. This also keeps null away from ConcurrentHashMap.get, which would throw on
                // a null key.
                return online(accounts.byRefreshkey.get(String.valueOf(content.getString("refreshkey"))), "online", "refreshkey无效");
            case "1:challenge":
                return challenge(content);
            case "6:loginlogo":
            case "6:syslogo":
                return logo(request.command());
            // Rate limiting is always reported as switched off.
            case "5:ratelimit":
                JSONObject limit = new JSONObject();
                limit.put("switch", false);
                return Wire.reply("ratelimit", "100", "ok", limit);
            case "5:network":
                return network(content);
            case "1:checkpwd":
                return checkpwd(content);
            case "1:goldbankdelay":
                return goldbankdelay(user(request));
            case "1:queryappealapplylist":
            case "1:gbqueryapplylist":
                // Commands beginning "gb" work on the gold-bank applies; the rest work on the
                // appeals.
                return review(request.command(), request.command().startsWith("gb") ? applies : appeals, content);
            case "1:approveappealapply":
            case "1:gbapproveapply":
                return approve(request.command(), request.command().startsWith("gb") ? applies : appeals, content);
            case "1:facematch":
                Accounts.User face = user(request);
                // The two-argument remove takes the code out only when it matches, so a right code
                // works once and a wrong one leaves the stored code in place. A null code never
                // matches.
                return face != null && codes.remove(face.userid, content.getString("code"))
                        ? Wire.reply("facematch", "100", "人脸比对成功", new JSONObject())
                        : Wire.reply("facematch", "101", "人脸比对失败", new JSONObject());
            case "1:scanqrcode":
            case "1:authority":
            case "1:authorityresultV2":
                return qrcode(request.command(), content);
            case "1:active":
                return active(content);
            case "3:resource":
                return resource(content);
            case "3:resgroup":
                return resgroup(user(request));
            case "3:addcomres":
                return addcomres(content);
            case "6:devicelist":
            case "6:offline":
            case "6:devicebind":
            case "6:modifypwd":
            case "6:devicebindcheck":
            case "6:accountextension":
            case "6:accountextensioncheck":
            case "6:creditdevice":
            case "6:creditdevicecheck":
                return manage(request.command(), content, user(request));
            case "6:slideshow":
                JSONObject slideshow = new JSONObject();
                // With no slides the reply is 101 with empty content, not an empty list.
                slideshow.put("slideshow", slides);
                return slides.isEmpty() ? Wire.reply("slideshow", "101", "无轮播图", new JSONObject())
                        : Wire.reply("slideshow", "100", "ok", slideshow);
            case "8:log":
            case "8:terminfo":
                // Reports from a device that is not online are dropped without a trace.
                if (user(request) != null) {
                    JSONObject report = new JSONObject(content);
                    report.put("command", request.command());
                    report.put("userid", user(request).userid);
                    telemetry.add(report);
                }
                return null;
            default:
                // Any protocol and command pair not listed gets code 120.
                return Wire.reply(request.command(), "120", "unknown command", new JSONObject());
        }
    }

    private JSONObject onlineV2(JSONObject content) {
        Accounts.User user = accounts.byRefreshkey.get(String.valueOf(content.getString("refreshkey")));
        if (user == null) {
            return Wire.reply("onlineV2", "101", "refreshkey无效", new JSONObject());
        }
        // A user with steps still pending cannot go online yet; the client must finish the step
        // that nextcmd named.
        if (user.pending() != null) {
            return Wire.reply("onlineV2", "101", "认证未完成", new JSONObject());
        }
        // Marking the device online is what user(request) checks for every later session command.
        addDevice(content.getString("entityid"), user).put("online", true);
        JSONObject userInfo = new JSONObject();
        userInfo.put("userid", user.userid);
        // Each onlineV2 issues a fresh access key; the refresh key stays the same.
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
        // The user is found through the device that sent the SPA block, not through anything in
        // the body.
        Accounts.User user = accounts.byDevice.get(String.valueOf(request.device));
        Accounts.Step step = user == null ? null : user.pending();
        // There are three reasons to refuse here: no step is pending, the command is not the
        // pending step (steps must come in order), or a refreshkey is sent that maps to another
        // user. Leaving refreshkey out entirely passes the last check.
        if (step == null || !step.nextcmd.equals(command)
                || (content.containsKey("refreshkey") && accounts.byRefreshkey.get(content.getString("refreshkey")) != user)) {
            return Wire.reply(command, "101", "认证步骤无效", new JSONObject());
        }
        String refusal = refusal(user, step, content);
        if (refusal != null) {
            // A refused third-party step still carries the echo answer, marked 401.
            boolean thirdParty = command.startsWith("thirdauth");
            return Wire.reply(command, "101", refusal, thirdParty ? Accounts.passThrough(content, 401) : new JSONObject());
        }
        JSONObject result = new JSONObject();
        switch (command) {
            case "challengeV2":
                // Each accepted challengeV2 starts a new multiauth session, which the later otp,
                // sms and email steps must send back.
                user.multiauth = "ma-" + UUID.randomUUID();
                result.put("multiauth", user.multiauth);
                break;
            case "accesspolicyV2":
                result.put("check", user.check);
                break;
            case "access":
                result.put("action", step.code);
                // Any action other than "pass", for example "hold", answers ok but returns before
                // done++ and without nextcmd, so the next try is again access.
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
                // A delayed apply returns before done++, so the goldbank step stays pending.
                if (content.getBooleanValue("isdelay")) {
                    // applied for later: no next step, the login waits for the approval
                    result.put("applyreason", content.getString("applyreason"));
                    return Wire.reply(command, "100", "ok", result);
                }
                break;
            case "thirdauth":
            case "thirdauthcheckcode":
                // For third-party steps the whole result is the 200 echo of the request.
                result = Accounts.passThrough(content, 200);
                break;
            default:
                break;
        }
        // Reached only when the step was accepted and is not a held access or a delayed goldbank;
        // this moves the user on to the next step.
        user.done++;
        JSONObject reply = Wire.reply(command, "100", "ok", result);
        // With steps challengeV2 then otp: after challengeV2, done is 1 and nextcmd is "otp";
        // after otp, done is 2 and nextcmd is "onlineV2".
        reply.put("nextcmd", user.pending() == null ? "onlineV2" : user.nextcmd());
        return reply;
    }

    /** Why a step is refused, or null when what the client sent is what the step accepts. */
    private static String refusal(Accounts.User user, Accounts.Step step, JSONObject content) {
        switch (step.nextcmd) {
            case "challengeV2":
                // The state is checked before the code, so a wrong state is reported even when the
                // code is right.
                return !user.state.equals(content.getString("state")) ? "认证状态无效"
                        : !step.code.equals(content.getString("code")) ? "验证码错误" : null;
            case "challengeV2Simcard":
                return !user.state.equals(content.getString("state")) ? "认证状态无效" : null;
            case "otp":
            case "sms":
            case "email":
                // multiauth must be the one the last accepted challengeV2 put on the user.
                return !user.multiauth.equals(content.getString("multiauth")) ? "多因子会话无效"
                        : !step.code.equals(content.getString("code")) ? "验证码错误" : null;
            case "access":
                // Every item on the user's check list must be present as a key, even with value
                // false. Then screenlock must be true and clienttime close. With check
                // [screenlock, clienttime] and screenlock false, the answer is the screen-lock
                // refusal.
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
                // The step accepts either defaultbind 1 or an applyreason that is not blank;
                // nothing else is checked.
                return content.getIntValue("defaultbind") == 1 || (reason != null && !reason.isBlank()) ? null : "请填写申请理由";
            case "goldbank":
                Object ids = content.get("apmainacctidlist");
                // When a list is sent it must contain the step's account; otherwise the single
                // apmainacctid must equal it.
                boolean asked = ids == null ? step.code.equals(content.getString("apmainacctid"))
                        : ((List<?>) ids).contains(step.code);
                return asked ? null : "无此特权账号";
            case "thirdauth":
            case "thirdauthcheckcode":
                // The code comes from the third-party request's JSON body. A body with no readable
                // code gives null, which never equals step.code.
                return step.code.equals(Accounts.code(content)) ? null : "第三方认证失败";
            default:
                return null;
        }
    }

    /** The device's clock (yyyy-MM-dd HH:mm:ss, local time) is within five minutes of this one. */
    private static boolean clockClose(String clienttime) {
        try {
            // A missing time becomes "null", which fails to parse and gives false. The time is
            // parsed in the default time zone.
            long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(String.valueOf(clienttime)).getTime();
            // The window is 300000 ms and strict: 4 min 59 s apart passes, exactly 5 min apart
            // fails.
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
        // Answered under the command verifyV2 whether it succeeds or not. It needs the device's
        // user, that user's regain flag, and interface set to verifyV2.
        if (user == null || !user.regain || !"verifyV2".equals(request.content().getString("interface"))) {
            return Wire.reply("verifyV2", "101", "无可重新下发的认证结果", new JSONObject());
        }
        JSONObject result = new JSONObject();
        result.put("userid", user.userid);
        // Each regain issues a new refresh key; the old one still resolves through byRefreshkey.
        result.put("refreshkey", accounts.issueRefreshkey(user));
        result.put("pwdstate", "0");
        // The list covers every goldbank step, including ones already done.
        result.put("apmainacctlist", user.privilegedAccounts());
        JSONObject reply = Wire.reply("verifyV2", "100", "ok", result);
        reply.put("nextcmd", user.pending() == null ? "onlineV2" : user.nextcmd());
        return reply;
    }

    /** Pass-through: once per knock in proxyapi mode, to an allowed target; the answer echoes the request. */
    private JSONObject proxyapi(Request request) {
        JSONObject content = request.content();
        // remove lets the device through once per knock; a second pass-through needs a new knock.
        if (!accounts.proxyDevices.remove(String.valueOf(request.device))) {
            return Wire.reply("proxyapi", "101", "未经敲门认证", new JSONObject());
        }
        if (!accounts.targetAllowed(content.getString("requrl"))) {
            // A refused target still gets the echo answer, marked 403.
            return Wire.reply("proxyapi", "101", "请求地址不允许", Accounts.passThrough(content, 403));
        }
        return Wire.reply("proxyapi", "100", "ok", Accounts.passThrough(content, 200));
    }

    /** V1 online (a refresh key the knock server issued) or challenge (its state and the user's code). */
    private JSONObject online(Accounts.User user, String command, String refusal) {
        if (user == null) {
            return Wire.reply(command, "101", refusal, new JSONObject());
        }
        JSONObject userInfo = new JSONObject();
        userInfo.put("userid", user.userid);
        userInfo.put("accesskey", accounts.issueAccesskey(user));
        // V1 online keeps the refresh key the knock server issued, while challenge issues a new
        // one.
        userInfo.put("refreshkey", "online".equals(command) ? user.refreshkey : accounts.issueRefreshkey(user));
        return Wire.reply(command, "100", "ok", userInfo);
    }

    private JSONObject challenge(JSONObject content) {
        // The state is removed before the code is checked, so even a wrong code uses it up and
        // another try needs a new state.
        Accounts.User user = accounts.byState.remove(String.valueOf(content.getString("state")));
        boolean codeMatches = user != null && user.challengeCode.equals(content.getString("code"));
        return online(codeMatches ? user : null, "challenge", "验证码错误");
    }

    /**
     * A QR code on show: scanqrcode records the state, authority needs it scanned, and
     * authorityresultV2 (from a logged-in device) records who authorized it.
     */
    private JSONObject qrcode(String command, JSONObject content) {
        String token = String.valueOf(content.getString("token"));
        JSONObject qrcode = qrcodes.get(token);
        // && binds tighter than ||, so this refuses an unknown token, or an authority request on a
        // code not yet scanned.
        if (qrcode == null || "authority".equals(command) && !qrcode.containsKey("state")) {
            return Wire.reply(command, "101", qrcode == null ? "二维码已失效" : "二维码未扫描", new JSONObject());
        }
        if ("scanqrcode".equals(command)) {
            // Once a state is stored, authority on this token succeeds.
            qrcode.put("state", content.getInteger("state"));
        } else if ("authorityresultV2".equals(command)) {
            Accounts.User user = accounts.byRefreshkey.get(String.valueOf(content.getString("refreshkey")));
            if (user == null) {
                return Wire.reply(command, "101", "refreshkey无效", new JSONObject());
            }
            qrcode.put("userid", user.userid);
        }
        // The reply content is the live entry in qrcodes, holding whatever has been recorded so
        // far.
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

    private JSONObject network(JSONObject content) {
        // Both the refusal and the success carry a JSONArray as content. The success sends a copy
        // of gateways taken at this moment.
        if (accounts.byAccesskey.get(String.valueOf(content.getString("accesskey"))) == null) {
            return Wire.reply("network", "101", "accesskey无效", new JSONArray());
        }
        return Wire.reply("network", "100", "ok", new JSONArray(new java.util.ArrayList<>(gateways)));
    }

    /** The device entry with that entityid, added for the user when there is none. */
    public JSONObject addDevice(String entityid, Accounts.User user) {
        // An existing entry is returned unchanged, even when it was added for another user. New
        // entries start with online, bind and credit all false.
        JSONObject device = device(entityid);
        if (device == null) {
            device = new JSONObject();
            device.put("entityid", entityid);
            device.put("userid", user.userid);
            device.put("username", user.name);
            device.put("online", false);
            device.put("bind", false);
            device.put("credit", false);
            devices.add(device);
        }
        return device;
    }

    private JSONObject device(String entityid) {
        // The first entry with that entityid wins; a null entityid matches none.
        return devices.stream().filter(d -> d.getString("entityid").equals(entityid)).findFirst().orElse(null);
    }

    /** The user logged in on the device that sent the request, or null. */
    private Accounts.User user(Request request) {
        JSONObject device = device(request.device);
        // Only an entry marked online counts. The user is looked up by the username stored in the
        // entry.
        return device == null || !device.getBooleanValue("online") ? null : accounts.users.get(device.getString("username"));
    }

    private Accounts.User byUserid(String userid) {
        // A linear scan over all users; null when no user has that userid.
        return accounts.users.values().stream().filter(u -> u.userid.equals(userid)).findFirst().orElse(null);
    }

    /** Sends the user a fresh six-digit code (to be read back from codes) and names the method. */
    private JSONObject issueCode(String userid) {
        // Zero-padded to six digits, so 42 becomes "000042". Any code sent before is replaced, and
        // the method named is always sms.
        codes.put(userid, String.format("%06d", new Random().nextInt(1000000)));
        JSONObject multiauth = new JSONObject();
        multiauth.put("multiauth", "sms");
        return multiauth;
    }

    /** The policy asked again in a session (a disposal push): the user's check list, no next step. */
    private JSONObject accesspolicyV2(Accounts.User user) {
        JSONObject policy = new JSONObject();
        policy.put("check", user.check);
        return Wire.reply("accesspolicyV2", "100", "ok", policy);
    }

    /** As the knock server's verifyV2: password first, then the captcha the user was given. */
    private JSONObject checkpwd(JSONObject content) {
        // An unknown name gives a null user, which passwordMatches refuses, so the reply is the
        // same as for a wrong password.
        Accounts.User user = accounts.users.get(content.getString("username"));
        if (!accounts.passwordMatches(user, content.getString("password"))) {
            return Wire.reply("checkpwd", "101", "用户名或密码错误", new JSONObject());
        }
        // The 110 reply hands back the captcha itself. It is never cleared here, so every later
        // checkpwd must send it.
        if (user.captcha != null && !user.captcha.equals(content.getString("captcha"))) {
            JSONObject captcha = new JSONObject();
            captcha.put("captcha", user.captcha);
            return Wire.reply("checkpwd", "110", "请输入验证码", captcha);
        }
        JSONObject result = new JSONObject();
        result.put("userid", user.userid);
        result.put("username", user.name);
        return Wire.reply("checkpwd", "100", "ok", result);
    }

    private JSONObject goldbankdelay(Accounts.User user) {
        // A device not logged in and a user with no accounts get the same refusal.
        List<String> list = user == null ? null : goldAccounts.get(user.name);
        if (list == null || list.isEmpty()) {
            return Wire.reply("goldbankdelay", "101", "无可申请的特权账户", new JSONObject());
        }
        JSONObject accounts = new JSONObject();
        accounts.put("apmainacctlist", list);
        JSONObject reply = Wire.reply("goldbankdelay", "100", "ok", accounts);
        reply.put("nextcmd", "goldbank");
        return reply;
    }

    /** One page (from 1) of the open entries, for a reviewer known to the user table. */
    private JSONObject review(String command, List<JSONObject> entries, JSONObject content) {
        // The reviewer only has to exist by name; no role is checked.
        if (!accounts.users.containsKey(String.valueOf(content.getString("username")))) {
            return Wire.reply(command, "101", "审核人不存在", new JSONObject());
        }
        // Pages count from 1: pagesize 10 and page 2 skip 10 open entries and take the next 10.
        // The total counts all open entries.
        int size = content.getIntValue("pagesize");
        List<Object> open = entries.stream().filter(e -> e.getIntValue("status") == 0).collect(Collectors.toList());
        JSONObject page = new JSONObject();
        page.put("total", open.size());
        page.put("list", open.stream().skip((long) (content.getIntValue("page") - 1) * size).limit(size).collect(Collectors.toList()));
        return Wire.reply(command, "100", "ok", page);
    }

    /** Sets the status of open entries; refused unless every id names one. */
    private JSONObject approve(String command, List<JSONObject> entries, JSONObject content) {
        List<JSONObject> chosen = new ArrayList<>();
        // Each id is compared as an equal object to the entry's string id, among open entries
        // only.
        for (Object id : content.getJSONArray("ids")) {
            entries.stream().filter(e -> e.getString("id").equals(id) && e.getIntValue("status") == 0).forEach(chosen::add);
        }
        // All or nothing: an empty list, or any id with no open entry, changes nothing. A repeated
        // id counts twice and still matches the list size.
        if (chosen.isEmpty() || chosen.size() != content.getJSONArray("ids").size()) {
            return Wire.reply(command, "101", "申请单不存在或已处理", new JSONObject());
        }
        // The new status comes from the request; 0 would leave the entries open.
        chosen.forEach(e -> e.put("status", content.getIntValue("status")));
        return Wire.reply(command, "100", "已处理" + chosen.size() + "条", new JSONObject());
    }

    /** scanqrcode, authority and authorityresultV2 on a token a login page shows. */
    private JSONObject active(JSONObject content) {
        // The device entry is created for the user when none exists, and is returned as is when
        // one does.
        Accounts.User user = byUserid(String.valueOf(content.getString("userid")));
        if (user == null) {
            return Wire.reply("active", "101", "用户不存在", new JSONObject());
        }
        return Wire.reply("active", "100", "ok", addDevice(content.getString("entityid"), user));
    }

    private JSONObject resource(JSONObject content) {
        Accounts.User user = accounts.byAccesskey.get(String.valueOf(content.getString("accesskey")));
        JSONObject result = new JSONObject();
        // An unknown key gets 101 with an empty list, not a missing one.
        result.put("services", user == null ? List.of() : services);
        return Wire.reply("resource", user == null ? "101" : "100", user == null ? "accesskey无效" : "ok", result);
    }

    /** The resources by group, and the user's common ones as group "common". */
    private JSONObject resgroup(Accounts.User user) {
        // TreeMap orders the groups by name. The user's "common" group is put afterwards,
        // replacing any service group of that name, and sorts among the others, for example a,
        // common, z.
        Map<String, JSONArray> groups = new TreeMap<>();
        services.forEach(s -> groups.computeIfAbsent(s.getString("group"), g -> new JSONArray()).add(s.getString("resid")));
        // Without a session user the common group is empty.
        groups.put("common", new JSONArray(new ArrayList<>(user == null ? Set.of() : common.getOrDefault(user.userid, Set.of()))));
        JSONArray list = new JSONArray();
        groups.forEach((name, ids) -> {
            JSONObject group = new JSONObject();
            group.put("name", name);
            group.put("resids", ids);
            list.add(group);
        });
        JSONObject result = new JSONObject();
        result.put("resgroups", list);
        return Wire.reply("resgroup", "100", "ok", result);
    }

    private JSONObject addcomres(JSONObject content) {
        List<Object> ids = content.getJSONArray("resid");
        // All or nothing: an unknown userid or any unknown resid adds nothing. An empty resid list
        // passes and adds nothing.
        boolean known = byUserid(String.valueOf(content.getString("userid"))) != null
                && ids.stream().allMatch(id -> services.stream().anyMatch(s -> s.getString("resid").equals(id)));
        if (known) {
            // The set collapses an id that is added twice.
            ids.forEach(id -> common.computeIfAbsent(content.getString("userid"), u -> ConcurrentHashMap.newKeySet()).add((String) id));
        }
        return Wire.reply("addcomres", known ? "100" : "101", known ? "ok" : "资源不存在", new JSONObject());
    }

    /** Device and account management (protocol 6) for the user the request names, or the session's. */
    private JSONObject manage(String command, JSONObject content, Accounts.User session) {
        // A userid in the request overrides the session's user.
        Accounts.User user = content.containsKey("userid") ? byUserid(content.getString("userid")) : session;
        JSONObject device = device(content.getString("entityid"));
        // When an accesskey is sent it must map to that user. Older keys still map to the user
        // through byAccesskey, so they pass too.
        boolean keyed = user != null && (!content.containsKey("accesskey") || user == accounts.byAccesskey.get(content.getString("accesskey")));
        // own additionally needs a device entry that belongs to the same user.
        boolean own = keyed && device != null && device.getString("userid").equals(user.userid);
        JSONObject result = new JSONObject();
        switch (command) {
            case "devicelist":
                if (keyed) {
                    // Lists only the devices whose userid is the user's.
                    result.put("devices", devices.stream().filter(d -> d.getString("userid").equals(user.userid)).collect(Collectors.toList()));
                }
                return keyed ? Wire.reply(command, "100", "ok", result) : Wire.reply(command, "101", "accesskey无效", result);
            case "offline":
            case "devicebind":
                if (!own) {
                    return Wire.reply(command, "101", "设备不存在", result);
                }
                // offline always sets online to false; devicebind sets bind to the request's bind
                // value.
                device.put(command.equals("offline") ? "online" : "bind", command.equals("devicebind") && content.getBooleanValue("bind"));
                return Wire.reply(command, "100", "ok", device);
            case "modifypwd":
                // The old password is compared with the stored plain text, not with its encrypted
                // form.
                boolean right = keyed && user.password.equals(content.getString("oldpwd"));
                if (right) {
                    user.password = content.getString("newpwd");
                }
                return Wire.reply(command, right ? "100" : "101", right ? "ok" : "原密码错误", result);
            case "accountextension":
                return keyed ? Wire.reply(command, "100", "ok", issueCode(user.userid)) : Wire.reply(command, "101", "accesskey无效", result);
            case "creditdevice":
                if (!own) {
                    return Wire.reply(command, "101", "设备不存在", result);
                }
                boolean check = !device.getBooleanValue("credit"); // a device not yet trusted needs a code first
                // A device already trusted gets its entry back with an empty nextcmd; one not yet
                // trusted gets a code and the nextcmd creditdevicecheck.
                JSONObject reply = Wire.reply(command, "100", "ok", check ? issueCode(user.userid) : device);
                reply.put("nextcmd", check ? "creditdevicecheck" : "");
                return reply;
            default: // devicebindcheck, accountextensioncheck, creditdevicecheck: the code the user was sent
                // The code is taken out only when it matches, so it works once. A right code
                // without a device entry still answers ok but sets no flag.
                boolean coded = user != null && codes.remove(user.userid, content.getString("code"));
                if (coded && device != null) {
                    // creditdevicecheck sets credit; the other two checks both set bind.
                    device.put(command.equals("creditdevicecheck") ? "credit" : "bind", true);
                }
                return Wire.reply(command, coded ? "100" : "101", coded ? "ok" : "验证码错误", result);
        }
    }

    @Override
    public void close() {
        // Stops accepting first, then closes the client channels, then lets the event loop thread
        // end.
        server.close().syncUninterruptibly();
        clients.close().awaitUninterruptibly();
        group.shutdownGracefully();
    }
}
