/*
 * Checks that logging out closes the controller channel and every gateway channel, and that no
 * reconnect follows. loginChannels collects the channels, with the controller first and the
 * gateways after it. Each test then logs out by UdpV2Auth.closeSdp, UdpAuth.closeSdp or a stop
 * broadcast to the VPN control receiver. assertNoReconnect then idles the main looper for a few
 * seconds and checks that no new knock and no reconnect-related message happened. stopListening
 * undoes the receiver, the proxy and the system property, so later tests start without them.
 */
package com.talroria.sdp;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.callback.UdpAuth;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.thread.ControllerThread;
import com.talroria.sdp.util.ProxyUtils;
import com.talroria.sdp.util.ReceiverUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log out: closeSdp, directly or through the VPN control broadcast, closes the session's channels
 * and nothing reconnects.
 */
public class LogoutTest extends SessionTest {

    /**
     * The application context; the VPN control receiver is registered on it and the broadcasts are
     * sent through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stopListening() {
        ReceiverUtils.unregisterVpnControlReceiver(app);
        ProxyUtils.cleanProxy();
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    /** Logs in and returns the controller channel and the gateway channels. */
    private List<Channel> loginChannels() throws Exception {
        login();
        List<Channel> channels = new ArrayList<>();
        // The controller channel goes first: the tests rely on index 0 being the controller and
        // everything after it being a gateway.
        channels.add(ControllerThread.controllerHandler.ctx.channel());
        for (Object gateway : ExecutionMethod.getInstance().gwChannelMap.values()) {
            channels.add(((ChannelHandlerContext) gateway).channel());
        }
        return channels;
    }

    private static void assertClosed(List<Channel> channels) throws InterruptedException {
        for (Channel channel : channels) {
            // closeFuture().await(5000) returns false if the channel is still open after 5000 ms,
            // which fails the check with the channel's name.
            assertTrue(channel + " still open", channel.closeFuture().await(5000));
        }
    }

    /** Waits the given seconds, delivering messages, and checks no reconnect began. */
    private void assertNoReconnect(int seconds) throws InterruptedException {
        // The knock count is taken before waiting, so any knock made during the wait shows as a
        // difference.
        int knocks = standIns.knock.requests.size();
        // Thread.sleep(50) is the loop's update step, so the main looper is idled about every 50
        // ms until the given seconds have passed.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(knocks, standIns.knock.requests.size());
        // Codes 9999, 1025 and 1003 must not be posted during the wait; the whole posted list is
        // the failure message.
        assertFalse(sdk.posted.toString(), sdk.posted.stream().anyMatch(p -> p.what == 9999 || p.what == 1025 || p.what == 1003));
    }

    @Test
    public void closeSdpClosesTheControllerAndEveryGatewayAndNothingReconnects() throws Exception {
        List<Channel> channels = loginChannels();
        assertEquals(2, channels.size());
        UdpV2Auth.closeSdp();
        assertClosed(channels);
        // and the gateway connections' event loops end
        for (Channel gateway : channels.subList(1, channels.size())) {
            // parent() is the channel's event loop group; it must terminate within 10 seconds.
            assertTrue(gateway.eventLoop().parent().awaitTermination(10, TimeUnit.SECONDS));
        }
        assertNoReconnect(2);
    }

    @Test
    public void v1CloseSdpClosesTheControllerAndEveryGateway() throws Exception {
        List<Channel> channels = loginChannels();
        // The V1 closeSdp also closes the channels opened by this V2 login.
        UdpAuth.closeSdp();
        assertClosed(channels);
    }

    @Test
    public void stopBroadcastLogsOutOnlyWhileRegistered() throws Exception {
        // Socks mode is set before login, so that ProxyUtils serves a local proxy for the socket
        // below.
        ExecutionMethod.getInstance().setSocks(true);
        List<Channel> channels = loginChannels();
        try (ServerSocket target = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
             Socket proxied = new Socket(ProxyUtils.getProxy(app))) {
            // The connection is made through the SDK's proxy to a loopback listener, giving an app
            // connection that logout should also cut.
            proxied.connect(new InetSocketAddress("127.0.0.1", target.getLocalPort()), 10000);
            Intent stop = new Intent("com.example.ACTION_START_VPN").putExtra("action", "stop");
            // an app targeting Android 14 must say whether a receiver is exported, as the platform checks
            System.setProperty("robolectric.validateReceiverExportFlags", "true");
            // With this target level and the property above, Robolectric checks the receiver's
            // export flag as the platform would.
            app.getApplicationInfo().targetSdkVersion = 34;

            ReceiverUtils.registerVpnControlReceiver(app);
            // Registering then unregistering leaves no receiver, so the broadcast below must not
            // log out: the controller stays open for 500 ms.
            ReceiverUtils.unregisterVpnControlReceiver(app);
            app.sendBroadcast(stop);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(channels.get(0).closeFuture().await(500));

            // Registered again, the same stop broadcast now closes every channel once the main
            // looper delivers it.
            ReceiverUtils.registerVpnControlReceiver(app);
            app.sendBroadcast(stop);
            shadowOf(Looper.getMainLooper()).idle();
            assertClosed(channels);
            // the app's proxied connection is closed too
            proxied.setSoTimeout(5000);
            // read() returns -1 at end of stream, meaning the proxy closed the connection.
            assertEquals(-1, proxied.getInputStream().read());
        }
        // ProxyUtils checks the controller every 6 s and would reconnect after a drop
        assertNoReconnect(7);
    }
}
