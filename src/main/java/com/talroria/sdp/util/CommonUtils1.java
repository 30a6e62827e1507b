package com.talroria.sdp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @Description 项目全局数值保存工具类
 */
public class CommonUtils1 {

    // sharedPreferences文件名称
    private static final String SP_NAME = "aissdp";

    // sharedPreferences保存键
    private static final String LOGIN_USER_NAME = "loginUserName";
    private static final String LOGIN_USER_PWD = "loginUserPwd";

    private static final String SERVER_INFO_LIST = "serverlist";
    private static final String ADDRESS_INFO = "addressinfo";
    private static final String USER_INFO = "userinfo";

    private static final String SESSION_ID = "sessionid";
    private static final String V_ADDRESS = "vAddress";
    private static final String V_GATEWAY = "vGateway";
    private static final String NETWORKS = "networks";
    private static final String NETWORK = "network";
    private static final String ROUTES = "routes";
    private static final String DNSES = "dnses";
    private static final String METHOD = "method";
    private static final String CONTROLLER_IP = "controllerIp";
    private static final String UUID = "uuid";
    private static final String FINGERPRINT = "fingerprint";
    private static final String GATEWAY = "gateway";
    private static final String PORT = "port";
    private static final String AGREE = "agree";
    private static final String KNOCK_PORT = "knockPort";
    private static final String KNOCK_VERSION = "knockVersion";
    private static final String REMEMBER_PWD_FLAG = "rememberPwdFlag";
    private static final String REMEMBER_PWD = "rememberPwd";
    private static final String DNS_RECORD = "DNSRecord";
    private static final String SECRET = "secret";

    public static Context context;

    public void setContext(Context context) {
        CommonUtils1.context = context;
    }

    /**
     * 保存用户名
     */
    public static void setLoginUserName(String loginUserName) {
        SharedPreferences.Editor e = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
        e.putString(LOGIN_USER_NAME, loginUserName);
        e.commit();
    }

    /**
     * 获取用户名
     */
    public static String getLoginUserName() {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String loginUserName = sp.getString(LOGIN_USER_NAME, null);
        return loginUserName;
    }

    /**
     * 保存密码
     */
    public static void setLoginUserPwd(String loginUserPwd) {
        SharedPreferences.Editor e = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
        e.putString(LOGIN_USER_PWD, loginUserPwd);
        e.commit();
    }

    /**
     * 获取密码
     */
    public static String getLoginUserPwd() {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String loginUserPwd = sp.getString(LOGIN_USER_PWD, null);
        return loginUserPwd;
    }
}
