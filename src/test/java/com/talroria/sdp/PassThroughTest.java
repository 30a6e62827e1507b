package com.talroria.sdp;

import com.alibaba.fastjson.JSONObject;
import com.talroria.sdp.api.UdpV2Auth;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * HTTP pass-through by the server: proxyApi (knock, then the controller) and proxyApiV2 (UDP only).
 * The stand-in back end echoes what it was asked to send.
 */
public class PassThroughTest extends SessionTest {

    private static final String API = "http://127.0.0.1:8080/api/";

    @Before
    public void allowTarget() {
        standIns.accounts.proxyTargets.add(API);
    }

    private void assertEcho(String method, String url, String body, Object data) {
        // The 2015 payload is the echo object whose method, url and body fields are compared one
        // by one.
        JSONObject echo = (JSONObject) data;
        assertEquals(method, echo.getString("method"));
        assertEquals(url, echo.getString("url"));
        assertEquals(body, echo.getString("body"));
    }

    @Test
    public void proxyApiGives2015WithTheAnswerAndARefusedTarget1001() throws Exception {
        // The body is given as a form string and must come back unchanged.
        UdpV2Auth.proxyApi("127.0.0.1", standIns.knock.port(), API + "orders", "POST", "", 1, "a=1&b=2");
        assertEcho("POST", API + "orders", "a=1&b=2", sdk.await(2015, 15).obj);
        // A target outside the allowed prefix gets 1001 with the server's comment, and no echo.
        UdpV2Auth.proxyApi("127.0.0.1", standIns.knock.port(), "http://127.0.0.1:9/admin", "GET", "", 0, null);
        assertEquals("请求地址不允许", sdk.await(1001, 15).obj);
    }

    @Test
    public void proxyApiV2Gives2015OverUdpAndARefusedTarget1001() throws Exception {
        // The JSON body is compared as a string, so it must survive the UDP path byte for byte.
        UdpV2Auth.proxyApiV2("127.0.0.1", standIns.knock.port(), API + "items", "PUT", "", 0, "{\"n\":3}");
        assertEcho("PUT", API + "items", "{\"n\":3}", sdk.await(2015, 15).obj);
        UdpV2Auth.proxyApiV2("127.0.0.1", standIns.knock.port(), "http://127.0.0.1:9/admin", "GET", "", 0, null);
        assertEquals("请求地址不允许", sdk.await(1001, 15).obj);
    }
}
