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
            default:
                return Wire.reply(knock.command(), "120", "unknown command", new JSONObject());
        }
    }

    private JSONObject verifyV2(JSONObject content) {
        Accounts.User user = accounts.users.get(content.getString("username"));
        if (!accounts.passwordMatches(user, content.getString("password"))) {
            return Wire.reply("verifyV2", "101", "用户名或密码错误", new JSONObject());
        }
        if (user.captcha != null && !user.captcha.equals(content.getString("captcha"))) {
            JSONObject captcha = new JSONObject();
            captcha.put("captcha", user.captcha);
            return Wire.reply("verifyV2", "110", "请输入验证码", captcha);
        }
        JSONObject result = new JSONObject();
        result.put("userid", user.userid);
        result.put("refreshkey", accounts.issueRefreshkey(user));
        result.put("pwdstate", "0");
        result.put("controller", controller());
        return Wire.reply("verifyV2", "100", "ok", result);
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
