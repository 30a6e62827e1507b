/*
 * Runs account actions after a login against the test controller and checks both the message code
 * each action posts and the controller's state afterwards. Every call(...) names the code the
 * action is expected to post, so a wrong branch fails the test even when the text matches; the
 * returned Posted carries handler and obj. Most tests fill the controller's data first, then
 * login(), then drive requests in an order where each step depends on the one before.
 */
package com.talroria.sdp;

import com.alibaba.fastjson.JSONObject;
import com.talroria.sdp.api.ControllerInterface;
import com.talroria.sdp.api.ControllerInterfaceV2;
import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.vo.DeviceInfo;
import com.talroria.sdp.vo.UserInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Account actions inside a session (ControllerInterfaceV2, ControllerInterface, UdpV2Auth) against
 * the controller stand-in: checkpwd, goldbankdelay, appeals, device and account management, face
 * match, QR tokens and active.
 */
public class AccountActionsTest extends SessionTest {

    private final ControllerInterfaceV2 v2 = ControllerInterfaceV2.getInstance();

    @Test
    public void checkpwdAndGoldbankdelay() throws Exception {
        login();
        // A wrong password posts 1024 with the refusal text as obj.
        assertEquals("用户名或密码错误", call(() -> v2.checkpwd("alice", "wrong", "", ""), 1024).obj);
        // With a captcha set on the account, the next correct password posts 2019 to the push
        // handler with that captcha instead of succeeding.
        alice.captcha = "c9";
        Sdk.Posted captcha = call(() -> UdpV2Auth.checkpwd("alice", "alice-pw", "", ""), 2019);
        assertEquals("push c9", captcha.handler + " " + captcha.obj);
        // Sending the pushed captcha completes the check: 1023 with JSON whose userid is alice's.
        assertEquals(alice.userid, json((String) call(() -> v2.checkpwd("alice", "alice-pw", "", "c9"), 1023).obj).getString("userid"));

        // With no gold accounts listed for alice, goldbankdelay posts 1001 with the refusal text.
        assertEquals("无可申请的特权账户", call(UdpV2Auth::goldbankdelay, 1001).obj);
        controller.goldAccounts.put("alice", Arrays.asList("ap1", "ap2"));
        assertEquals("tab", call(v2::goldbankdelay, 1026).handler);
        // The accounts come back through the tab handler and are kept in ExecutionMethod as JSON
        // array text in insertion order.
        assertEquals("[\"ap1\",\"ap2\"]", ExecutionMethod.getInstance().getGoldBankData());
    }

    @Test
    public void appealsAreListedAndApprovedOnce() throws Exception {
        controller.appeals.add(json("{id:'a1',username:'bob',status:0}"));
        controller.applies.add(json("{id:'g1',username:'bob',status:0}"));
        login();
        List<String> a1 = Arrays.asList("a1"), g1 = Arrays.asList("g1");
        assertEquals("a1", json((String) call(() -> v2.queryappealapplylist("alice", 1, 10), 1029).obj).getJSONArray("list").getJSONObject(0).getString("id"));
        // Approving posts how many were handled and writes the given status, 1, onto the stored
        // appeal; approving the same id again posts 1032 because its status is no longer 0.
        assertEquals("已处理1条", call(() -> v2.approveappealapply("alice", a1, 1), 1031).obj);
        assertEquals(1, controller.appeals.get(0).getIntValue("status"));
        assertEquals("申请单不存在或已处理", call(() -> v2.approveappealapply("alice", a1, 1), 1032).obj);
        // An unknown reviewer is refused with 1030.
        assertEquals("审核人不存在", call(() -> v2.queryappealapplylist("nobody", 1, 10), 1030).obj);

        assertEquals(1, json((String) call(() -> v2.gbqueryappeallist("alice", 1, 10), 1033).obj).getIntValue("total"));
        // The gb calls mirror the appeal flow on applies with codes 1033 to 1036, here writing
        // status 2.
        assertEquals("已处理1条", call(() -> v2.gbapproveappeal("alice", g1, 2), 1035).obj);
        assertEquals(2, controller.applies.get(0).getIntValue("status"));
        assertEquals("申请单不存在或已处理", call(() -> v2.gbapproveappeal("alice", g1, 2), 1036).obj);
        assertEquals("审核人不存在", call(() -> v2.gbqueryappeallist("nobody", 1, 10), 1034).obj);
    }

    @Test
    public void devicesAndAccountAreManagedOverProtocol6() throws Exception {
        for (int i = 0; i < 80; i++) { // a device list above 8188 bytes comes in fragments
            controller.addDevice("pad-" + i + "-0000-0000-0000-000000000000", alice);
        }
        UserInfo ui = login();
        String me = CommonUtils.getUuid();
        DeviceInfo pad = new DeviceInfo();
        pad.setEntityid("pad-1-0000-0000-0000-000000000000");

        String list = (String) call(() -> ControllerInterface.getDeviceList(ui), 2004).obj;
        // 80 pads plus the device registered by login make 81, and the list joined from fragments
        // holds this client's uuid.
        assertEquals(81, json(list).getJSONArray("devices").size());
        assertTrue(list.contains(me));
        // devices.get(1) is pad-1 because the pads were added in order before login; it is marked
        // online so getOffline has something to change.
        controller.devices.get(1).put("online", true);
        call(() -> ControllerInterface.getOffline(ui, pad), 2005);
        assertFalse(controller.devices.get(1).getBooleanValue("online"));
        assertTrue(json((String) call(() -> ControllerInterface.getDeviceBind(pad, ui, true), 2006).obj).getBooleanValue("bind"));
        // A wrong old password posts 2007 and leaves the password alone; the right one posts 2008
        // to the app handler, after which the controller holds new-pw.
        assertEquals("原密码错误", call(() -> ControllerInterface.getModifyPwd(ui, "wrong", "new-pw", "pwd"), 2007).obj);
        assertEquals("app", call(() -> ControllerInterface.getModifyPwd(ui, "alice-pw", "new-pw", "pwd"), 2008).handler);
        assertEquals("new-pw", alice.password);

        // A fixed code lets devicebindcheck pass; the later checks read whatever code the
        // controller holds at that moment, so they keep working if accountextension or
        // creditdevice replace it.
        controller.codes.put(alice.userid, "246810");
        call(() -> v2.devicebindcheck("246810", me, "sms", alice.userid), 2012);
        assertEquals("sms", json((String) call(() -> ControllerInterfaceV2.accountextension(alice.userid, ui.getAccesskey(), me), 2013).obj).getString("multiauth"));
        call(() -> v2.accountextensioncheck(controller.codes.get(alice.userid), me, "sms", alice.userid), 2014);
        // The first creditdevice for an untrusted device posts 2027 and needs creditdevicecheck
        // (2028) before the device counts as trusted.
        call(() -> v2.creditdevice(1, me, "my phone"), 2027);
        call(() -> v2.creditdevicecheck(controller.codes.get(alice.userid), me, "sms", alice.userid), 2028);
        call(() -> v2.creditdevice(1, me, "my phone"), 2025); // already trusted: no check step
    }

    @Test
    public void facematchQrTokensAndActive() throws Exception {
        controller.qrcodes.put("qr1", new JSONObject());
        UserInfo ui = login();
        String me = CommonUtils.getUuid();
        char[] face = new char[9000]; // above 8188 bytes: sent in fragments
        Arrays.fill(face, 'f');
        // The controller's stored code equals the face data, so the same 9000 characters match
        // with 1037 and "other" fails with 1038.
        controller.codes.put(alice.userid, new String(face));
        Sdk.Posted match = call(() -> v2.facematch(me, "face", new String(face), me, 1), 1037);
        assertEquals("tab 人脸比对成功", match.handler + " " + match.obj);
        assertEquals("tab", call(() -> v2.facematch(me, "face", "other", me, 1), 1038).handler);

        // Scanning a known QR posts 2009 with state 1; an unknown one posts 1039.
        assertEquals(1, json((String) call(() -> ControllerInterface.scanqrcode("qr1", 1), 2009).obj).getIntValue("state"));
        assertEquals("二维码已失效", call(() -> ControllerInterface.scanqrcode("old", 1), 1039).obj);
        call(() -> ControllerInterface.authority("qr1"), 2002);
        // authority's failure comes as 1001: its 2003 branch sits inside the success block
        assertEquals("二维码已失效", call(() -> ControllerInterface.authority("old"), 1001).obj);
        v2.authorityresultV2("qr1"); // no message on success; the reply to the next call comes after it
        assertEquals("二维码已失效", call(() -> v2.authorityresultV2("old"), 1001).obj);
        // After authorityresultV2 the controller has bound alice's userid to qr1.
        assertEquals(alice.userid, controller.qrcodes.get("qr1").getString("userid"));

        // active posts 8005 with a JSONObject, not text, holding this device's entityid; userid
        // "0" is refused with 1001.
        assertEquals(me, ((JSONObject) call(() -> ControllerInterface.active(ui.getUserid(), me), 8005).obj).getString("entityid"));
        assertEquals("用户不存在", call(() -> ControllerInterface.active("0", me), 1001).obj);
    }
}
