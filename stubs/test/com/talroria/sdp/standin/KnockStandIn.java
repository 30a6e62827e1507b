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
import java.util.Base64;
import java.util.List;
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
            case "refreshkey":
                return refreshkey(content);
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
