package com.talroria.sdp;

import android.app.KeyguardManager;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.talroria.sdp.api.ControllerInterfaceV2;
import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.standin.Accounts;
import com.talroria.sdp.standin.StandIns;
import com.talroria.sdp.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logins that go through the steps the server names in nextcmd (challenges, policy, device binding,
 * privileged accounts), each step answered by the app through ControllerInterfaceV2.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginStepsTest {

    /**
     * Built fresh in every setUp, so the accounts, steps and recorded requests of one test never
     * carry into the next.
     */
    private StandIns standIns;
    private Sdk sdk;
    private Accounts.User bob;
    /**
     * One shared instance for all tests; its answers act on whatever session the SDK holds at that
     * moment.
     */
    private final ControllerInterfaceV2 api = ControllerInterfaceV2.getInstance();

    @Before
    public void setUp() throws Exception {
        sdk = Sdk.start();
        standIns = new StandIns(0);
        // Bob starts with no steps; each test adds the ones it needs before calling login().
        bob = standIns.accounts.add("bob", "bob-pw");
    }

    @After
    public void tearDown() {
        UdpV2Auth.closeSdp();
        standIns.close();
    }

    private void login() {
        UdpV2Auth.verifyV2("127.0.0.1", standIns.knock.port(), "bob", "bob-pw", "", "", "", "", "");
    }

    private ExecutionMethod sdkState() {
        return ExecutionMethod.getInstance();
    }

    /**
     * Filters the controller's recorded requests by command, and reduce((a, b) -> b) keeps only
     * the last match; if the command was never sent, orElseThrow throws and the test fails.
     */
    private JSONObject lastSent(String command) {
        return standIns.controller.requests.stream().filter(r -> command.equals(r.command()))
                .reduce((a, b) -> b).orElseThrow().content();
    }

    private void screenLock(boolean secure) {
        // Sets the Robolectric shadow of the KeyguardManager so the device reports a secure (true)
        // or missing (false) screen lock to the policy checks.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(secure);
    }

    @Test
    public void challengeStepsAnsweredInTurnReach1000AndAWrongCodeGetsTheServersComment() throws Exception {
        // Steps are chained in the order the test answers them below: two challenge steps, then
        // otp, sms and email.
        bob.step("challengeV2", "246810").step("challengeV2Simcard", null)
                .step("otp", "111111").step("sms", "222222").step("email", "333333");
        login();
        sdk.await(8003, 15);
        // A wrong code comes first: the SDK posts 1001 carrying the server's comment and stays on
        // the same step, so the right code can then be sent with the same state.
        api.challengeV2("000000", sdkState().getState());
        assertEquals("验证码错误", sdk.await(1001, 15).obj);
        api.challengeV2("246810", sdkState().getState());
        sdk.await(8021, 15);
        api.challengeV2Simcard(sdkState().getState());
        sdk.await(8011, 15);
        // the multiauth session the challenge reply handed out
        String multiauth = sdkState().getVerifyV2().getMultiauth();
        assertEquals(bob.multiauth, multiauth);
        // From here on the answers carry the multiauth session rather than the state value.
        api.otp("111111", multiauth);
        sdk.await(8012, 15);
        api.sms("222222", multiauth);
        sdk.await(8013, 15);
        api.email("333333", multiauth);
        sdk.await(1000, 30);
    }

    @Test
    public void policyChecksAreSentAsAskedAndPassGoesOnline() throws Exception {
        bob.step("accesspolicyV2", null).step("access", "pass");
        // Set before login so that the access report built during login already carries screenlock
        // true.
        screenLock(true);
        login();
        sdk.await(1000, 30);
        JSONObject access = lastSent("access");
        assertTrue(access.getBoolean("screenlock"));
        // clienttime is only checked for presence, because its value depends on the clock.
        assertNotNull(access.getString("clienttime"));
    }

    @Test
    public void policyFailureGives1020AndAHeldLogin1004() throws Exception {
        // The access step answers "approve": without a screen lock the SDK stops at 1020, and with
        // one the login is held as 1004.
        bob.step("accesspolicyV2", null).step("access", "approve");
        login();
        assertEquals("设备未设置锁屏", sdk.await(1020, 15).obj);
        screenLock(true);
        login();
        // The 1004 payload is a JSON string, so it is parsed before the action field is read.
        assertEquals("approve", JSONObject.parseObject((String) sdk.await(1004, 15).obj).getString("action"));
    }

    @Test
    public void anAccessMapOver8KbFromTheAppIsSentInFragments() throws Exception {
        bob.step("accesspolicyV2", null).step("access", "pass");
        login();
        assertEquals("设备未设置锁屏", sdk.await(1020, 15).obj);
        // The access map the SDK last sent is copied into a HashMap so it can be changed and sent
        // again by the app.
        Map<String, Object> map = new HashMap<>(lastSent("access"));
        map.put("screenlock", true);
        // "app " is 4 characters, so 3000 repeats make a 12000-character value, well over 8 KB
        // (8192 bytes).
        map.put("apps", "app ".repeat(3000));
        api.access(map);
        sdk.await(1000, 30);
        // The controller must have received the whole 12000-character value, so the fragments
        // arrived and were joined back together.
        assertEquals(12000, lastSent("access").getString("apps").length());
    }

    @Test
    public void deviceBindIsSentAtOnceByDefault() throws Exception {
        bob.step("devicebind", null);
        login();
        sdk.await(1000, 30);
        // With no showBind set, the SDK answers the devicebind step itself and bob's devices gain
        // this device's UUID.
        assertTrue(bob.devices.contains(CommonUtils.getUuid()));
    }

    @Test
    public void shownDeviceBindAsksTheAppAndNeedsAReason() throws Exception {
        bob.step("devicebind", null);
        // Set before login, so that the bind step is handed to the app as 8016 instead of being
        // sent at once.
        sdkState().setShowBind(true);
        login();
        sdk.await(8016, 15);
        // An empty reason is refused with 1001, and the step can then be answered again.
        api.devicebindNew("");
        assertEquals("请填写申请理由", sdk.await(1001, 15).obj);
        api.devicebindNew("new phone");
        sdk.await(1000, 30);
        assertEquals("new phone", lastSent("devicebind").getString("applyreason"));
    }

    @Test
    public void privilegedAccountIsChosenAfter8014OrAppliedForLater() throws Exception {
        bob.step("goldbank", "acct-7");
        login();
        sdk.await(8014, 15);
        // The id is taken from the first entry of the privileged-account list the SDK stored, not
        // hard-coded.
        String id = (String) sdkState().getVerifyV2().getApmainacctlist().get(0).get("apmainacctid");
        // An id that is not in the list gets 1028 and the server's comment.
        api.goldbank("acct-0");
        assertEquals("无此特权账号", sdk.await(1028, 15).obj);
        // Applying with a reason gets 1027, whose JSON payload echoes applyreason; choosing the
        // real id afterwards still finishes the login.
        api.goldBank(new Object[]{id}, true, "month end");
        assertEquals("month end", JSONObject.parseObject((String) sdk.await(1027, 15).obj).getString("applyreason"));
        api.goldbank(id);
        sdk.await(1000, 30);
    }

    @Test
    public void regainedVerifyResultGoesOnWithTheNewRefreshKey() throws Exception {
        bob.regain = true;
        login();
        sdk.await(1000, 30);
        assertEquals("verifyV2", lastSent("regainrsp").getString("interface"));
        assertEquals(bob.refreshkey, sdkState().getVerifyV2().getRefreshkey());
    }

    @Test
    public void regainWithGoldbankFetchesTheAccountsBefore8014() throws Exception {
        bob.regain = true;
        // Even after a regain, the privileged-account list must be filled by the time 8014 is
        // posted, because the next line reads it.
        bob.step("goldbank", "acct-7");
        login();
        sdk.await(8014, 15);
        api.goldbank((String) sdkState().getVerifyV2().getApmainacctlist().get(0).get("apmainacctid"));
        sdk.await(1000, 30);
    }
}
