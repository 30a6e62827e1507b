package com.talroria.sdp;

import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.util.CommonUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The V2 login (UdpV2Auth.verifyV2) against the stand-in knock server, controller and gateway.
 */
public class LoginTest extends SessionTest {

    /**
     * captcha is passed as verifyV2's seventh argument; the other optional arguments stay empty.
     */
    private void login(String user, String password, String captcha) {
        UdpV2Auth.verifyV2("127.0.0.1", standIns.knock.port(), user, password, "", "", captcha, "", "");
    }

    @Test
    public void rightPasswordReaches1000WithTheGatewayOpen() throws Exception {
        login("alice", "alice-pw", "");
        assertEquals("认证成功", sdk.await(1000, 30).obj);
        // Gateway channels are keyed by the gateway address, here the loopback host, and one
        // virtual address is recorded.
        assertTrue(ExecutionMethod.getInstance().gwChannelMap.containsKey("127.0.0.1"));
        assertEquals(1, ExecutionMethod.getInstance().vaddrList.size());
        // the gateway got the access key the controller issued to this user
        assertEquals(alice.accesskey, CommonUtils.getUserInfo().getAccesskey());
    }

    @Test
    public void anAppTargetingSdk33LogsInOnADeviceWithoutBluetooth() throws Exception {
        // Targets API level 33 on a device with no Bluetooth adapter; the only requirement is that
        // login still reaches 1000.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 33;
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        login("alice", "alice-pw", "");
        sdk.await(1000, 30);
    }

    @Test
    public void unreachableGatewayGives1015AndItsFailedStatusThen1003() throws Exception {
        // Binding to port 0 picks a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so the gateway connection is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            controller.gateways.get(0).put("gwport", String.valueOf(free.getLocalPort()));
        }
        login("alice", "alice-pw", "");
        assertEquals("无法连接到服务器", sdk.await(1015, 15).obj);
        sdk.await(1003, 15);
        // After the failure the first data center's status reads 2.
        assertEquals(2, ExecutionMethod.getInstance().dataCenters.get(0).getStatus());
    }

    @Test
    public void wrongPasswordGets1001WithTheServersComment() throws Exception {
        login("alice", "wrong", "");
        assertEquals("用户名或密码错误", sdk.await(1001, 15).obj);
        // Beyond the 1001 reply, the posted history must hold no 1000 at all.
        assertFalse(sdk.posted.stream().anyMatch(p -> p.what == 1000));
    }

    @Test
    public void captchaUserGets8008WithTheCaptchaThenLogsInWithIt() throws Exception {
        // Alice is set to need a captcha: a login without one gets 8008 with the captcha as its
        // payload, and a repeat login with it succeeds.
        alice.captcha = "x7k2";
        login("alice", "alice-pw", "");
        assertEquals("x7k2", sdk.await(8008, 15).obj);
        login("alice", "alice-pw", "x7k2");
        sdk.await(1000, 30);
    }
}
