/*
 * Names the methods the client requests from the server, each as a short lower-case or camel-case
 * String. Pairs such as challenge and challengeV2, online and onlineV2, proxyapi and proxyapiV2,
 * and thirdauth and thirdauthV2 are separate names. All fields are compile-time String constants,
 * so readers get the text inlined. Some fields hold identical text, so a comparison on the
 * received string cannot tell those fields apart.
 */
package com.talroria.sdp.constants;

/**
 * 对接服务器接口
 *
 */
public class MethodConstants {

    public static final String ERROR = "error";

    /**
     * method commonUrl发起请求
     */
    public static final String METHOD = "method";

    /**
     * 获取统一密钥
     */
    public static final String OBTAIN = "obtain";

    /**
     * 完成认证
     */
    public static final String COMMENT_FINISHED = "finished";

    /**
     * 标准认证
     */
    public static final String CHALLENGE = "challenge";

    /**
     * 刷新共享密钥
     */
    public static final String SHAREDKEY = "sharedkey";

    /**
     * 刷新共享密钥
     */
    public static final String REFRESH = "refresh";

    /**
     * 拉取资源
     */
    public static final String RESOURCE = "resource";

    /**
     * 拉取网络
     */
    public static final String NETWORK = "network";

    /**
     * 上线
     */
    public static final String ONLINE = "online";

    /**
     * 配置DNS地址
     */
    public static final String ADDRESS = "address";

    /**
     * 打开转发隧道
     */
    public static final String OPEN_FLOW = "openflow";

    /**
     * 关闭转发隧道
     */
    public static final String CLOSE_FLOW = "closeflow";

    /**
     * 修改密码
     */
    public static final String MODIFY_PWD = "modifypwd";

    /**
     *  设备列表
     */
    public static final String DEVICE_LIST = "devicelist";


    /**
     * Holds the same text as Constants.ACTION_OFFLINE, so a value taken from either constant
     * compares equal to the other.
     */
    public static final String OFFLINE = "offline";


    /**
     * DEVICE_BIND and DEVICEBIND further down both hold "devicebind". Either constant produces the
     * same request name, and an equality check against one also matches the other.
     */
    public static final String DEVICE_BIND = "devicebind";

    /**
     * 验证
     */
    public static final String VERIFY = "verify";

    /**
     * 刷新密钥
     */
    public static final String REFRESHKEY = "refreshkey";

    /**
     *扫描二维码
     */
    public static final String SCANQRCODE = "scanqrcode";

    /**
     * 接口二次鉴权
     */
    public static final String AUTHORITY = "authority";

    /**
     * 激活
     */
    public static final String ACTIVE = "active";

    /**
     * 获取登录页logo
     */
    public static final String LOGIN_LOGO = "loginlogo";


    /**
     * 获取系统logo
     */
    public static final String SYS_LOGO = "syslogo";

    /**
     * 校验验证码
     */
    public static final String CAPTCHA = "captcha";

    /**
     * V2标准认证
     */
    public static final String VERIFYV2 = "verifyV2";

    /**
     * V2标准认证
     */
    public static final String CHALLENGEV2 = "challengeV2";

    /**
     * 动态口令认证
     */
    public static final String OTP = "otp";

    /**
     * 短信验证码
     */
    public static final String SMS = "sms";

    /**
     * 邮件验证码
     */
    public static final String EMAIL = "email";

    /**
     * 金格证书
     */
    public static final String GOLDBANK = "goldbank";

    /**
     * 鉴权结果
     */
    public static final String AUTHORITYRESULTV2 = "authorityresultV2";

    /**
     * 下发控制策略
     */
    public static final String ACCESSPOLICYV2 = "accesspolicyV2";

    /**
     *  上报接入心跳
     */
    public static final String ACCESS = "access";

    /**
     *  设备绑定
     */
    public static final String DEVICEBIND = "devicebind";

    /**
     * 新上线接口
     */
    public static final String ONLINEV2 = "onlineV2";

    /**
     * 退出多用户认证
     */
    public static final String DISPOSAL = "disposal";

    /**
     *  终端信息
     */
    public static final String TERMINFO = "terminfo";

    /**
     *  版本信息
     */
    public static final String VERSION = "version";

    /**
     *  判断是否支持多用户认证
     */
    public static final String MULTIAUTHCONFIG = "multiauthconfig";

    /**
     * 修改密码
     */
    public static final String RESETPWD = "resetpwd";

    /**
     * 请求金格验证码
     */
    public static final String REQUESTCODE = "requestcode";

    /**
     * 金格验证码返回
     */
    public static final String REGAINRSP = "regainrsp";


    /**
     * 金格验证通过上传文件
     */
    public static final String GOLDBANKVERIFYV2 = "verifyV2";
    /**
     * GOLDBANKVERIFYV2 just above holds the same "verifyV2" text as VERIFYV2, so the request name
     * alone cannot show which of the two uses it serves.
     */
    public static final String FEATURECONFIG = "featureconfig";

    /**
     * These three names have MethodCode fields of matching names in Constants: DEVICEBINDCHECK
     * 2012, ACCOUNTEXTENSION 2013 and ACCOUNTEXTENSIONCHECK 2014.
     */
    public static final String DEVICEBINDCHECK = "devicebindcheck";
    public static final String ACCOUNTEXTENSION = "accountextension";
    public static final String ACCOUNTEXTENSIONCHECK = "accountextensioncheck";
    public static final String THIRD_AUTH = "thirdauth";
    /**
     * Holds "thirdauthV2", the V2 form alongside THIRD_AUTH, matching the V2 pattern used for
     * challenge, verify, online and proxyapi.
     */
    public static final String THIRD_AUTH_2= "thirdauthV2";
    /**
     * PROXYAPI and BJPROXYAPI at the end of this class both hold "proxyapi", while PROXYAPIV2 is a
     * distinct name.
     */
    public static final String PROXYAPI = "proxyapi";
    public static final String PROXYAPIV2 = "proxyapiV2";
    public static final String KEEPALIVE = "keepalive";
    public static final String THIRDAUTHCHECKCODE = "thirdauthcheckcode";

    public static final String CHECK_PWD = "checkpwd";

    /**
     * Other constants share this field name with a different type:
     * Constants.MethodCode.PUSH_MESSAGE is the int 2000 and ProtocolConstants.PUSH_MESSAGE is the
     * int 0x0007. A static import of more than one of them makes the simple name ambiguous.
     */
    public static final String PUSH_MESSAGE = "pushmessage";

    public static final String SEND_LOG = "log";

    public static final String GOLD_BANK_DELAY = "goldbankdelay";

    public static final String RES_GROUP = "resgroup";
    public static final String ADD_COM_RES = "addcomres";

    public static final String SLIDE_SHOW = "slideshow";

    // 口令密码申诉申请列表
    public static final String QUERY_APPEAL_APPLY_LIST = "queryappealapplylist";
    // 审核口令密码申诉申请
    public static final String APPROVE_APPEAL_APPLY = "approveappealapply";
    // 金格证书申诉申请列表
    public static final String GB_QUERY_APPEAL_LIST = "gbqueryapplylist";
    // 审核金格证书申诉申请
    public static final String GB_APPROVE_APPEAL = "gbapproveapply";

    // 人脸比对
    public static final String FACEMATCH = "facematch";

    // 人脸认证
    public static final String FACEAUTH = "faceauth";

    /**
     * Holds the challengeV2 name with a Simcard suffix. ProtocolConstants declares a field of the
     * same name as the int 8021, so a reference must be qualified by its class.
     */
    public static final String CHALLENGEV2_SIMCARD = "challengeV2Simcard";

    public static final String RATE_LIMIT = "ratelimit";


    public static final String CREDIT_DEVICE = "creditdevice";
    public static final String CREDIT_DEVICE_CHECK = "creditdevicecheck";


    //实时更新放通状态
    public static final String GOLD_BANK_DELAY_RESULT = "goldbankdelayresult";

    //接口代理
    public static final String BJPROXY= "proxy";
    //接口代理方法key
    public static final String BJPROXYAPI= "proxyapi";

}
