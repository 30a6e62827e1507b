/*
 * Base for tests that run after a login. Each test gets a reset Sdk and a StandIns holding user
 * alice. tearDown closes the SDK session before the StandIns it talks to. Subclasses call login
 * first, then use call to send one request and wait for its message code.
 */
package com.talroria.sdp;

import com.alibaba.fastjson.JSONObject;
import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.standin.Accounts;
import com.talroria.sdp.standin.ControllerStandIn;
import com.talroria.sdp.standin.StandIns;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.vo.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests of requests made after login: the stand-ins, user alice, and her login.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SessionTest {

    protected StandIns standIns;
    protected ControllerStandIn controller;
    protected Accounts.User alice;
    protected Sdk sdk;

    @Before
    public void setUp() throws Exception {
        sdk = Sdk.start();
        standIns = new StandIns(0);
        controller = standIns.controller;
        alice = standIns.accounts.add("alice", "alice-pw");
    }

    @After
    public void tearDown() {
        UdpV2Auth.closeSdp();
        standIns.close();
    }

    /** Logs alice in (1000) and returns her user info as the SDK stored it. */
    protected UserInfo login() throws Exception {
        // The port comes from the knock server, so a test need not fix one; the five trailing
        // arguments are sent as empty strings.
        UdpV2Auth.verifyV2("127.0.0.1", standIns.knock.port(), "alice", "alice-pw", "", "", "", "", "");
        sdk.await(1000, 30);
        // The user info is read after 1000 arrives, so it reflects the completed login.
        return CommonUtils.getUserInfo();
    }

    /** Makes a call and waits for the message it brings (earlier messages are forgotten first). */
    protected Sdk.Posted call(Runnable call, int what) throws InterruptedException {
        // posted is cleared first so that await cannot match a message with the same code from an
        // earlier call.
        sdk.posted.clear();
        call.run();
        return sdk.await(what, 10);
    }

    protected static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }
}
