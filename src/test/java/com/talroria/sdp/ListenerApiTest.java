/*
 * Drives the V1 listener API end to end against local servers from StandIns and watches two
 * outputs: the listener calls queued by Calls, and what a flow writes to its local end, queued by
 * Local. Each test first calls start with the ports to bind, then usually login(), which runs
 * UdpAuth.auth, connects the controller with the reply's userid and refreshkey, and waits for the
 * ready call. Later steps read the queues in the order the library calls back, so each listener
 * call must be taken by next() before the following one is checked.
 */
package com.talroria.sdp;

import com.alibaba.fastjson.JSONObject;
import com.talroria.sdp.api.ControllerApi;
import com.talroria.sdp.api.ControllerInterface;
import com.talroria.sdp.api.GateWayApi;
import com.talroria.sdp.api.GatewayShortApi;
import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.callback.ControllerConnectListener;
import com.talroria.sdp.callback.UdpAuth;
import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.listener.UdpAuthListener;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.request.ChallengeRequest;
import com.talroria.sdp.request.DeviceRequest;
import com.talroria.sdp.request.ObtainRequest;
import com.talroria.sdp.standin.StandIns;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.DataManagement;
import com.talroria.sdp.util.InterfaceMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The listener-based (V1) API against the stand-ins: UdpAuth, ControllerApi, ControllerInterface
 * online, GateWayApi and GatewayShortApi. Where the V1 code uses fixed ports (verify to knock 55840, its
 * controller 55860, GatewayServer's knock 55840) the stand-ins are bound there on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenerApiTest {

    /**
     * Started fresh per test; its await waits for a posted message code, and its posted list can
     * be cleared between phases.
     */
    private Sdk sdk;
    /**
     * Created by start(), not by setUp, because each test binds its own ports; tearDown needs it
     * set.
     */
    private StandIns standIns;
    /**
     * One listener serves every API call in a test, so its calls arrive in one queue in the order
     * the library makes them.
     */
    private final Calls calls = new Calls();

    /** The app's listener: each call it gets, in order ("auth", "ready", "fault", or the frame). */
    static class Calls implements UdpAuthListener, SDPListener {
        /**
         * Unbounded and thread safe, so callbacks from any thread add without blocking.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        public void auth(String result) {
            // auth gets the decrypted reply JSON as it is, which is why auth() reads it with
            // nextJson("").
            queue.add(result);
        }

        public void ready(String msg) {
            queue.add("ready " + msg);
        }

        /**
         * The exception is dropped; only the message is compared.
         */
        public void onFault(String msg, Exception e) {
            queue.add("fault " + msg);
        }

        /** A frame as "p<protocol> <body>", or a body the library already took out of its frame. */
        public void callback(byte[] bytes) {
            // A body starts with '{'; anything else is taken as a frame whose 4-byte head is
            // skipped and whose second byte names the protocol, so a head 0, 6, ... gives "p6
            // {...}".
            int from = bytes[0] == '{' ? 0 : 4;
            String body = new String(bytes, from, bytes.length - from, UTF_8);
            queue.add(from == 0 ? body : "p" + bytes[1] + " " + body);
        }

        String next() throws InterruptedException {
            // poll returns null after 30 s, and the assert turns that into a failure naming the
            // wait instead of a hang.
            String call = queue.poll(30, TimeUnit.SECONDS);
            assertNotNull("no listener call within 30 s", call);
            return call;
        }

        JSONObject nextJson(String prefix) throws InterruptedException {
            String call = next();
            // The prefix must match exactly before the rest is parsed, so "p6 " rejects a frame of
            // any other protocol.
            assertEquals(prefix, call.substring(0, prefix.length()));
            return JSONObject.parseObject(call.substring(prefix.length()));
        }
    }

    /** The app's local end of a flow (ServerHandler's part in the VPN): what reaches it and its reads. */
    static class Local extends ChannelOutboundHandlerAdapter {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        /**
         * Local is the outbound handler with a plain inbound adapter last, so a write from the
         * last context travels back through Local.write.
         */
        final EmbeddedChannel channel = new EmbeddedChannel(this, new ChannelInboundHandlerAdapter());

        Local(int sport) {
            queue.clear();
            // The library finds a flow's local end in serverCtxMap by its source port as a string;
            // registering the last context makes that flow's writes and reads land here.
            SDPConstants.serverCtxMap.put(String.valueOf(sport), channel.pipeline().lastContext());
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            // ISO-8859-1 maps each byte to one char, so binary replies compare as strings; the
            // buffer is released because nothing after Local sees it, and the promise is completed
            // so the writer's future succeeds.
            queue.add(((ByteBuf) msg).toString(ISO_8859_1));
            ((ByteBuf) msg).release();
            promise.setSuccess();
        }

        @Override
        public void read(ChannelHandlerContext ctx) {
            // A read request is recorded instead of passed on; the tests expect one once the flow
            // is up and one after data is delivered.
            queue.add("read");
        }

        String next() throws InterruptedException {
            String got = queue.poll(15, TimeUnit.SECONDS);
            assertNotNull("nothing reached the local end within 15 s", got);
            return got;
        }
    }

    @Before
    public void setUp() throws Exception {
        sdk = Sdk.start();
    }

    @After
    public void tearDown() {
        // Closes the SDK, then the servers; every test must have called start so standIns is set.
        UdpV2Auth.closeSdp();
        standIns.close();
    }

    private void start(int knockPort, int controllerPort, int gatewayKnockPort) throws Exception {
        standIns = new StandIns(knockPort, controllerPort, gatewayKnockPort);
        // Every run has alice with alice-pw; tests add other accounts or change alice's record
        // after this.
        standIns.accounts.add("alice", "alice-pw");
    }

    private JSONObject auth(String user, String password) throws Exception {
        // An empty captcha is passed, and the decrypted reply reaches calls.auth to be read back
        // as JSON.
        UdpAuth.auth("127.0.0.1", standIns.knock.port(), user, password, "", calls);
        return calls.nextJson("");
    }

    private void connect(DeviceRequest request) {
        // The request always speaks for alice from this device's uuid; the caller supplies the
        // credential part.
        request.setUsername("alice");
        request.setEntityid(CommonUtils.getUuid());
        ControllerApi.connect(RuntimeEnvironment.getApplication(), "127.0.0.1",
                String.valueOf(standIns.controller.port()), new ControllerConnectListener(request, calls));
    }

    /** The V1 login as an app runs it: auth, then connect with the reply's keys. */
    private void authAndConnect() throws Exception {
        JSONObject content = auth("alice", "alice-pw").getJSONObject("content");
        ObtainRequest request = new ObtainRequest();
        request.setUserid(content.getString("userid"));
        request.setRefreshkey(content.getString("refreshkey"));
        connect(request);
    }

    /** The V1 login, up to ready. */
    private void login() throws Exception {
        // The gateway knock runs on its fixed port, which the gateway step of connect dials; the
        // knock and controller ports are free ones read back through port().
        start(0, 0, 55840);
        authAndConnect();
        // When every step succeeds, ready is the first listener call after auth; on a refusal an
        // onFault call shows here instead.
        assertEquals("ready 通道开启成功", calls.next());
    }

    @Test
    public void authHandsTheListenerTheDecryptedReplyOrTheRefusal() throws Exception {
        start(0, 0, 0);
        JSONObject reply = auth("alice", "alice-pw");
        // A correct password gives result 100 with the account's refreshkey; a wrong one gives 101
        // with the refusal in comment, both handed over whole.
        assertEquals("100", reply.getString("result"));
        assertEquals(standIns.accounts.users.get("alice").refreshkey, reply.getJSONObject("content").getString("refreshkey"));
        reply = auth("alice", "wrong");
        assertEquals("101", reply.getString("result"));
        assertEquals("用户名或密码错误", reply.getString("comment"));
    }

    @Test
    public void verifyGives8003ForAChallengeOrRunsTheChainTo1000AndControllerOnlineRunsItAgain() throws Exception {
        start(55840, 55860, 0);
        // A challenge code makes verify stop at 8003, a captcha at 8008 with the captcha as obj,
        // and a plain account runs on to 1000.
        standIns.accounts.add("bob", "bob-pw").challengeCode = "2468";
        UdpAuth.verify("127.0.0.1", 55840, "bob", "bob-pw", "");
        sdk.await(8003, 15);
        standIns.accounts.add("carol", "carol-pw").captcha = "x7k2";
        UdpAuth.verify("127.0.0.1", 55840, "carol", "carol-pw", "");
        assertEquals("x7k2", sdk.await(8008, 15).obj);
        UdpAuth.verify("127.0.0.1", 55840, "alice", "alice-pw", "");
        sdk.await(1000, 30);
        // the V1 online over the same controller channel: online -> network -> gateways -> 1000 again
        sdk.posted.clear();
        ExecutionMethod em = ExecutionMethod.getInstance();
        // Reuses the method, userid and refreshkey the verify chain left in ExecutionMethod; the
        // empty strings fill the fields this test doesn't need.
        ControllerInterface.getInstance().ControllerOnline(em.getMethod(), em.getUserid(), "alice", em.getRefreshkey(),
                "", "", "", "", "", CommonUtils.getNewMac(), "phone", "3.8.7.131");
        // posted was cleared before the call, so only the second chain's 1000 can satisfy this
        // await.
        sdk.await(1000, 30);
    }

    @Test
    public void connectRunsOnlineNetworkAndTheGatewayToReadyAndFaultsOnARefusal() throws Exception {
        login();
        // This request carries only a refreshkey the controller never issued, so it is refused and
        // the listener gets an onFault call instead of ready.
        ObtainRequest forged = new ObtainRequest();
        forged.setRefreshkey("rk-forged");
        connect(forged);
        assertEquals("fault refreshkey无效", calls.next());
    }

    @Test
    public void connectToAGatewayThatCantBeReachedFaults() throws Exception {
        start(0, 0, 55840);
        // Binding and then closing a socket yields a port nothing listens on, so the gateway
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The controller hands out this port as the first gateway's, so connect dials it.
            standIns.controller.gateways.get(0).put("gwport", String.valueOf(free.getLocalPort()));
        }
        authAndConnect();
        assertEquals("fault 连接服务器失败", calls.next());
    }

    @Test
    public void connectWithAChallengeRequestRunsToReady() throws Exception {
        start(0, 0, 55840);
        standIns.accounts.users.get("alice").challengeCode = "1357";
        JSONObject reply = auth("alice", "alice-pw");
        // With a challenge code set, auth's reply has comment challenge and a state in its content
        // instead of keys.
        assertEquals("challenge", reply.getString("comment"));
        ChallengeRequest request = new ChallengeRequest();
        // connect then carries that state and the code in place of userid and refreshkey.
        request.setState(reply.getJSONObject("content").getString("state"));
        request.setCode("1357");
        connect(request);
        assertEquals("ready 通道开启成功", calls.next());
    }

    @Test
    public void scanqrcodeAndAuthorityHandTheListenerTheReplyBody() throws Exception {
        login();
        standIns.controller.qrcodes.put("qr1", JSONObject.parseObject("{\"device\":\"web\"}"));
        ControllerApi.authority("qr1", calls);
        // Before a scan, authority answers with the not-scanned comment; after scanqrcode sets
        // state 1 with the QR's device, authority returns result 100.
        assertEquals("二维码未扫描", calls.nextJson("").getString("comment"));
        ControllerApi.scanqrcode("qr1", 1, calls);
        JSONObject scanned = calls.nextJson("");
        assertEquals("web", scanned.getJSONObject("content").getString("device"));
        assertEquals(1, scanned.getJSONObject("content").getIntValue("state"));
        ControllerApi.authority("qr1", calls);
        assertEquals("100", calls.nextJson("").getString("result"));
    }

    @Test
    public void activeAndTheLogosHandTheListenerTheWholeFrame() throws Exception {
        login();
        String userid = standIns.accounts.users.get("alice").userid;
        // These replies arrive with their head, so the prefix also checks the protocol: 1 for
        // active, 6 for the logos.
        ControllerApi.active(userid, CommonUtils.getUuid(), calls);
        assertEquals("alice", calls.nextJson("p1 ").getJSONObject("content").getString("username"));
        // The logo strings are opaque values; only their round trip is checked.
        standIns.controller.logos.put("loginlogo", "iVBORw0KGgo=");
        standIns.controller.logos.put("syslogo", "R0lGODlh");
        ControllerApi.loginLogo(calls);
        assertEquals("iVBORw0KGgo=", calls.nextJson("p6 ").getJSONObject("content").getString("logo"));
        ControllerApi.sysLogo(calls);
        assertEquals("R0lGODlh", calls.nextJson("p6 ").getJSONObject("content").getString("logo"));
    }

    @Test
    public void aPushedMessageReachesTheGetPushMsgListener() throws Exception {
        login();
        // getPushMsg registers the listener before anything is pushed, so the protocol 7 push
        // reaches it as a whole frame.
        ControllerApi.getPushMsg(calls);
        JSONObject message = new JSONObject();
        message.put("command", "offline");
        message.put("content", Collections.singletonMap("message", "下线"));
        standIns.controller.push(7, message);
        assertEquals("下线", calls.nextJson("p7 ").getJSONObject("content").getString("message"));
    }

    @Test
    public void openFlowAndDataFlowCarryBytesToALocalTargetAndBack() throws Exception {
        login();
        // Registered before openFlow, so the local end exists when the flow opens.
        Local local = new Local(40001);
        // The request targets a local echo server; 40001 is both the request's sport and the key
        // Local registered.
        GateWayApi.openFlow(InterfaceMethod.getOpenFlow("127.0.0.1", String.valueOf(echo()), 40001, "IPv4",
                Collections.emptyList()), 40001);
        // The local end is asked to read once the flow is up; the data frame's payload then comes
        // back from the echo server and the local end is asked to read again.
        assertEquals("read", local.next());
        GateWayApi.dataFlow(data(40001, "ping"), 40001);
        assertEquals("ping", local.next());
        assertEquals("read", local.next());
    }

    @Test
    public void shortOnlineThenOpenFlowCarryBytesToALocalTargetAndBack() throws Exception {
        start(0, 0, 0);
        // verifyV2 replaces the V1 login here, so no fixed gateway knock port is bound; 1000 marks
        // the login done.
        UdpV2Auth.verifyV2("127.0.0.1", standIns.knock.port(), "alice", "alice-pw", "", "", "", "", "");
        sdk.await(1000, 30);
        Local local = new Local(40002);
        // The open-flow request goes to shortOnline, which brings the gateway online and opens the
        // flow in one step.
        GatewayShortApi.shortOnline(RuntimeEnvironment.getApplication(), InterfaceMethod.getOpenFlow("127.0.0.1",
                String.valueOf(echo()), 40002, "IPv4", Collections.emptyList()), 40002);
        // the flow is open: the SOCKS5 success reply reaches the local end
        assertEquals(new String(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0}, ISO_8859_1), local.next());
        // The local end is asked to read after the success reply, as on the V1 path.
        assertEquals("read", local.next());
        // On this path GatewayShortApi.openFlow carries the data frame, and the echo server
        // returns ping.
        GatewayShortApi.openFlow(data(40002, "ping"), 40002);
        assertEquals("ping", local.next());
    }

    /** A local TCP target that echoes one connection; returns its port. */
    private static int echo() throws Exception {
        // Bound to loopback with a backlog of 1, since one connection is expected.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // The try closes both the connection and the server after the first client; transferTo
            // copies until the gateway closes its side.
            try (server; Socket socket = server.accept()) {
                socket.getInputStream().transferTo(socket.getOutputStream());
            } catch (Exception e) {
                // the gateway closed the flow
            }
        });
        // Daemon, so a flow the gateway never closes can't keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // The socket is already listening when the port is returned, so the gateway can connect
        // before accept runs.
        return server.getLocalPort();
    }

    /** A p52 data frame: head, source port, payload. */
    private static byte[] data(int sport, String text) {
        byte[] payload = text.getBytes(ISO_8859_1);
        // 6 bytes cover the 4-byte head and the 2-byte port; the head's length counts port plus
        // payload, so "ping" makes a 10-byte frame whose length field is 6.
        return ByteBuffer.allocate(6 + payload.length).put(DataManagement.getHead(0, 0, 0, 52, payload.length + 2))
                .putShort((short) sport).put(payload).array();
    }
}
