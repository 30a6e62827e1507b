/*
 * Checks the building blocks the other tests rely on, under Robolectric: raw resources and assets
 * load through the application context, a gateway request is a 4-byte head plus a JSON body, a
 * knock packet decrypts to uuid, type and body, and the uuid and user info persist between calls.
 * setUp hands CommonUtils the application context before each test.
 */
package com.talroria.sdp;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.talroria.sdp.api.GateWayInterface;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.KeytoknockingUtils;
import com.talroria.sdp.util.SecurityUtil;
import com.talroria.sdp.util.UdpClientUtils;
import com.talroria.sdp.vo.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * What every job rests on: the packed resources, the TCP frame, the UDP knock packet and the stored values.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // setContext is called on an instance, so a new CommonUtils is created only for this call.
        new CommonUtils().setContext(context);
    }

    @Test
    public void rawResourcesAndAssetLoadThroughTheAppContext() throws Exception {
        try (InputStream in = context.getResources().openRawResource(R.raw.ca)) {
            // The packed raw resource must equal the source file byte for byte.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/ca")), in.readAllBytes());
        }
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("version_code.properties")) {
            properties.load(in);
        }
        assertEquals("3.8.7.131", properties.getProperty("VERSION_CODE"));
        // the client key store opens with the CA it was issued by
        assertNotNull(CommonUtils.getSSLContext(context.getResources().openRawResource(R.raw.ca),
                context.getResources().openRawResource(R.raw.server)));
    }

    @Test
    public void gatewayRequestIsHeadPlusJsonBody() {
        Map<String, Object> map = new HashMap<>();
        map.put("mode", "tunnat");
        byte[] frame = GateWayInterface.getRequestMap(map, "address", 50);
        String body = new String(frame, 4, frame.length - 4, StandardCharsets.UTF_8);
        // The head is 0, protocol 50, 0, body length; this body is short enough for its length to
        // fit the fourth byte, so the third is 0 and the cast compares correctly.
        assertArrayEquals(new byte[]{0, 50, 0, (byte) body.length()}, Arrays.copyOf(frame, 4));
        JSONObject json = JSONObject.parseObject(body);
        assertEquals("address", json.getString("command"));
        assertEquals("tunnat", json.getJSONObject("content").getString("mode"));
    }

    @Test
    public void knockPacketDecryptsToUuidTypeAndBody() {
        byte[] body = "{\"command\":\"verifyV2\"}".getBytes(StandardCharsets.UTF_8);
        byte[] first = UdpClientUtils.getData("UDP", body);
        // getDecryptByte returns text, so it is turned back into UTF-8 bytes to slice by offset:
        // uuid at 0 to 36, type at 36 to 39, body from 68.
        byte[] plain = SecurityUtil.getDecryptByte(first).getBytes(StandardCharsets.UTF_8);
        assertEquals(CommonUtils.getUuid(), new String(plain, 0, 36, StandardCharsets.US_ASCII));
        assertEquals("UDP", new String(plain, 36, 3, StandardCharsets.US_ASCII));
        assertArrayEquals(body, Arrays.copyOfRange(plain, KeytoknockingUtils.HEAD_LENGTH, plain.length));
        // a fresh packet each call, so a captured one can't be replayed
        assertNotEquals(Arrays.toString(first), Arrays.toString(UdpClientUtils.getData("UDP", body)));
    }

    @Test
    public void storedValuesPersist() {
        String uuid = CommonUtils.getUuid();
        // The uuid is 36 characters, the width the knock head reserves, and the same value comes
        // back on every call.
        assertEquals(36, uuid.length());
        assertEquals(uuid, CommonUtils.getUuid());
        // nothing stored yet: an empty user, never null
        assertNull(CommonUtils.getUserInfo().getUserid());
        UserInfo userInfo = new UserInfo();
        userInfo.setUserid("u1");
        userInfo.setAccesskey("ak1");
        // setUserInfo takes the JSON text of a UserInfo, and getUserInfo reads it back.
        CommonUtils.setUserInfo(JSONObject.toJSONString(userInfo));
        assertEquals("ak1", CommonUtils.getUserInfo().getAccesskey());
    }
}
