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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KnockStandIn implements AutoCloseable {

    private final DatagramSocket socket;
    private final Accounts accounts;
    private final String controllerHost;
    private final int controllerPort;
    /** Every request received, in order. */
    public final List<Wire.Knock> requests = new CopyOnWriteArrayList<>();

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

    /** V1 verify (UdpAuth.auth, verify, verifyBj): a refresh key, or a challenge state when the user has a code. */
    private JSONObject verify(JSONObject content) {
        Accounts.User user = accounts.users.get(content.getString("username"));
        if (!accounts.passwordMatches(user, content.getString("password"))) {
            return Wire.reply("verify", "101", "用户名或密码错误", new JSONObject());
        }
        JSONObject result = new JSONObject();
        if (user.code != null) {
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
