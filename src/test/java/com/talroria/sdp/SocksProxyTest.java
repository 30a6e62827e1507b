/*
 * Checks SOCKS mode end to end. After a login with setSocks(true), two sockets made through
 * ProxyUtils.getProxy reach an echo target on loopback, one by address and one by an unresolved
 * name. A connect to a port with no listener must fail, and cleanProxy must stop the proxy
 * listener and release its file descriptors. The echo thread started in setUp counts down
 * targetClosed as each connection ends, which shows that closing the app's socket reaches the
 * target. tearDown calls cleanProxy again, then closeSdp, then closes the target and the StandIns.
 */
package com.talroria.sdp;

import com.sun.management.UnixOperatingSystemMXBean;
import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.standin.StandIns;
import com.talroria.sdp.util.ProxyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * SOCKS mode: a login with setSocks(true), then an app's own sockets through ProxyUtils.getProxy,
 * each CONNECT carried by a short gateway session to a target on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SocksProxyTest {

    private StandIns standIns;
    private Sdk sdk;
    private ServerSocket target;
    /** Counted down each time the target sees a connection end. */
    private final CountDownLatch targetClosed = new CountDownLatch(2);

    @Before
    public void setUp() throws Exception {
        sdk = Sdk.start();
        standIns = new StandIns(0);
        standIns.accounts.add("alice", "alice-pw");
        // Bound to loopback only with a backlog of 50; port 0 lets the OS pick a free port, read
        // back with getLocalPort.
        target = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(this::echo, "echo-target");
        echo.setDaemon(true);
        echo.start();
    }

    @After
    public void tearDown() throws Exception {
        ProxyUtils.cleanProxy();
        UdpV2Auth.closeSdp();
        target.close();
        standIns.close();
    }

    /** The target: answers each line with the line's length and the line upper-cased. */
    private void echo() {
        // Each accepted socket gets its own thread, so the two connections need not be served in
        // order; closing target in tearDown makes accept throw, which ends the loop.
        while (!target.isClosed()) {
            try {
                Socket s = target.accept();
                new Thread(() -> {
                    try (Socket c = s) {
                        InputStream in = c.getInputStream();
                        OutputStream out = c.getOutputStream();
                        StringBuilder line = new StringBuilder();
                        // Bytes are read one at a time and cast to char, so only single-byte
                        // characters come back as sent; a last line without a newline gets no
                        // answer.
                        for (int b; (b = in.read()) != -1; ) {
                            if (b != '\n') {
                                line.append((char) b);
                                continue;
                            }
                            // For example, hello gives 5 HELLO: the line's length, then the line
                            // upper-cased.
                            out.write((line.length() + " " + line.toString().toUpperCase() + "\n").getBytes(StandardCharsets.UTF_8));
                            line.setLength(0);
                        }
                    } catch (IOException ignored) {
                    }
                    // Reached both on a clean end of stream and after an IOException, so every
                    // ended connection counts down once.
                    targetClosed.countDown();
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String ask(Socket s, String line) throws IOException {
        s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        StringBuilder answer = new StringBuilder();
        // Reads up to the newline, which is left out of the answer; the assertion fails if the
        // stream ends first.
        for (int b; (b = s.getInputStream().read()) != '\n'; ) {
            assertTrue("connection closed before the answer", b != -1);
            answer.append((char) b);
        }
        return answer.toString();
    }

    @Test
    public void proxiedConnectionsReachTheTargetAndARefusedFlowFailsTheConnect() throws Exception {
        ExecutionMethod.getInstance().setSocks(true);
        UdpV2Auth.verifyV2("127.0.0.1", standIns.knock.port(), "alice", "alice-pw", "", "", "", "", "");
        assertEquals("认证成功", sdk.await(1000, 30).obj);
        // The channel map must be empty right after login, before any CONNECT opens a gateway
        // session.
        assertTrue(ExecutionMethod.getInstance().gwChannelMap.isEmpty());

        // Baseline descriptor count, compared at the end with a slack of 500.
        long files = openFiles();
        Proxy proxy = ProxyUtils.getProxy(RuntimeEnvironment.getApplication());
        assertEquals(Proxy.Type.SOCKS, proxy.type());
        int port = target.getLocalPort();
        // by address (ATYP 1), then by name (ATYP 3), each through its own gateway session
        for (InetSocketAddress to : new InetSocketAddress[]{
                new InetSocketAddress("127.0.0.1", port), InetSocketAddress.createUnresolved("localhost", port)}) {
            // try-with-resources closes each socket after its two exchanges, which must end the
            // flow and count down targetClosed.
            try (Socket s = new Socket(proxy)) {
                s.setSoTimeout(10000);
                s.connect(to, 10000);
                assertEquals("5 HELLO", ask(s, "hello"));
                assertEquals("8 BYE NOW!", ask(s, "bye now!"));
            }
        }
        // closing the app's side closes the flow at the gateway, and so the target's connection
        assertTrue(targetClosed.await(10, TimeUnit.SECONDS));

        // a port nothing listens on: the gateway refuses the flow and the app's connect fails
        int closedPort;
        // Opening and closing a server socket yields a port that nothing listens on afterwards.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = free.getLocalPort();
        }
        try (Socket s = new Socket(proxy)) {
            s.connect(new InetSocketAddress("127.0.0.1", closedPort), 10000);
            fail("connected through a refused flow");
        } catch (SocketTimeoutException e) {
            fail("no SOCKS answer to a refused flow");
        } catch (IOException expected) {
        }

        ProxyUtils.cleanProxy();
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Polls until a connect to the proxy port is refused; while connects still succeed it
            // sleeps 100 ms and fails once 10 s have passed.
            try (Socket s = new Socket("127.0.0.1", ProxyUtils.getProxyPort())) {
                assertFalse("proxy still listening", System.currentTimeMillis() > deadline);
                Thread.sleep(100);
            } catch (IOException stopped) {
                break;
            }
        }
        // and its event loops let their selectors go (each holds open files)
        for (deadline = System.currentTimeMillis() + 10000; openFiles() - files > 500 && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(100);
        }
        assertTrue(openFiles() - files + " more open files", openFiles() - files <= 500);
    }

    private static long openFiles() {
        // The cast to UnixOperatingSystemMXBean needs a Unix JVM and throws ClassCastException
        // elsewhere.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }
}
