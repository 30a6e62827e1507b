/*
 * Receives the captcha result string, or a fault message with its exception.
 */
package com.talroria.sdp.listener;

/**
 * UDP获取验证码回调
 */
public interface UdpCaptchaListener {

    void captcha(String result);

    void onFault(String msg, Exception e);
}
