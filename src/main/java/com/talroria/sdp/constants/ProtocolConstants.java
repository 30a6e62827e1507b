/*
 * Defines integer command words in three groups. The first is controller commands in hex 0x0000 to
 * 0x0008, the second is gateway commands in hex 0x0030 to 0x0039, and the third is decimal codes
 * 8001 to 8021 whose comments name connection and authentication outcomes. Every field is an int
 * compile-time constant, so its value is inlined into each class that reads it. The decimal group
 * uses values far above the hex groups, so the groups do not overlap.
 */
package com.talroria.sdp.constants;

/**
 * 控制指令
 */
public class ProtocolConstants {
    


    /**
     * 向控制器发起算法协商，获取共享密钥
     */
    public static final int LINK_LIVE_CONTROLLER = 0x0000;

    /**
     * 向控制器获取访问密钥，发送verify到authorize
     */
    public static final int ACCESS_KEY = 0x0001;

    /**
     * 口令修改
     */
    public static final int MODIFY_KEY = 0x0002;

    /**
     * 拉取可用资源列表
     */
    public static final int AVAILABLE_RES = 0x0003;

    /**
     * 获取被授权的客户端应用列表
     */
    public static final int LICENSED_APP = 0x0004;

    /**
     * 向控制器获取网络配置信息
     */
    public static final int NETWORK_CONFIG = 0x0005;

    /**
     * 获取管理控制数据
     */
    public static final int MANAGEMENT_DATA = 0x0006;

    /**
     * 错过的服务端主动推送的消息
     */
    public static final int PUSH_MESSAGE = 0x0007;

    /**
     * 重新上线
     */
    public static final int GO_BACK_ONLINE = 0x0008;

    // ============================网关端命令字===============================

    public static final int LINK_LIVE_GATEWAY = 0x0030;

    /**
     * 认证上线网关
     */
    public static final int AUTH_ONLINE = 0x0031;

    /**
     * 向授权的网关获取DNS地址配置信息
     */
    public static final int ADDRESS_CONFIG = 0x0032;

    /**
     * NAT实现_打开转发隧道
     */
    public static final int OPEN_FLOW = 0x0033;

    /**
     * TCP数据流
     */
    public static final int TCP_DATA_FLOW = 0x0034;

    /**
     * UDP_V4数据流
     */
    public static final int UDPV4_DATAFLOW = 0x0036;

    /**
     * IP数据流
     */
    public static final int IP_DATAFLOW = 0x0038;


    /**
     * NAT实现_关闭转发隧道
     */
    public static final int CLOSE_FLOW = 0x0035;

    /**
     * 主动推送权限变更情况
     */
    public static final int GW_PUSH_MESSAGE = 0x0039;

    /**
     * 控制器发送连接
     */
    public static final int CONTROLLER_CONNECT = 8001;

    /**
     * 网关发送连接
     */
    public static final int GATEWAY_CONNECT = 8002;

    /**
     * 标准认证成功
     */
    public static final int CHALLENGE_AUTH = 8003;

    /**
     * 刷新密钥成功
     */
    public static final int REFRESH_CON = 8004;

    /**
     * 需要激活
     */
    public static final int ACTIVE_CRT = 8005;

    /**
     * 需要验证码
     */
    public static final int YZM = 8006;

    /**
     * 验证码验证通过
     */
    public static final int CAPTCHA = 8007;

    /**
     * 需要验证码
     */
    public static final int NEED_CAPTCHA = 8008;

    /**
     * 验证码验证未通过
     */
    public static final int CAPTCHA_ERROR = 8009;

    /**
     * 其他错误信息
     */
    public static final int OTHER_ERROR = 8010;

    /**
     * 动态口令认证
     */
    public static final int OTP = 8011;


    /**
     * 短信验证码认证
     */
    public static final int SMS = 8012;

    /**
     * 邮件验证码认证
     */
    public static final int EMAIL = 8013;

    /**
     * 金格证书认证
     */
    public static final int GOLD_BANK = 8014;

    /**
     * 创建通道成功
     */
    public static final int CREATE_CHANNEL_SUCCESS = 8015;

    /**
     * 需要展示界面
     */
    public static final int SHOW_DEVICE_BIND = 8016;

    /**
     * 需要展示激活界面
     */
    public static final int NEED_ACTIVE = 8017;
    /**
     * 支持多用户认证
     */
    public static final int MULTIAUTHCONFIG_SUPPORT = 8018;

    /**
     * 不支持多用户认证
     */
    public static final int MULTIAUTHCONFIG_NONSUPPORT = 8019;


    /**
     * 是否需要临时放通
     */
    public static final int GOLD_BANK_DELAY = 8020;
    /**
     * Continues the decimal run as the value right after GOLD_BANK_DELAY 8020. MethodConstants has
     * a String field of the same name, so a static import of both clashes.
     */
    public static final int CHALLENGEV2_SIMCARD = 8021;

}
