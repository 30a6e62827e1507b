/*
 * Adds the challenge state and code to the shared device fields; being a DeviceRequest that is not
 * an ObtainRequest is what marks an instance as a challenge request.
 */
package com.talroria.sdp.request;

/**
 * challenge请求参数：online请求参数加挑战状态和验证码
 */
public class ChallengeRequest extends DeviceRequest {

    private String state;
    private String code;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
