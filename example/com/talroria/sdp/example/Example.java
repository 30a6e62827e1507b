/*
 * Runs one login and one TCP exchange through the tunnel under Robolectric, against the local
 * servers that StandIns opens. The SDK gets the application Context and four listeners. Every
 * listener callback goes to print, which records the message code in a shared set. Control then
 * moves in fixed steps: verifyV2 against the knock port, a wait for code 1000, approval of the VPN
 * result, starting the service the SDK asked Android for, a wait for code 1017, then an exchange
 * over VpnDevice. Callbacks run only while waitFor pumps the main looper, and logout follows
 * whatever the waits return.
 */
package com.talroria.sdp.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.handler.GatewayHandlers;
import com.talroria.sdp.listener.DataCenterStatusListener;
import com.talroria.sdp.listener.MessageData;
import com.talroria.sdp.listener.PushMessageData;
import com.talroria.sdp.listener.TabMessageData;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.service.SDPService;
import com.talroria.sdp.standin.StandIns;
import com.talroria.sdp.standin.VpnDevice;
import com.talroria.sdp.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's part of a V2 login and of a TCP request through the VPN tunnel, with Robolectric as the
 * Android host and the stand-in servers (stubs/) as the network. Run it with the README's example command:
 * user and password come from -Dsdp.user and -Dsdp.password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnDevice.Builder.class, VpnDevice.Service.class, VpnDevice.Descriptor.class})
public class Example {

    // Codes are never removed, so waiting for a code that has already been seen returns at once; a
    // concurrent set allows adds and lookups from different threads.
    private final Set<Integer> codes = ConcurrentHashMap.newKeySet();

    @Test
    public void run() throws Exception {
        // Values come from -D properties; the defaults match the account added to standIns below.
        String user = System.getProperty("sdp.user", "alice");
        String password = System.getProperty("sdp.password", "alice-pw");
        // Try-with-resources closes the servers after logout, and also when an exception escapes.
        try (StandIns standIns = new StandIns(0)) {
            standIns.accounts.add("alice", "alice-pw");
            Application app = RuntimeEnvironment.getApplication();
            VpnDevice.setActiveNetworkDns("127.0.0.1");

            // The app hands the SDK its Context and listens on its four handlers.
            new CommonUtils().setContext(app);
            ExecutionMethod.getInstance().setContext(app);
            // Each listener only forwards what and obj to print, tagged with which handler
            // delivered it.
            MessageData.setAppListener(m -> print("app", m.what, m.obj));
            TabMessageData.setAppListener(m -> print("tab", m.what, m.obj));
            PushMessageData.setAppListener(m -> print("push", m.what, m.obj));
            DataCenterStatusListener.setAppListener(m -> print("data", m.what, m.obj));

            // The outcome is read from the codes the listeners record, not from a return value;
            // the trailing empty strings fill the remaining arguments.
            UdpV2Auth.verifyV2("127.0.0.1", standIns.knock.port(), user, password, "", "", "", "", "");
            // Waits up to 30 seconds; on false, which follows a timeout or code 1001 arriving
            // without 1000, control skips straight to logout.
            if (waitFor(1000, 30)) {
                // VpnService.prepare(app) is null here (no consent to ask), so the app reports the
                // result itself; Android then runs the service the SDK started.
                new GatewayHandlers(null).onActivityResult(0, Activity.RESULT_OK, null);
                // Robolectric records startService calls instead of running them; this takes the
                // next recorded Intent, and buildService then runs create and onStartCommand with
                // flags 0 and startId 1.
                Intent started = shadowOf(app).getNextStartedService();
                Robolectric.buildService(SDPService.class, started).create().startCommand(0, 1);
                if (waitFor(1017, 30)) {
                    // The app's TCP request to a host behind the gateway (VpnDevice plays the kernel's part).
                    try (Socket socket = VpnDevice.connect("10.1.2.3", standIns.echo.tcpPort())) {
                        byte[] request = "hello through the tunnel".getBytes();
                        // Without a read timeout, a tunnel that never answers would block
                        // readFully forever instead of failing after 10 seconds.
                        socket.setSoTimeout(10000);
                        socket.getOutputStream().write(request);
                        // Sized to the request; readFully blocks until that many bytes arrive and
                        // throws EOFException if the stream ends first.
                        byte[] answer = new byte[request.length];
                        new DataInputStream(socket.getInputStream()).readFully(answer);
                        System.out.println("answer from 10.1.2.3:" + standIns.echo.tcpPort() + ": " + new String(answer));
                    }
                }
            }
            // Reached after both failed waits as well, so the SDK session is closed before the
            // servers are.
            UdpV2Auth.closeSdp();
            System.out.println("logged out");
        }
    }

    private void print(String handler, int what, Object obj) {
        codes.add(what);
        System.out.println("SDK -> " + handler + " " + what + " " + obj);
    }

    /** Delivers the SDK's messages (they arrive on the main looper) until one has that code. */
    private boolean waitFor(int what, int seconds) throws InterruptedException {
        // 1000L keeps the millisecond product in long arithmetic.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        // Stops on the awaited code, on code 1001, or at the deadline, whichever comes first.
        while (!codes.contains(what) && !codes.contains(1001) && System.currentTimeMillis() < deadline) {
            // Runs everything queued on the main looper, where the listeners are called; without
            // this no code would ever be recorded.
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives other threads time to post more messages before the next drain.
            Thread.sleep(20);
        }
        // One last drain, so that a message posted right at the deadline still counts.
        shadowOf(Looper.getMainLooper()).idle();
        // True only when the awaited code was seen, even if 1001 arrived as well.
        return codes.contains(what);
    }
}
