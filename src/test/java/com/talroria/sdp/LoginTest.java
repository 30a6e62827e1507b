package com.talroria.sdp;

import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.standin.StandIns;
import com.talroria.sdp.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The V2 login (UdpV2Auth.verifyV2) against the stand-in knock server, controller and gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StandIns standIns;
    private Sdk sdk;

    @Before
    public void setUp() throws Exception {
        sdk = Sdk.start();
        standIns = new StandIns(0);
        standIns.accounts.add("alice", "alice-pw");
    }

    @After
    public void tearDown() {
        UdpV2Auth.closeSdp();
        standIns.close();
    }

    private void login(String user, String password, String captcha) {
        UdpV2Auth.verifyV2("127.0.0.1", standIns.knock.port(), user, password, "", "", captcha, "", "");
    }

    @Test
    public void rightPasswordReaches1000WithTheGatewayOpen() throws Exception {
        login("alice", "alice-pw", "");
        assertEquals("认证成功", sdk.await(1000, 30).obj);
        assertTrue(ExecutionMethod.getInstance().gwChannelMap.containsKey("127.0.0.1"));
        assertEquals(1, ExecutionMethod.getInstance().vaddrList.size());
        // the gateway got the access key the controller issued to this user
        assertEquals(standIns.accounts.users.get("alice").accesskey, CommonUtils.getUserInfo().getAccesskey());
    }

    @Test
    public void wrongPasswordGets1001WithTheServersComment() throws Exception {
        login("alice", "wrong", "");
        assertEquals("用户名或密码错误", sdk.await(1001, 15).obj);
        assertFalse(sdk.posted.stream().anyMatch(p -> p.what == 1000));
    }

    @Test
    public void captchaUserGets8008WithTheCaptchaThenLogsInWithIt() throws Exception {
        standIns.accounts.users.get("alice").captcha = "x7k2";
        login("alice", "alice-pw", "");
        assertEquals("x7k2", sdk.await(8008, 15).obj);
        login("alice", "alice-pw", "x7k2");
        sdk.await(1000, 30);
    }
}
