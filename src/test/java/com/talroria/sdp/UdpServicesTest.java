/*
 * Exercises the UDP requests a client can make without a login, against a StandIns knock server
 * bound at the fixed port 55840 that holds users alice and bob. Most tests call UdpV2Auth and wait
 * through Sdk for the message code each outcome posts. Others pass listeners or callbacks that put
 * their results on heard, which next reads with a 15 s limit. Closing the knock server mid-test
 * makes the next request time out, which is how the fault paths are reached. One test instead
 * feeds a datagram straight to each reply handler and checks that the handler releases it.
 */
package com.talroria.sdp;

import com.alibaba.fastjson.JSONObject;
import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.callback.UdpAuth;
import com.talroria.sdp.handler.UAuthHandler;
import com.talroria.sdp.handler.UCaptchaHandler;
import com.talroria.sdp.handler.UdpAuthHandler;
import com.talroria.sdp.handler.UdpAuthV2Handler;
import com.talroria.sdp.handler.UdpBJDXGZZSHandler;
import com.talroria.sdp.handler.UdpCaptchaHandler;
import com.talroria.sdp.handler.UdpCommonBHandler;
import com.talroria.sdp.handler.UdpCommonHandler;
import com.talroria.sdp.handler.UdpMethodHandler;
import com.talroria.sdp.handler.UdpProxyHandler;
import com.talroria.sdp.handler.UdpRefreshHandler;
import com.talroria.sdp.handler.UdpThirdAuthHandler;
import com.talroria.sdp.listener.SDPCommonMethodCallBack;
import com.talroria.sdp.listener.UdpAuthListener;
import com.talroria.sdp.listener.UdpCaptchaListener;
import com.talroria.sdp.standin.Accounts;
import com.talroria.sdp.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.DatagramPacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The UDP services before a login (captcha, multi-factor, password reset, feature config, version,
 * pass-through) against the knock stand-in, bound at 55840 where some of them send.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpServicesTest {

    private static final String HOST = "127.0.0.1";
    /**
     * The port is fixed because bjdxCommonMethod and bjdxgzzsMethod take no port argument and must
     * still find the knock server.
     */
    private static final int PORT = 55840;
    private StandIns standIns;
    private Accounts.User alice;
    private Sdk sdk;
    /**
     * Filled from listener and callback threads and drained by next; null from next means nothing
     * arrived within 15 s.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        sdk = Sdk.start();
        standIns = new StandIns(PORT);
        alice = standIns.accounts.add("alice", "alice-pw");
        standIns.accounts.add("bob", "bob-pw");
    }

    @After
    public void tearDown() {
        UdpV2Auth.closeSdp();
        standIns.close();
    }

    private String next() throws InterruptedException {
        return heard.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void captchaGoesTo8007AndAnUnknownUserTo1002EachFollowedBy1043() throws Exception {
        UdpV2Auth.captcha(HOST, PORT, "alice", "captcha", true);
        Object captcha = sdk.await(8007, 15).obj;
        assertEquals(alice.captcha, captcha);
        sdk.await(1043, 5);
        // Clearing posted keeps the next await for 1043 from matching the message left by the
        // first request.
        sdk.posted.clear();
        UdpV2Auth.captcha(HOST, PORT, "nobody", "captcha", true);
        assertEquals("用户不存在", sdk.await(1002, 15).obj);
        sdk.await(1043, 5);
    }

    @Test
    public void listenerGetsTheCaptchaReplyAndOnFaultWhenNoServerListens() throws Exception {
        UdpCaptchaListener listener = new UdpCaptchaListener() {
            public void captcha(String result) {
                heard.add(result);
            }

            public void onFault(String msg, Exception e) {
                heard.add("fault " + msg);
            }
        };
        UdpAuth.captcha(HOST, PORT, "alice", listener);
        String reply = next();
        // The listener gets the raw reply JSON; the captcha under content.captcha must equal the
        // one the account was given.
        assertEquals(alice.captcha, JSONObject.parseObject(reply).getJSONObject("content").getString("captcha"));
        // With the server closed no reply comes, so the second request must end in onFault instead
        // of captcha.
        standIns.knock.close();
        UdpAuth.captcha(HOST, PORT, "alice", listener);
        assertEquals("fault 服务器连接超时", next());
    }

    @Test
    public void replyHandlersReleaseTheDatagram() throws Exception {
        UdpCaptchaListener captchaListener = new UdpCaptchaListener() {
            public void captcha(String result) {}
            public void onFault(String msg, Exception e) {}
        };
        UdpAuthListener authListener = new UdpAuthListener() {
            public void auth(String result) {}
            public void ready(String msg) {}
            public void onFault(String msg, Exception e) {}
        };
        SDPCommonMethodCallBack callBack = new SDPCommonMethodCallBack() {
            public void callback(String function, String content) {}
            public void onFault(String function, String msg) {}
        };
        // Several handlers get null listeners or callbacks; the check is only that each one
        // releases the packet.
        ChannelHandler[] handlers = {new UdpCaptchaHandler(captchaListener), new UAuthHandler(), new UCaptchaHandler("captcha", true),
                new UdpAuthHandler(authListener), new UdpAuthV2Handler(null, null), new UdpBJDXGZZSHandler(),
                new UdpCommonBHandler("f", callBack), new UdpCommonHandler(), new UdpMethodHandler(),
                new UdpProxyHandler(null, null), new UdpRefreshHandler(), new UdpThirdAuthHandler(null, null)};
        for (ChannelHandler handler : handlers) {
            // A new packet is made for each handler because one that has been released once cannot
            // be used again; a wrapped buffer starts with refCnt 1.
            DatagramPacket reply = new DatagramPacket(Unpooled.wrappedBuffer(new byte[]{1, 2, 3}), new InetSocketAddress(HOST, PORT));
            new EmbeddedChannel(handler).writeInbound(reply);
            // refCnt 0 means the handler released the packet; the failure message names the
            // handler class.
            assertEquals(handler.getClass().getSimpleName(), 0, reply.refCnt());
        }
    }

    @Test
    public void multiFactorConfigCodeAndCheckIssueAResetToken() throws Exception {
        // alice gets sms as a factor and bob gets none, which must give 8019 for bob.
        alice.factors.add("sms");
        UdpV2Auth.multiauthconfig(HOST, PORT, "alice");
        assertTrue(((String) sdk.await(8018, 15).obj).contains("sms"));
        UdpV2Auth.multiauthconfig(HOST, PORT, "bob");
        assertEquals("未配置多因子认证", sdk.await(8019, 15).obj);
        UdpV2Auth.requestcode(HOST, PORT, "alice", "sms");
        sdk.await(1011, 15);
        // A wrong code must give 1008 with the error text; alice.code, the code the account
        // issued, must then give 1007 with the token.
        UdpV2Auth.multiauth(HOST, PORT, "alice", "sms", "wrong");
        assertTrue(((String) sdk.await(1008, 15).obj).contains("验证码错误"));
        UdpV2Auth.multiauth(HOST, PORT, "alice", "sms", alice.code);
        String token = JSONObject.parseObject((String) sdk.await(1007, 15).obj).getJSONObject("content").getString("token");
        // The token from the 1007 reply must map back to alice in the accounts' reset-token table.
        assertEquals(alice, standIns.accounts.byResetToken.get(token));
    }

    @Test
    public void resetpwdWithTheIssuedTokenChangesThePasswordAndAnUnknownTokenGets1010() throws Exception {
        // The token is issued straight from the accounts, skipping the multi-factor steps of the
        // test above.
        String token = standIns.accounts.issueResetToken(alice);
        UdpV2Auth.resetpwd(HOST, PORT, "rt-unknown", "new-pw");
        sdk.await(1010, 15);
        UdpV2Auth.resetpwd(HOST, PORT, token, "new-pw");
        sdk.await(1009, 15);
        // A login with the new password shows that resetpwd changed it.
        UdpV2Auth.verifyV2(HOST, PORT, "alice", "new-pw", "", "", "", "", "");
        sdk.await(1000, 30);
    }

    @Test
    public void featureconfigGivesTheServersSettingsAndVersionReachesIt() throws Exception {
        standIns.knock.features.put("forgetpwd", true);
        UdpV2Auth.featureconfig(HOST, PORT);
        // forgetpwd, set to true on the knock server, must come back as true in the 1021 JSON.
        assertEquals(true, JSONObject.parseObject((String) sdk.await(1021, 15).obj).getBoolean("forgetpwd"));
        UdpV2Auth.version(HOST, PORT, "alice", UdpV2Auth.getVersion());
        // version posts no message, so the test polls the server's versions map up to 100 times at
        // 50 ms, about 5 s in all.
        for (int i = 0; i < 100 && !standIns.knock.versions.containsKey("alice"); i++) {
            Thread.sleep(50);
        }
        assertEquals("3.8.7.131", standIns.knock.versions.get("alice"));
    }

    @Test
    public void passThroughAnswersTheFunctionAndAMissingFunctionFails() throws Exception {
        // 1013 carries function and data as sent; an empty function must give 1014 with an empty
        // text.
        UdpV2Auth.bjdxZongHeMethod(HOST, "m1", "userinfo", "{\"id\":7}", PORT);
        JSONObject content = JSONObject.parseObject((String) sdk.await(1013, 15).obj);
        assertEquals("userinfo", content.getString("function"));
        assertEquals("{\"id\":7}", content.getString("data"));
        UdpV2Auth.bjdxZongHeMethod(HOST, "m1", "", "{}", PORT);
        assertEquals("", sdk.await(1014, 15).obj);

        SDPCommonMethodCallBack callBack = new SDPCommonMethodCallBack() {
            public void callback(String function, String content) {
                heard.add(function);
                heard.add(content);
            }

            public void onFault(String function, String msg) {
                heard.add("fault " + msg);
            }
        };
        // callback puts the function and then the content on heard, and next reads them in that
        // order.
        UdpV2Auth.bjdxCommonMethod(HOST, "m1", "userinfo", "{\"id\":8}", callBack);
        assertEquals("userinfo", next());
        assertEquals("{\"id\":8}", JSONObject.parseObject(next()).getString("data"));
        UdpV2Auth.bjdxCommonMethod(HOST, "m1", "", "{}", callBack);
        assertEquals("fault 透传接口失败", next());
    }

    @Test
    public void certificateCheckGets1006WithTheDataAnd1005WhenNoServerListens() throws Exception {
        // A reply gives 1006 carrying the data as sent; once the server is closed the wait times
        // out and gives 1005.
        UdpV2Auth.bjdxgzzsMethod(HOST, "{\"cert\":\"c1\"}", "check");
        assertEquals("{\"cert\":\"c1\"}", sdk.await(1006, 15).obj);
        standIns.knock.close();
        UdpV2Auth.bjdxgzzsMethod(HOST, "{\"cert\":\"c1\"}", "check");
        assertEquals("服务器连接超时", sdk.await(1005, 15).obj);
    }
}
