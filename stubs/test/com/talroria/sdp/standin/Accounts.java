/*
 * Stand-in servers' user table and the keys they issued (shared by the knock server, the controller
 * and the gateways, as the real ones share a back end that can't be had here).
 */
package com.talroria.sdp.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talroria.idas.alice.core.encode.Security;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Accounts {

    /**
     * Mutable and shared: apart from name and userid, the servers change these fields as a login
     * goes on, so a test can reshape a user between requests.
     */
    public static class User {
        public final String name;
        public final String userid;
        public String password;
        /** When set, verifyV2 answers "110" with this captcha until it is sent back. */
        public String captcha;
        public String refreshkey;
        public String accesskey;
        /** The second factors the user has (multiauthconfig), e.g. "sms". */
        public final List<String> factors = new CopyOnWriteArrayList<>();
        /** The last code requestcode sent the user (as by SMS), until otp takes it. */
        public String code;
        /** The steps this user goes through after the password, in order; the login's progress in them. */
        public final List<Step> steps = new ArrayList<>();
        /**
         * Index into steps of the step being waited for. The controller raises it by one per
         * accepted step; once it reaches steps.size() the login is complete.
         */
        public int done;
        /** What the policy (accesspolicyV2) asks the device to report. */
        public List<String> check = new ArrayList<>(Arrays.asList("screenlock", "clienttime"));
        /** When set, the verify result is handed out again over the controller (regainrsp) before the steps. */
        public boolean regain;
        /** Per login: the challenge state and the multiauth session the code steps must send back. */
        public String state;
        public String multiauth;
        /** Devices bound to this user (devicebind). */
        public final Set<String> devices = ConcurrentHashMap.newKeySet();
        /** When set, V1 verify answers "challenge" with a state, and the controller's challenge wants this code. */
        public String challengeCode;

        User(String name, String password, String userid) {
            this.name = name;
            this.password = password;
            this.userid = userid;
        }

        /**
         * Appends and returns this, so steps chain: add("a", "p").step("otp",
         * "123456").step("access", "pass") gives two steps, done at 0.
         */
        public User step(String nextcmd, String code) {
            steps.add(new Step(nextcmd, code));
            return this;
        }

        /** The step the login waits for, or null when all are done. */
        public Step pending() {
            // With two steps, done 0 gives steps[0], done 1 gives steps[1] and done 2 gives null.
            return done < steps.size() ? steps.get(done) : null;
        }

        /** The privileged accounts (apmainacctlist) the user's goldbank steps offer. */
        public JSONArray privilegedAccounts() {
            // Walks all steps, including ones already done, and adds one {apmainacctid: code} per
            // goldbank step, in step order.
            JSONArray list = new JSONArray();
            for (Step step : steps) {
                if (step.nextcmd.equals("goldbank")) {
                    list.add(new JSONObject(Map.of("apmainacctid", step.code)));
                }
            }
            return list;
        }

        /** The nextcmd that leads to the pending step: "" (online) when none is left. */
        public String nextcmd() {
            return pending() == null ? "" : pending().nextcmd;
        }
    }

    /**
     * One login step: the nextcmd the server sends and the code it accepts (null: none asked). For
     * access the code is the policy's action, for goldbank the privileged account the user may take.
     */
    public static final class Step {
        public final String nextcmd;
        public final String code;

        Step(String nextcmd, String code) {
            this.nextcmd = nextcmd;
            this.code = code;
        }
    }

    /**
     * incrementAndGet runs before the first read, so the first user gets userid "1001".
     */
    private final AtomicInteger nextUserid = new AtomicInteger(1000);
    /**
     * Keyed by name. Adding a name again replaces the entry here, but tokens issued to the old
     * object still map to it in the other maps.
     */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /**
     * A new refresh key overwrites user.refreshkey, but the old key stays mapped to the same user,
     * so both keep resolving. byAccesskey behaves the same way.
     */
    public final Map<String, User> byRefreshkey = new ConcurrentHashMap<>();
    public final Map<String, User> byAccesskey = new ConcurrentHashMap<>();
    /** Password reset tokens issued by otp, each good for one resetpwd. */
    public final Map<String, User> byResetToken = new ConcurrentHashMap<>();
    /** The user each device last logged in as (requests without a refresh key are known by the device). */
    public final Map<String, User> byDevice = new ConcurrentHashMap<>();
    /** Devices the knock server let through for one pass-through request (proxyapi). */
    public final Set<String> proxyDevices = ConcurrentHashMap.newKeySet();
    /** URL prefixes the back end may call for a pass-through. */
    public final List<String> proxyTargets = new ArrayList<>();
    /**
     * Challenge states issued to users. The controller's challenge removes a state when it reads
     * it, so each state is good for one try.
     */
    public final Map<String, User> byState = new ConcurrentHashMap<>();

    public User add(String name, String password) {
        User user = new User(name, password, String.valueOf(nextUserid.incrementAndGet()));
        users.put(name, user);
        return user;
    }

    /** The client sends Security.getEncryptString(password); compare the same way. */
    public boolean passwordMatches(User user, String encrypted) {
        // A null user (an unknown name) gives false. The key and iv are fixed, so the same
        // password always encrypts to the same string, and string equality stands for password
        // equality.
        return user != null && Security.getEncryptString(user.password).equals(encrypted);
    }

    public String issueRefreshkey(User user) {
        // The prefix keeps token kinds apart in the maps and logs, and the random UUID makes each
        // issue distinct.
        user.refreshkey = "rk-" + UUID.randomUUID();
        byRefreshkey.put(user.refreshkey, user);
        return user.refreshkey;
    }

    public String issueState(User user) {
        String state = "st-" + UUID.randomUUID();
        byState.put(state, user);
        return state;
    }

    public String issueAccesskey(User user) {
        user.accesskey = "ak-" + UUID.randomUUID();
        byAccesskey.put(user.accesskey, user);
        return user.accesskey;
    }

    public String issueResetToken(User user) {
        String token = "rt-" + UUID.randomUUID();
        byResetToken.put(token, user);
        return token;
    }

    public boolean targetAllowed(String url) {
        // The match is a plain string prefix against any listed target. A null url, or an empty
        // target list, gives false.
        return url != null && proxyTargets.stream().anyMatch(url::startsWith);
    }

    /**
     * The back end's answer to a pass-through (or third-party) request, as content {data, header,
     * httpstatuscode}: the data echoes the method, URL and body it was asked to send.
     */
    public static JSONObject passThrough(JSONObject request, int status) {
        JSONObject data = new JSONObject();
        data.put("method", request.getString("method"));
        data.put("url", request.getString("requrl"));
        data.put("body", body(request));
        JSONObject header = new JSONObject();
        header.put("Content-Type", "application/json");
        JSONObject answer = new JSONObject();
        answer.put("data", data);
        answer.put("header", header);
        // The status code is sent as a string, for example "200" or "403".
        answer.put("httpstatuscode", String.valueOf(status));
        return answer;
    }

    /** The request body as sent: JSON under data, other text Base64 under dataString. */
    public static String body(JSONObject request) {
        // getBooleanValue treats a missing isString as false, so a request without it is read from
        // data.
        if (request.getBooleanValue("isString")) {
            return new String(Base64.getDecoder().decode(request.getString("dataString")), StandardCharsets.UTF_8);
        }
        // When data holds a JSON object, getString returns it as JSON text, which is what code()
        // parses.
        return request.getString("data");
    }

    /** The code a third-party login carries in its JSON body, or null. */
    public static String code(JSONObject request) {
        // A body that is absent or is not a JSON object ends in a RuntimeException inside this
        // expression, which the catch turns into null.
        try {
            return JSONObject.parseObject(body(request)).getString("code");
        } catch (RuntimeException e) {
            return null;
        }
    }
}
