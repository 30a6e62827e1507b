/*
 * Checks reconnecting after a finished login. The shared login runs before each test, and the
 * posted history is then cleared so the next 1000 can only come from the reconnect. onlines counts
 * onlineV2 requests the controller got, so 2 means the login plus one reconnect. One test uses
 * UdpV2Auth.refreshAuth, including a revoked refreshkey; the other sends a screen-on event to
 * PowerScreenReceiver.
 */
package com.talroria.sdp;

import android.content.Intent;

import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.PowerScreenReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Reconnecting after a login: UdpV2Auth.refreshAuth and PowerScreenReceiver against the stand-ins.
 */
public class ReconnectTest extends SessionTest {

    @Before
    public void logIn() throws Exception {
        login();
        // Without clearing, await(1000) would match the login's own 1000 at once.
        sdk.posted.clear();
    }

    private long onlines() {
        return standIns.controller.requests.stream().filter(r -> "onlineV2".equals(r.command())).count();
    }

    @Test
    public void refreshAuthAfterALoginReconnectsTheControllerAndARevokedKeyGets1018() throws Exception {
        UdpV2Auth.refreshAuth("127.0.0.1", standIns.knock.port(), CommonUtils.getUserInfo());
        sdk.await(1000, 30);
        // One onlineV2 from the login and one from the refresh.
        assertEquals(2, onlines());
        assertEquals(alice.accesskey, CommonUtils.getUserInfo().getAccesskey());

        standIns.accounts.byRefreshkey.remove(alice.refreshkey);
        UdpV2Auth.refreshAuth("127.0.0.1", standIns.knock.port(), CommonUtils.getUserInfo());
        assertEquals("refreshkey无效", sdk.await(1018, 15).obj);
    }

    @Test
    public void screenOnWithNoVpnLogsOutAndLogsBackIn() throws Exception {
        // onReceive runs on the main thread: it must not wait there
        long start = System.currentTimeMillis();
        new PowerScreenReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SCREEN_ON));
        // onReceive must return within 1000 ms; the reconnect then goes on off the main thread and
        // reaches 1000.
        assertTrue(System.currentTimeMillis() - start < 1000);
        sdk.await(1000, 30);
        assertEquals(2, onlines());
    }
}
