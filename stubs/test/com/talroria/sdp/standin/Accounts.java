/*
 * Stand-in servers' user table and the keys they issued (shared by the knock server, the controller
 * and the gateways, as the real ones share a back end that can't be had here).
 */
package com.talroria.sdp.standin;

import com.talroria.idas.alice.core.encode.Security;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Accounts {

    public static class User {
        public final String name;
        public final String userid;
        public String password;
        /** When set, verifyV2 answers "110" with this captcha until it is sent back. */
        public String captcha;
        public String refreshkey;
        public String accesskey;
        /** When set, V1 verify answers "challenge" with a state, and the controller's challenge wants this code. */
        public String code;

        User(String name, String password, String userid) {
            this.name = name;
            this.password = password;
            this.userid = userid;
        }
    }

    private final AtomicInteger nextUserid = new AtomicInteger(1000);
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, User> byRefreshkey = new ConcurrentHashMap<>();
    public final Map<String, User> byAccesskey = new ConcurrentHashMap<>();
    public final Map<String, User> byState = new ConcurrentHashMap<>();

    public User add(String name, String password) {
        User user = new User(name, password, String.valueOf(nextUserid.incrementAndGet()));
        users.put(name, user);
        return user;
    }

    /** The client sends Security.getEncryptString(password); compare the same way. */
    public boolean passwordMatches(User user, String encrypted) {
        return user != null && Security.getEncryptString(user.password).equals(encrypted);
    }

    public String issueRefreshkey(User user) {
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
}
