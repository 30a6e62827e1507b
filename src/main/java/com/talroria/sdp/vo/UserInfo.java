/*
 * Carries one user's account data as plain fields, each read and written through its own getter
 * and setter with no checks, parsing or derived values. Times and expiry values other than
 * accessexpire are kept as strings, so their format is whatever the setter received. The two
 * boolean flags start false and change only through their setters, never by comparing the stored
 * expiry strings with anything.
 */
package com.talroria.sdp.vo;

/**
 * 用户信息属性封装
 */
public class UserInfo {
    // 用户唯一标识
    private String userid;
    private String refreshkey;
    private String accesskey;
    private int accessexpire;
    private String phonenumber;
    private String iconurl;
    private String lastlogintime;
    private String lastloginos;
    private String org;
    private String dept;
    private String email;
    /**
     * pwdexpire, expiretime and, further down, goldbankexpiretime are stored verbatim; nothing in
     * this class compares them with the current time or with each other.
     */
    private String pwdexpire;
    private String expiretime;
    private String username;
    private String userpwd;
    //用户密码过期提醒
    private boolean expiringsoon = false;
    // 应用黄金通道过期开关
    private boolean goldbankdelayswitch = false;
    // 应用黄金通道过期时间
    private String goldbankexpiretime;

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

    public String getAccesskey() {
        return accesskey;
    }

    public void setAccesskey(String accesskey) {
        this.accesskey = accesskey;
    }

    /**
     * The only int field, so it reads 0 until setAccessexpire is called, rather than null like the
     * string fields.
     */
    public int getAccessexpire() {
        return accessexpire;
    }

    public void setAccessexpire(int accessexpire) {
        this.accessexpire = accessexpire;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getIconurl() {
        return iconurl;
    }

    public void setIconurl(String iconurl) {
        this.iconurl = iconurl;
    }

    public String getLastlogintime() {
        return lastlogintime;
    }

    public void setLastlogintime(String lastlogintime) {
        this.lastlogintime = lastlogintime;
    }

    public String getLastloginos() {
        return lastloginos;
    }

    public void setLastloginos(String lastloginos) {
        this.lastloginos = lastloginos;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPwdexpire() {
        return pwdexpire;
    }

    public void setPwdexpire(String pwdexpire) {
        this.pwdexpire = pwdexpire;
    }

    public String getExpiretime() {
        return expiretime;
    }

    public void setExpiretime(String expiretime) {
        this.expiretime = expiretime;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserpwd() {
        return userpwd;
    }

    public void setUserpwd(String userpwd) {
        this.userpwd = userpwd;
    }

    /**
     * Reports only what setExpiringsoon last stored; it is not worked out from pwdexpire or
     * expiretime.
     */
    public boolean isExpiringsoon() {
        return expiringsoon;
    }

    public void setExpiringsoon(boolean expiringsoon) {
        this.expiringsoon = expiringsoon;
    }

    /**
     * Likewise changed only by its setter; it stays false even when goldbankexpiretime holds a
     * value.
     */
    public boolean isGoldbankdelayswitch() {
        return goldbankdelayswitch;
    }

    public void setGoldbankdelayswitch(boolean goldbankdelayswitch) {
        this.goldbankdelayswitch = goldbankdelayswitch;
    }

    public String getGoldbankexpiretime() {
        return goldbankexpiretime;
    }

    /**
     * Any string, including null, replaces the previous value; goldbankdelayswitch is not updated
     * along with it.
     */
    public void setGoldbankexpiretime(String goldbankexpiretime) {
        this.goldbankexpiretime = goldbankexpiretime;
    }
}
