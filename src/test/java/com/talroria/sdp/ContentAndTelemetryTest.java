/*
 * Checks that replies larger than one frame are joined before they reach the app, that a
 * common-resource change shows in the next group listing, and that reports without replies reach
 * the controller in order. Calls made without call(...) post nothing, so their replies have to be
 * consumed before the next awaited one.
 */
package com.talroria.sdp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talroria.sdp.api.ControllerInterface;
import com.talroria.sdp.api.ControllerInterfaceV2;
import com.talroria.sdp.standin.Wire;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.vo.UserInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Resources (protocol 3, fragmented replies), the slideshow (protocol 6) and the telemetry reports
 * (protocol 8) against the controller stand-in.
 */
public class ContentAndTelemetryTest extends SessionTest {

    private final ControllerInterfaceV2 v2 = ControllerInterfaceV2.getInstance();

    @Test
    public void resourcesComeJoinedFromFragmentsAndCommonOnesAreKept() throws Exception {
        for (int i = 0; i < 60; i++) { // about 12 KB: the reply comes in two fragments
            // Each name is "service " repeated 20 times, 160 characters, and groups cycle g0 to g2
            // by i % 3.
            controller.services.add(json("{resid:'r" + i + "',group:'g" + i % 3 + "',name:'" + "service ".repeat(20) + "'}"));
        }
        UserInfo ui = login();
        // Pushed before getResource, so the client must skip this protocol 3 message and still
        // post 2001 for the real reply.
        controller.push(3, Wire.reply("notice", "100", "ok", json("{}"))); // a resource message the client doesn't act on
        JSONArray services = JSONArray.parseArray((String) call(() -> ControllerInterface.getResource(ui), 2001).obj);
        assertEquals(60, services.size());
        // The last element, r59, shows the second fragment was joined after the first.
        assertEquals("r59", services.getJSONObject(59).getString("resid"));

        v2.addcomres(ui.getUserid(), new Object[]{"r7"}); // no message; its reply comes before the next one
        JSONObject common = JSONArray.parseArray((String) call(v2::resgroup, 2021).obj).getJSONObject(0);
        // The first group is named common and holds exactly the one resid added.
        assertEquals("common [\"r7\"]", common.getString("name") + " " + common.getJSONArray("resids"));
    }

    @Test
    public void slideshowAndTelemetryReports() throws Exception {
        login();
        v2.sendLog("12", "34");
        v2.terminfo();
        call(v2::slideshow, 2023); // refused while there are no slides; answered after the reports
        // The reports arrive in send order: index 0 is the log, index 1 the terminfo.
        JSONObject log = controller.telemetry.get(0), terminfo = controller.telemetry.get(1);
        assertEquals("log 12 34", log.getString("command") + " " + log.getString("uprate") + " " + log.getString("downrate"));
        assertEquals("terminfo " + alice.userid + " " + CommonUtils.getUuid(),
                terminfo.getString("command") + " " + terminfo.getString("userid") + " " + terminfo.getString("entityid"));

        controller.slides.add("https://127.0.0.1/banner1.png");
        // With one slide, 2022 carries the list as JSON array text.
        assertEquals("[\"https://127.0.0.1/banner1.png\"]", call(v2::slideshow, 2022).obj);
    }
}
