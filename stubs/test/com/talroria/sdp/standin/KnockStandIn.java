/*
 * Stand-in for the SDP knock/auth server (UDP), which can't be had here. It decrypts each datagram
 * the way the client builds it and answers each command from the request and its user table.
 */
package com.talroria.sdp.standin;

import com.alibaba.fastjson.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class KnockStandIn implements AutoCloseable {

    private final DatagramSocket socket;
    private final Accounts accounts;
    private final String controllerHost;
    private final int controllerPort;
    /** Every request received, in order. */
    public final List<Wire.Knock> requests = new CopyOnWriteArrayList<>();
    /** The feature settings featureconfig hands out. */
    public final JSONObject features = new JSONObject();
    /** The client version each user reported (version). */
    public final Map<String, String> versions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Set<String> usedTokens = ConcurrentHashMap.newKeySet();

    public KnockStandIn(int port, Accounts accounts, String controllerHost, int controllerPort) throws Exception {
        this.socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        this.accounts = accounts;
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        Thread thread = new Thread(this::serve, "knock-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                Wire.Knock knock = Wire.decodeKnock(data);
                if (knock == null) {
                    System.out.println("[knock] dropped a datagram that is not a knock packet");
                    continue;
                }
                requests.add(knock);
                System.out.println("[knock] " + knock.type + " " + knock.body);
                JSONObject reply = answer(knock);
                if (reply != null) {
                    byte[] out = Wire.encrypt(reply);
                    socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                }
            } catch (SocketException e) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The reply to one request, or null to stay silent. */
    protected JSONObject answer(Wire.Knock knock) {
        JSONObject content = knock.content();
        switch (String.valueOf(knock.command())) {
            case "verifyV2":
                return verifyV2(content);
            case "verify":
                return verify(content);
            case "refreshkey":
                return refreshkey(content);
            case "captcha":
                return captcha(content);
            case "multiauthconfig":
                return multiauthconfig(content);
            case "requestcode":
                return requestcode(content);
            case "otp":
                return otp(content);
            case "resetpwd":
                return resetpwd(content);
            case "featureconfig":
                return Wire.reply("featureconfig", "110", "ok", features);
            case "version":
                versions.put(String.valueOf(content.getString("username")), String.valueOf(content.getString("version")));
                return Wire.reply("version", "110", "ok", new JSONObject());
            case "proxyapi":
            case "proxy":
                return proxy(knock.command(), content);
            case "thirdauthV2":
                return thirdauthV2(content);
            case "proxyapiV2":
                return proxyapiV2(content);
            default:
                return Wire.reply(knock.command(), "120", "unknown command", new JSONObject());
        }
    }

    private JSONObject verifyV2(JSONObject content) {
        String mode = String.valueOf(content.getString("mode"));
        Accounts.User user = accounts.users.get(content.getString("username"));
        boolean tokenLogin = mode.startsWith("thirdauth") || mode.equals("proxyapi");
        // a third-party login is only for users whose first step is that third party's check
        if (tokenLogin ? !tokenValid(content) || (!mode.equals("proxyapi") && (user == null || !user.nextcmd().equals(mode)))
                : !accounts.passwordMatches(user, content.getString("password"))) {
            return Wire.reply("verifyV2", "101", "用户名或密码错误", new JSONObject());
        }
        JSONObject result = new JSONObject();
        result.put("pwdstate", "0");
        result.put("controller", controller());
        if (mode.equals("proxyapi")) {
            accounts.proxyDevices.add(content.getString("entityid"));
            JSONObject reply = Wire.reply("verifyV2", "100", "ok", result);
            reply.put("nextcmd", "proxyapi");
            return reply;
        }
        if (user.captcha != null && !user.captcha.equals(content.getString("captcha"))) {
            JSONObject captcha = new JSONObject();
            captcha.put("captcha", user.captcha);
            return Wire.reply("verifyV2", "110", "请输入验证码", captcha);
        }
        user.done = 0;
        user.state = "st-" + UUID.randomUUID();
        user.multiauth = "ma-" + UUID.randomUUID();
        accounts.byDevice.put(content.getString("entityid"), user);
        result.put("userid", user.userid);
        result.put("refreshkey", accounts.issueRefreshkey(user));
        result.put("state", user.state);
        result.put("multiauth", user.multiauth);
        result.put("regain", user.regain);
        if (!user.regain) {
            // with regain the details come later, over the controller (regainrsp)
            result.put("apmainacctlist", user.privilegedAccounts());
        }
        // a login checked by the third party over UDP (thirdauthV2) is answered "110" until then
        JSONObject reply = Wire.reply("verifyV2", user.nextcmd().equals("thirdauthV2") ? "110" : "100", "ok", result);
        reply.put("nextcmd", user.nextcmd());
        return reply;
    }

    /**
     * The password of a token login (third party, pass-through) is Security.getEncryptString of a
     * one-time knock token (KeytoknockingUtils.getKey1: Base64 of an encrypted empty SPA packet):
     * it must come fresh from the same device, and is good once.
     */
    private boolean tokenValid(JSONObject content) {
        try {
            String token = Wire.decryptString(content.getString("password"));
            Wire.Knock knock = Wire.decodeKnock(Base64.getDecoder().decode(token));
            return knock != null && "SPA".equals(knock.type) && knock.uuid.equals(content.getString("entityid"))
                    && usedTokens.add(token);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Third-party login over UDP: the back end asks the third party; its code in the body decides. */
    private JSONObject thirdauthV2(JSONObject content) {
        Accounts.User user = accounts.byDevice.get(String.valueOf(content.getString("entityid")));
        Accounts.Step step = user == null ? null : user.pending();
        if (step == null || !step.nextcmd.equals("thirdauthV2") || !user.name.equals(content.getString("username"))
                || !step.code.equals(Accounts.code(content))) {
            return Wire.reply("thirdauthV2", "101", "第三方认证失败", Accounts.passThrough(content, 401));
        }
        user.done++;
        JSONObject reply = Wire.reply("thirdauthV2", "100", "ok", Accounts.passThrough(content, 200));
        reply.put("nextcmd", user.nextcmd());
        return reply;
    }

    /** Pass-through over UDP only: the answer is "110" with what the back end got. */
    private JSONObject proxyapiV2(JSONObject content) {
        if (!accounts.targetAllowed(content.getString("requrl"))) {
            return Wire.reply("proxyapiV2", "101", "请求地址不允许", Accounts.passThrough(content, 403));
        }
        return Wire.reply("proxyapiV2", "110", "ok", Accounts.passThrough(content, 200));
    }

    /**
     * V1 verify (UdpAuth.auth, verify, verifyBj): a refresh key, a challenge state when the user has
     * a code, or "110" with the captcha when the user must give one.
     */
    private JSONObject verify(JSONObject content) {
        Accounts.User user = accounts.users.get(content.getString("username"));
        if (!accounts.passwordMatches(user, content.getString("password"))) {
            return Wire.reply("verify", "101", "用户名或密码错误", new JSONObject());
        }
        JSONObject result = new JSONObject();
        if (user.captcha != null && !user.captcha.equals(content.getString("captcha"))) {
            result.put("captcha", user.captcha);
            return Wire.reply("verify", "110", "请输入验证码", result);
        }
        if (user.challengeCode != null) {
            result.put("state", accounts.issueState(user));
            return Wire.reply("verify", "100", "challenge", result);
        }
        result.put("userid", Integer.valueOf(user.userid));
        result.put("refreshkey", accounts.issueRefreshkey(user));
        result.put("method", content.getString("method"));
        return Wire.reply("verify", "100", "ok", result);
    }

    /** Re-knock after a lost session: a refresh key this server issued gets the controller again. */
    private JSONObject refreshkey(JSONObject content) {
        Accounts.User user = accounts.byRefreshkey.get(String.valueOf(content.getString("refreshkey")));
        if (user == null) {
            return Wire.reply("refreshkey", "101", "refreshkey无效", new JSONObject());
        }
        JSONObject result = new JSONObject();
        result.put("controller", controller());
        return Wire.reply("refreshkey", "100", "ok", result);
    }

    /** A fresh captcha for the user, which verifyV2 then asks for. */
    private JSONObject captcha(JSONObject content) {
        Accounts.User user = accounts.users.get(String.valueOf(content.getString("username")));
        if (user == null) {
            return Wire.reply("captcha", "101", "用户不存在", new JSONObject());
        }
        user.captcha = String.format("%04d", random.nextInt(10000));
        JSONObject result = new JSONObject();
        result.put("captcha", user.captcha);
        return Wire.reply("captcha", "110", "ok", result);
    }

    /** The second factors the user has; "111" for a user with none. */
    private JSONObject multiauthconfig(JSONObject content) {
        Accounts.User user = accounts.users.get(String.valueOf(content.getString("username")));
        if (user == null || user.factors.isEmpty()) {
            return Wire.reply("multiauthconfig", "111", "未配置多因子认证", new JSONObject());
        }
        JSONObject result = new JSONObject();
        result.put("multiauth", user.factors);
        return Wire.reply("multiauthconfig", "110", "ok", result);
    }

    /** Sends the user a code by one of their factors (kept in Accounts.User.code). */
    private JSONObject requestcode(JSONObject content) {
        Accounts.User user = accounts.users.get(String.valueOf(content.getString("username")));
        String factor = content.getString("multiauth");
        if (user == null || !user.factors.contains(factor)) {
            return Wire.reply("requestcode", "101", "不支持的认证方式", new JSONObject());
        }
        user.code = String.format("%06d", random.nextInt(1000000));
        JSONObject result = new JSONObject();
        result.put("multiauth", factor);
        return Wire.reply("requestcode", "110", "验证码已发送", result);
    }

    /** Checks the code requestcode sent; the right one gets a password reset token. */
    private JSONObject otp(JSONObject content) {
        Accounts.User user = accounts.users.get(String.valueOf(content.getString("username")));
        if (user == null || user.code == null || !user.code.equals(content.getString("code"))) {
            return Wire.reply("otp", "101", "验证码错误", new JSONObject());
        }
        user.code = null;
        JSONObject result = new JSONObject();
        result.put("token", accounts.issueResetToken(user));
        return Wire.reply("otp", "110", "ok", result);
    }

    /** A token otp issued sets the user's new password, once. */
    private JSONObject resetpwd(JSONObject content) {
        Accounts.User user = accounts.byResetToken.remove(String.valueOf(content.getString("token")));
        if (user == null) {
            return Wire.reply("resetpwd", "101", "token无效", new JSONObject());
        }
        user.password = Wire.decryptString(content.getString("newpwd"));
        return Wire.reply("resetpwd", "110", "密码已重置", new JSONObject());
    }

    /** Pass-through: answers a named function with the function and the data it was given. */
    private JSONObject proxy(String command, JSONObject content) {
        String function = content.getString("function");
        if (function == null || function.isEmpty()) {
            return Wire.reply(command, "101", "缺少function", new JSONObject());
        }
        JSONObject result = new JSONObject();
        result.put("function", function);
        result.put("data", content.get("data"));
        return Wire.reply(command, "110", "ok", result);
    }

    private JSONObject controller() {
        JSONObject controller = new JSONObject();
        controller.put("host", controllerHost);
        controller.put("port", String.valueOf(controllerPort));
        return controller;
    }

    @Override
    public void close() {
        socket.close();
    }
}
