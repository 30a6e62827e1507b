/*
 * Checks the third-party login flows. carol is given two steps for verifyV3 and dave one step for
 * verifyV4. Each test first sends a wrong value and expects 1001, then sends the right one and
 * expects 1000.
 */
package com.talroria.sdp;

import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.method.ExecutionMethod;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Logins checked by a third party: verifyV3 (the controller asks the third party, then a check
 * code after 1022) and verifyV4 (the knock server asks it over UDP), with a one-time knock token
 * as the password.
 */
public class ThirdPartyLoginTest extends SessionTest {

    private static final String URL = "http://127.0.0.1:8080/sso/login";

    @Before
    public void addUsers() {
        // step chains on the returned user; t-1, c-1 and t-4 are the values the tests send as
        // code.
        standIns.accounts.add("carol", "not-used").step("thirdauth", "t-1").step("thirdauthcheckcode", "c-1");
        standIns.accounts.add("dave", "not-used").step("thirdauthV2", "t-4");
    }

    @Test
    public void verifyV3AsksForTheCheckCodeAndARightOneLogsIn() throws Exception {
        // The body's code t-1 matches carol's thirdauth step, so the login goes on to 1022 rather
        // than failing.
        UdpV2Auth.verifyV3("127.0.0.1", standIns.knock.port(), "carol", URL, "POST", "{\"X-App\":\"demo\"}", 0, "{\"code\":\"t-1\"}", "");
        sdk.await(1022, 15);
        assertEquals("200", ExecutionMethod.getInstance().getProxyStatusCode());
        // c-9 does not match c-1, so the call returns an empty string and the failure arrives as
        // 1001.
        assertEquals("", UdpV2Auth.thirdAuthCheckCode(URL, "POST", "", 0, "{\"code\":\"c-9\"}"));
        assertEquals("第三方认证失败", sdk.await(1001, 15).obj);
        UdpV2Auth.thirdAuthCheckCode(URL, "POST", "", 0, "{\"code\":\"c-1\"}");
        sdk.await(1000, 30);
    }

    @Test
    public void verifyV4IsCheckedOverUdpBeforeTheController() throws Exception {
        // t-0 differs from dave's t-4, so this first attempt must post 1001 before the retry with
        // t-4 logs in.
        UdpV2Auth.verifyV4("127.0.0.1", standIns.knock.port(), "dave", URL, "POST", "", 0, "{\"code\":\"t-0\"}", "");
        assertEquals("第三方认证失败", sdk.await(1001, 15).obj);
        UdpV2Auth.verifyV4("127.0.0.1", standIns.knock.port(), "dave", URL, "POST", "", 0, "{\"code\":\"t-4\"}", "");
        sdk.await(1000, 30);
    }
}
