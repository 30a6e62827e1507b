/*
 * Checks messages the controller pushes without being asked, after alice has logged in. Each push
 * goes through push(), which sends the reply on a protocol, waits for the expected code and checks
 * it came from the push handler. The second test sends a disposal that asks for the access policy.
 * It then uses in-order replies to slideshow to know the push was read, and checks that the checks
 * were refetched and reported, while no access step or 2008 followed.
 */
package com.talroria.sdp;

import com.talroria.sdp.api.ControllerInterfaceV2;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.standin.Wire;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Messages the controller pushes by itself (protocol 7, and disposal on protocol 1).
 */
public class PushTest extends SessionTest {

    @Test
    public void controllerPushesReachThePushHandler() throws Exception {
        login();
        // Each command maps to its own code; a string payload is compared directly, and a JSON
        // payload is parsed with json() first.
        assertEquals("账号在别处登录", push(7, "offline", "{message:'账号在别处登录'}", 2011));
        assertEquals("已被管理员下线", push(7, "disposal", "{action:'offline',errmsg:'已被管理员下线'}", 2008));
        assertEquals("checkpwd", push(7, "pushmessage", "{nextcmd:'checkpwd'}", 2017));
        assertEquals("请申请延时", push(7, "pushmessage", "{nextcmd:'goldbankdelay',message:'请申请延时'}", 2020));
        assertEquals("face", json(push(7, "faceauth", "{multiauth:'face'}", 2024)).getString("multiauth"));
        assertEquals(1, json(push(7, "goldbankdelayresult", "{status:1}", 2030)).getIntValue("status"));
        // Disposal on protocol 1 reaches the same push handler and code 2008 as on protocol 7.
        assertEquals("lock", json(push(1, "disposal", "{action:'lock'}", 2008)).getString("action"));
    }

    @Test
    public void disposalAccesspolicyRefetchesTheChecksWithoutResumingLogin() throws Exception {
        login();
        // The checks configured on alice, which the refetch must reproduce in ExecutionMethod.
        List<String> checks = alice.check;
        // Sent directly rather than through push(), because no message is expected for it: the
        // last line checks that 2008 was never posted.
        controller.push(1, Wire.reply("disposal", "100", "ok", json("{action:'accesspolicyV2'}")));
        push(7, "offline", "{message:'m'}", 2011); // so the disposal push has been read
        ControllerInterfaceV2 v2 = ControllerInterfaceV2.getInstance();
        call(v2::slideshow, 2023); // replies come in order: the accesspolicyV2 one has been read too
        // After the disposal the SDK holds exactly the account's checks.
        assertEquals(checks, ExecutionMethod.getInstance().getCheck());
        v2.terminfo();
        // Waiting for a second slideshow reply shows the terminfo request before it has reached
        // the controller.
        call(v2::slideshow, 2023);
        // The first telemetry report carries a key for every refetched check.
        assertTrue(controller.telemetry.get(0).keySet().containsAll(checks));
        // No access request means the login steps were not resumed.
        assertFalse(controller.requests.stream().anyMatch(r -> "access".equals(r.command())));
        assertFalse(sdk.posted.stream().anyMatch(p -> p.what == 2008));
    }

    private String push(int protocol, String command, String content, int what) throws Exception {
        // call runs the action and waits for the given code; the posted entry records which
        // handler posted it.
        Sdk.Posted posted = call(() -> controller.push(protocol, Wire.reply(command, "100", "ok", json(content))), what);
        assertEquals("push", posted.handler);
        return (String) posted.obj;
    }
}
