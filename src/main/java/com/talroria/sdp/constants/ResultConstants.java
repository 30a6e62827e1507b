/*
 * Holds reply codes as numeric strings. Seven fields hold "110" and two hold "111", so an equals
 * check against any one of them matches its twins, and the code alone cannot tell which meaning
 * applies.
 */
package com.talroria.sdp.constants;

public class ResultConstants {

    /**
     * "100" is the only value held by a single field.
     */
    public static final String SUCCESS = "100";
    // 需要验证码
    public static final String NEED_CAPTCHA = "110";
    // 验证码错误
    public static final String CAPTCHA_ERROR = "111";

    /**
     * 具备证书
     */
    public static final String BJDXGZZS_SUCCESS = "110";

    /**
     * 判断是否支持多用户认证_支持
     */
    public static final String MULTIAUTHCONFIG_SUPPORT = "110";

    /**
     * 判断是否支持多用户认证_不支持
     */
    public static final String MULTIAUTHCONFIG_NONSUPPORT = "111";

    /**
     * 多用户认证成功
     */
    public static final String AUTH_MULTI_SUCCESS = "110";

    /**
     * 验证码验证成功、魔盾电子证书认证成功
     */
    public static final String REQUEST_CODE_SUCCESS = "110";

    /**
     * 验证码验证成功、证书激活成功
     */
    public static final String BJDX_CODE_SUCCESS = "110";

    /**
     * 获取认证配置成功
     */
    public static final String FEATURE_CONFIG_SUCCESS = "110";
}
