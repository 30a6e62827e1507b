/*
 * Gathers shared constants for the client: a text tag, yes/no flags kept as strings, numeric
 * result codes in RltCode (1000 to 1045 plus 9999), numeric method codes in MethodCode (2000 to
 * 2030), action names, string keys, two port numbers, a login mode name and on/off strings. Every
 * member is a static final primitive or String set from a constant expression, so the compiler
 * copies the value into each class that reads it, and those classes must be rebuilt after a value
 * changes. Nothing here holds state or runs logic.
 */
package com.talroria.sdp.constants;

public class Constants  {
    public static final String TAG = "AIS-SDP";

    // 操作成功
    public static final String OPERATION_SUCCESS = "操作成功";

    /**
     * 默认
     */
    public static final String DEFAULT_YES = "1";
    /**
     * The yes/no flags are the strings "1" and "0" rather than booleans, so code must compare them
     * with equals when the other string is built at run time; == only works reliably between
     * compile-time constants.
     */
    public static final String DEFAULT_NO = "0";

    /**
     * 状态
     */
    public interface RltCode {
        /**
         * Fields of an interface are implicitly public static final, so these codes need no
         * modifiers. The values run without a gap from 1000 to 1045, so the next free value in
         * that sequence is 1046.
         */
        int SUCCESS = 1000;  // 单发消息回调正常
        int AUTH_ERR_CODE = 1001;  // 认证返回错误结果
        int ERROR_CODE = 1002;  // 第一步触发的异常,即初始化失败
        int DISCONNECT = 1003;  // 中途主动断开或第三步触发的异常
        int ACCESS_ERROR = 1004;  // 消息推送消息失败
        int BJDXGZZS_ERROR = 1005;  // 不具备证书
        int BJDXGZZS_SUCCESS = 1006; // 具备证书
        int FORGETPWD_AUTH_SUCCESS = 1007;  //修改密码_校验
        int FORGETPWD_AUTH_ERROR = 1008;  //修改密码_校验失败
        int FORGETPWD_EDIT_SUCCESS = 1009;  //修改密码_编辑成功
        int FORGETPWD_EDIT_ERROR = 1010;  //修改密码_编辑失败
        int REQUEST_CODE_SUCCESS = 1011;  // 请求验证码成功
        int REQUEST_CODE_ERROR = 1012;  // 请求验证码失败
        int BJDX_CODE_SUCCESS = 1013;  // 请求验证码成功
        int BJDX_CODE_ERROR = 1014;  // 请求验证码失败
        int CONNECT_SERVER_ERROR = 1015;  // 连接服务器异常
        int DISCONNECT_SERVER_ERROR = 1016;  // 断开服务器异常
        int CREATE_VPN_SUCCESS = 1017;  // 创建转发隧道成功
        int REFRESH_AUTH_ERROR = 1018;  // 刷新共享密钥异常
        int AUTH_TIME_OUT_CODE = 1019;  // 认证超时异常
        int ACCESS_RESULT_ERROR = 1020;  // 返回授权错误
        int FEATURECONFIG_SUCCESS = 1021;  // 返回认证配置
        int NEED_SECOND_AUTH = 1022;  // 需要二次短信认证
        int SESSION_AUTH_SUCCESS = 1023;  // session 验证成功
        int SESSION_AUTH_ERR = 1024; // session 验证失败
        int CONTROLLER_DISCONNECT = 1025; // 控制器主动断开连接
        int GOLD_BANK_DELAY_RLT = 1026; // 临时放通返回
        int GOLD_BANK_DELAY_SUCCESS = 1027; // 临时放通时长设置成功
        int GOLD_BANK_DELAY_ERROR  = 1028; // 临时放通时长设置失败
        int QUERY_APPEAL_APPLY_LIST_SUCCESS = 1029; // 查询申诉申请列表成功
        int QUERY_APPEAL_APPLY_LIST_ERROR  = 1030; // 查询申诉申请列表失败
        int APPROVE_APPEAL_APPLY_SUCCESS = 1031; // 审核申诉申请列表成功
        int APPROVE_APPEAL_APPLY_ERROR  = 1032; // 审核申诉申请列表失败
        int GB_QUERY_APPEAL_LIST_SUCCESS = 1033; // 查询申诉申请列表成功
        int GB_QUERY_APPEAL_LIST_ERROR  = 1034; // 查询申诉申请列表失败
        int GB_APPROVE_APPEAL_SUCCESS = 1035; // 审核申诉申请列表成功
        int GB_APPROVE_APPEAL_ERROR  = 1036; // 审核申诉申请列表失败
        int FACE_MATCH_SUCCESS  = 1037; // 人脸比对成功
        int FACE_MATCH_ERROR  = 1038; // 人脸比对失败
        int SCANQRCODE_ERROR = 1039; // 扫码调用异常
        int AUTH_READ_TIME_OUT_EXCEPTION =  1040;
        int CAPTCHA_TIME_OUT_CODE =  1041;
        int LOGIN_AUTH_TIME_OUT_CODE =  1042; // 首次登录时，超过了最大重试次数

        int CON_NETWORK_SUCCESS = 1043;         // 网络断开状态后重连网络中途消失状态上报
        int REFRESH_CENTER_STATUS = 1044;       // 网络刷新中心断开重连中状态上报
        int AUTH_SUCCESS_VPN_ISUSE = 1045;      // 认证成功和vpn在使用的状态上报

        /**
         * Set apart at 9999, well above the 1000 to 1045 run, so codes added to that sequence will
         * not reach it.
         */
        int VPN_CONNECT_RESET =  9999;  // 转发隧道重连
    }
    
    // SDP应用id
    public static final String SDP_APP_ID = "appid";

    // 发送消息action
    public static final String ACTION_EXCEPTION = "exception";
    /**
     * Several action strings hold the same text as method names in MethodConstants, for example
     * "resource", "network", "online", "address", "openflow", "modifypwd", "devicelist",
     * "offline", "devicebind" and "verify". A string comparison therefore matches both constants.
     */
    public static final String ACTION_AUTH_SUCCESS = "authSuccess";
    public static final String ACTION_AUTH_ERROR = "authError";
    public static final String ACTION_CONNECTION = "connect";
    public static final String ACTION_DISCONNECTION = "disconnect";
    public static final String ACTION_RESOURCE = "resource";
    public static final String ACTION_NETWORK = "network";
    public static final String ACTION_CONTROLLER_ONLINE = "controlleronline";
    public static final String ACTION_ONLINE = "online";
    public static final String ACTION_ADDRESS = "address";
    public static final String ACTION_OPENFLOW = "openflow";
    public static final String ACTION_STOP_VPN = "stopvpn";
    public static final String ACTION_MODIFY_PWD = "modifypwd";
    public static final String ACTION_DEVICE_LIST = "devicelist";
    public static final String ACTION_OFFLINE = "offline";
    public static final String ACTION_DEVICE_BIND = "devicebind";

    public static final String ACTION_FORCE_OFFLINE = "forceoffline";
    public static final String ACTION_VERIFY = "verify";
    public static final String ACTION_READY = "ready";

    // 服务器信息
    public static final String SERVERINFO_KEY = "serverInfo";

    // 服务器返回结果str
    public static final String Rsp_BODY_STR = "rspBodyStr";

    // 错误信息
    public static final String ERROR_STR = "errorStr";

    // 资源列表
    public static final String RESOURCE_LIST_STR = "resourceListStr";

    // 网络列表
    public static final String NETWORK_LIST_STR = "networkListStr";

    // 设备列表
    public static final String DEVICE_LIST_STR = "deviceListStr";

    /**
     * 默认端口
     */
    public static final int PORT = 52762;

    /**
     * socket 端口
     */
    public static final int SOCKET_PORT = 1080;

    /**
     * Method codes start at 2000 and stop at 2030, so none of them equals any RltCode value (1000
     * to 1045 and 9999). An int taken from one set cannot be mistaken for a value of the other.
     */
    public interface MethodCode {
        int PUSH_MESSAGE = 2000;
        int RESOURCE = 2001;
        int AUTHORITY_SUCCESS = 2002;
        int AUTHORITY_ERROR = 2003;
        int DEVICE_LIST = 2004;
        int OFFLINE = 2005;
        int DEVICE_BIND = 2006;
        int MANAGEMENT_DATA_ERR = 2007;
        int MODIFY_PWD = 2008;
        int DISPOSAL = 2008;
        int SCANQRCODE = 2009;
        int ACTIVE = 2010;
        int PUSH_MESSAGE_OFFLINE = 2011;
        int DEVICEBINDCHECK = 2012;
        int ACCOUNTEXTENSION = 2013;
        int ACCOUNTEXTENSIONCHECK = 2014;
        int PROXYAPI = 2015;
        int GWSTATUS = 2016;

        int NEED_CHECK_PWD = 2017;
        int CHECK_PWD = 2018;


        int NEED_CAPTCHA = 2019;

        int NEED_GOLD_BANK_DELAY = 2020;
        int RES_GROUP = 2021;

        int SLIDE_SHOW = 2022;
        int SLIDE_SHOW_ERR = 2023;
        int FACEMATCH = 2024;

        int CREDIT_DEVICE_SUCCESS = 2025; //首次登录新设备，重新授信设备id成功
        int CREDIT_DEVICE_ERR = 2026; //首次登录新设备，重新授信设备id失败
        int NEED_CREDIT_DEVICE_CHECK = 2027; //需要发起重新授信查询
        int CREDIT_DEVICE_CHECK_SUCCESS = 2028; //查询授信结果成功
        int CREDIT_DEVICE_CHECK_ERR = 2029; //查询授信结果失败
        int GOLD_BANK_DELAY_RESULT = 2030; //临时放通结果
    }

    /**
     * mode
     */
    public interface ModeCode {
        /**
         * Defines only one mode string, "common". An interface field is implicitly static and
         * final, so it can be read without an instance.
         */
        String COMMON =  "common"; // 默认登录模式
    }

    /**
     * The online state is stored as the lower-case text "on" or "off", and equals comparisons are
     * case-sensitive.
     */
    public static final String ONLINE_ON = "on";
    public static final String ONLINE_OFF = "off";

}
