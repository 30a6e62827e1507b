/*
 * Carries the fields of a verification result as plain mutable values, one getter and setter per
 * field, with no checks or derived values. String fields stay null and the two flags false until
 * set, while the account list starts as an empty ArrayList, so it is the only reference field that
 * is non-null on a fresh object. checktimeout likewise reads 0 until it is set.
 */
package com.talroria.sdp.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VerifyV2 {
    //控制器
    private String controller;
    //以下为验证返回参数
    //用户ID
    private String userid;
    //会话票据
    private String refreshkey;
    /**
     * state, like the other string results, has no fixed set of values enforced here; any text, or
     * null, is accepted.
     */
    private String state;
    //重置
    private boolean Regain;
    //密码状态
    private String pwdstate;
    //密码过期提醒
    private String pwdexptip;
    //SSL模式
    private String sslmode;
    //验证码
    private String captcha;
    private String multiauth;
    /**
     * A primitive flag separate from the state string; it reads false until setStatus is called.
     */
    private boolean status;
    //当用户有多个账户时来多选
    private List<Map<String, Object>> apmainacctlist = new ArrayList<>();
    //认证域
    private String authdomain;
    //共享密钥
    private String sharedkey;
    //返回消息说明
    private String data;
    //存活超时时间
    private int checktimeout;

    public String getController() {
        return controller;
    }

    public void setController(String controller) {
        this.controller = controller;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getRefreshkey() {
        return refreshkey;
    }

    public void setRefreshkey(String refreshkey) {
        this.refreshkey = refreshkey;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPwdstate() {
        return pwdstate;
    }

    public void setPwdstate(String pwdstate) {
        this.pwdstate = pwdstate;
    }

    public String getPwdexptip() {
        return pwdexptip;
    }

    public void setPwdexptip(String pwdexptip) {
        this.pwdexptip = pwdexptip;
    }

    public String getSslmode() {
        return sslmode;
    }

    public void setSslmode(String sslmode) {
        this.sslmode = sslmode;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    public String getMultiauth() {
        return multiauth;
    }

    public void setMultiauth(String multiauth) {
        this.multiauth = multiauth;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getSharedkey() {
        return sharedkey;
    }

    public void setSharedkey(String sharedkey) {
        this.sharedkey = sharedkey;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getChecktimeout() {
        return checktimeout;
    }

    public void setChecktimeout(int checktimeout) {
        this.checktimeout = checktimeout;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing maps through it changes
     * this object.
     */
    public List<Map<String, Object>> getApmainacctlist() {
        return apmainacctlist;
    }

    /**
     * Replaces the list wholesale; passing null makes the getter return null instead of the
     * initial empty list.
     */
    public void setApmainacctlist(List<Map<String, Object>> apmainacctlist) {
        this.apmainacctlist = apmainacctlist;
    }

    /**
     * Reads false until setRegain is called, since the field is a primitive boolean.
     */
    public boolean isRegain() {
        return Regain;
    }

    public void setRegain(boolean regain) {
        Regain = regain;
    }

    public String getAuthdomain() {
        return authdomain;
    }

    /**
     * Any value, null included, overwrites authdomain with no check against the other fields.
     */
    public void setAuthdomain(String authdomain) {
        this.authdomain = authdomain;
    }
}
