/*
 * Carries the inputs of one verifyV2 call in eight string fields. It only stores them: every field
 * is null until set, and nothing checks formats or which fields belong together.
 */
package com.talroria.sdp.vo;

/**
 * verifyV2认证请求参数
 */
public class VerifyV2Req {

    private String userName;
    private String userPwd;
    private String mode;
    private String jsonStr;
    private String captcha;
    /**
     * serverHost is plain text; no host or port format is enforced here.
     */
    private String serverHost;
    /**
     * code and captcha are separate fields, so a caller filling one leaves the other null.
     */
    private String code;
    private String function;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }
}
