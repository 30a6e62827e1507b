/*
 * Exposes static entry points that start the client's UDP exchanges with a gateway: login,
 * captcha, version, refresh, the multi-factor and password calls, third-party and proxy requests,
 * and shutdown. Most methods build a request payload, wrap it with UdpClientUtils.getData("UDP",
 * ...), hand it to a freshly started worker thread and return at once, so results arrive through
 * those threads rather than as return values. Login state is shared through the ExecutionMethod
 * singleton, CommonUtils and the static mode1/jsonStr1 fields. verifyV3, verifyV4 and proxyApi
 * reuse verifyV2 and then store request details; proxyApiV2 stores them before starting its own
 * thread; closeSdp tears down the open channels.
 */
package com.talroria.sdp.api;

import android.text.TextUtils;

import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.listener.SDPCommonMethodCallBack;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.service.SDPService;
import com.talroria.sdp.thread.ControllerThread;
import com.talroria.sdp.thread.UCaptchaThread;
import com.talroria.sdp.thread.UdpAuthV2Thread;
import com.talroria.sdp.thread.UdpBJDXGZZSThread;
import com.talroria.sdp.thread.UdpCommonBThread;
import com.talroria.sdp.thread.UdpCommonThread;
import com.talroria.sdp.thread.UdpMethodThread;
import com.talroria.sdp.thread.UdpProxyThread;
import com.talroria.sdp.thread.UdpRefreshThread;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.InterfaceMethod;
import com.talroria.sdp.util.InterfaceV2Method;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.util.UdpClientUtils;
import com.talroria.sdp.vo.UserInfo;
import com.talroria.sdp.vo.VerifyV2Req;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

import java.util.HashMap;
import java.util.Map;

public class UdpV2Auth {

    /**
     * Static and unsynchronized, so each verifyV2 call overwrites it for every reader; the last
     * caller wins.
     */
    public static String mode1; // 认证方式
    /**
     * Written together with mode1 on every verifyV2 call, including the empty string passed by
     * verifyV3, verifyV4 and proxyApi.
     */
    public static String jsonStr1; // 验证因子的值

    /**
     * Caches the target and credentials in shared state before starting the auth thread, so that
     * state is already set when the thread starts; the method itself returns without waiting for
     * the login result.
     */
    public static void verifyV2(String serverHost, int serverPort, String userName, String userPwd, String mode, String jsonStr, String captcha, String code, String function) {

        LogUtils.d("AIS-SDP", "aisdp-sdk-version:3.8.7.131");

        mode1 = mode;
        jsonStr1 = jsonStr;
        VerifyV2Req verifyV2Req = new VerifyV2Req();
        verifyV2Req.setUserName(userName);
        verifyV2Req.setUserPwd(userPwd);
        verifyV2Req.setMode(mode);
        verifyV2Req.setJsonStr(jsonStr);
        verifyV2Req.setCaptcha(captcha);
        verifyV2Req.setServerHost(serverHost);
        verifyV2Req.setCode(code);
        verifyV2Req.setFunction(function);
        // The port is kept as text here and in CommonUtils, so a port of 443 is stored as "443".
        ExecutionMethod.getInstance().setKnockHost(serverHost);
        ExecutionMethod.getInstance().setKnockPort(String.valueOf(serverPort));
        ExecutionMethod.getInstance().setUsername(userName);

        CommonUtils.setGateway(serverHost);
        CommonUtils.setPort(String.valueOf(serverPort));

        // 本地缓存一份用户名与密码
        CommonUtils.setLoginUserName(userName);
        CommonUtils.setLoginUserPwd(userPwd);

        // Thread.start returns immediately; any failure inside the thread goes to the uncaught
        // handler, not to this catch.
        try {
            UdpAuthV2Thread uAuthThread = new UdpAuthV2Thread(serverHost, serverPort, verifyV2Req);
            // Only this first thread gets the rewrite handler; the retry thread below runs without
            // one.
            uAuthThread.setUncaughtExceptionHandler(new RewriteUncatchtExceptionHandler());
            uAuthThread.start();
        } catch (Exception e) {
            System.out.println("verifyV2---Exception---");
            e.printStackTrace();
            // Retries at most once, rebuilding the thread from the same verifyV2Req; any other
            // exception is only printed.
            if (e instanceof ReadTimeoutException) {
                // 超时后再重试一次
                UdpAuthV2Thread uAuthThread = new UdpAuthV2Thread(serverHost, serverPort, verifyV2Req);
                uAuthThread.start();
            }
        }


    }

    /**
     * The captcha request is built from the user name only; type and loginFlag go to the thread,
     * not into the payload.
     */
    public static void captcha(String serverHost, int serverPort, String userName, String type, boolean loginFlag) {
        byte[] getReq = InterfaceMethod.getCaptcha(userName);
        byte[] data = UdpClientUtils.getData("UDP", getReq);
        UCaptchaThread uCaptchaThread = new UCaptchaThread(serverHost, serverPort, data, type, loginFlag);
        uCaptchaThread.start();
    }

    /**
     * Sends the given client version with the user name; UdpMethodThread receives only the wrapped
     * bytes and the target.
     */
    public static void version(String serverHost, int serverPort, String userName, String version) {
        byte[] getReq = InterfaceV2Method.version(userName, version);
        byte[] data = UdpClientUtils.getData("UDP", getReq);
        UdpMethodThread udpMethodThread = new UdpMethodThread(serverHost, serverPort, data);
        udpMethodThread.start();
    }

    /**
     * Raises the logout flag first, then closes the controller context, every gateway channel,
     * every server channel and finally the VPN if one is running.
     */
    public static void closeSdp() {
        LogUtils.e("AIS-SDP", "调用了closeSdp方法");
        // Set before any channel is closed, so code reacting to those closures can already see
        // that the shutdown is deliberate.
        ExecutionMethod.getInstance().LOGIN_OUT = true; // 设置退出sdp标志位
        if (ControllerThread.controllerHandler != null && ControllerThread.controllerHandler.ctx != null) {
            ControllerThread.controllerHandler.ctx.close();
        }
        // Every non-null value is cast to ChannelHandlerContext, so any other value type here
        // would throw ClassCastException and stop the remaining closes.
        Map<String, Object> map = ExecutionMethod.getInstance().gwChannelMap;
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                ChannelHandlerContext gwChannel = (ChannelHandlerContext) entry.getValue();
                if (gwChannel != null && gwChannel.channel() != null) {
                    gwChannel.channel().close();
                }
            }
        }
        // Same close loop as for gateway channels, applied to the server-side contexts held in
        // SDPConstants.
        Map<String, Object> serverCtxMap = SDPConstants.serverCtxMap;
        if (serverCtxMap != null) {
            for (Map.Entry<String, Object> entry : serverCtxMap.entrySet()) {
                ChannelHandlerContext serverChannel = (ChannelHandlerContext) entry.getValue();
                if (serverChannel != null && serverChannel.channel() != null) {
                    serverChannel.channel().close();
                }
            }
        }

        // Closing the VPN last means it goes down only after the channels above have been asked to
        // close.
        if (CommonUtils.vpnInUse()) {
            SDPService.closeVpn();
        }
    }

    /**
     * Only host and port reach UdpRefreshThread; userInfo is not passed on.
     */
    public static void refreshAuth(String serverHost, int port, UserInfo userInfo) {
        UdpRefreshThread udpRefreshThread = new UdpRefreshThread(serverHost, port);
        udpRefreshThread.start();
    }

    /**
     * Takes no port argument; UdpBJDXGZZSThread is given only the host and the wrapped request.
     */
    public static void bjdxgzzsMethod(String serverHost, String jsonstr, String function) {
        byte[] getReq = InterfaceMethod.getBjdxgzzsReq(jsonstr, function);
        byte[] data = UdpClientUtils.getData("UDP", getReq);
        UdpBJDXGZZSThread udpBJDXGZZSThread = new UdpBJDXGZZSThread(serverHost, data);
        udpBJDXGZZSThread.start();
    }

    /**
     * Same build, wrap and start pattern as the following multiauth, resetpwd, requestcode,
     * featureconfig and bjdxZongHeMethod, each sending through UdpCommonThread on kPort.
     */
    public static void multiauthconfig(String serverHost, int kPort, String userName) {
        byte[] getReq = InterfaceMethod.multiauthconfig(userName);
        byte[] data = UdpClientUtils.getData("UDP", getReq);
        UdpCommonThread udpCommonThread = new UdpCommonThread(serverHost, kPort, data);
        udpCommonThread.start();
    }

    /**
     * The payload carries the user name, the chosen factor and the code entered for it.
     */
    public static void multiauth(String serverHost, int kPort, String userName, String multiauth, String code) {
        byte[] getReq = InterfaceMethod.multiauth(userName, multiauth, code);
        byte[] data = UdpClientUtils.getData("UDP", getReq);
        UdpCommonThread udpCommonThread = new UdpCommonThread(serverHost, kPort, data);
        udpCommonThread.start();
    }

    /**
     * Identified by token rather than user name, so it needs a token obtained earlier.
     */
    public static void resetpwd(String serverHost, int kPort, String token, String newpwd) {
        byte[] getReq = InterfaceMethod.resetpwd(token, newpwd);
        byte[] data = UdpClientUtils.getData("UDP", getReq);
        UdpCommonThread udpCommonThread = new UdpCommonThread(serverHost, kPort, data);
        udpCommonThread.start();
    }

    /**
     * Asks the gateway to send a code for the named factor; the code then goes back through
     * multiauth.
     */
    public static void requestcode(String serverHost, int kPort, String userName, String multiAuth) {
        byte[] getReq = InterfaceMethod.requestcode(userName, multiAuth);
        byte[] data = UdpClientUtils.getData("UDP", getReq);
        UdpCommonThread udpCommonThread = new UdpCommonThread(serverHost, kPort, data);
        udpCommonThread.start();
    }

    /**
     * The only request here built with no arguments at all.
     */
    public static void featureconfig(String serverHost, int kPort) {
        byte[] getReq = InterfaceMethod.featureconfig();
        byte[] data = UdpClientUtils.getData("UDP", getReq);
        UdpCommonThread udpCommonThread = new UdpCommonThread(serverHost, kPort, data);
        udpCommonThread.start();
    }

    /**
     * jsonStr is an Object and goes to InterfaceMethod unconverted; kPort comes last, unlike the
     * other methods.
     */
    public static void bjdxZongHeMethod(String serverHost, String mode, String function, Object jsonStr, int kPort) {
        byte[] getReq = InterfaceMethod.bjdxZongHeMethod(mode, function, jsonStr);
        byte[] data = UdpClientUtils.getData("UDP", getReq);
        UdpCommonThread udpCommonThread = new UdpCommonThread(serverHost, kPort, data);
        udpCommonThread.start();
    }


    /**
     * 调用综合接口
     */
    public static void bjdxCommonMethod(String serverHost, String mode, String function, Object jsonStr, SDPCommonMethodCallBack callback) {
        // Builds the same payload as bjdxZongHeMethod but uses UdpCommonBThread, which takes no
        // port and also receives the function name and the caller's callback.
        byte[] getReq = InterfaceMethod.bjdxZongHeMethod(mode, function, jsonStr);
        byte[] data = UdpClientUtils.getData("UDP", getReq);
        UdpCommonBThread udpCommonBThread = new UdpCommonBThread(serverHost, data, function, callback);
        udpCommonBThread.start();
    }

    /**
     * 获取sdk版本信息
     */
    public static String getVersion() {
        // Logs the same literal that verifyV2 and proxyApiV2 log; update all three together.
        LogUtils.d("AIS-SDP", "aisdp-sdk-version:3.8.7.131");
        return "3.8.7.131";
    }


    /**
     * 接入应用自行认证请求
     */
    public static void verifyV3(String serverHost, int kPort, String acct, String requrl, String method, String header, int reqType, Object bodyStr, String function) {
        // The password sent is whatever getDataStr yields for the "SPA" type with an empty
        // payload, not a user secret.
        String authpwd = UdpClientUtils.getDataStr("SPA", new byte[0]);
        // Login starts here with mode "thirdauth" and empty factor, captcha and code; the header
        // and request details are stored only after this returns.
        verifyV2(serverHost, kPort, acct, authpwd, "thirdauth", "", "", "", function);

        Map<String, Object> headerMap = null;

        // A null or empty header gives an empty map, and invalid JSON is logged and also replaced
        // by an empty map, so the Content-Type put below always has a map to write into.
        if (TextUtils.isEmpty(header)) {
            headerMap = new HashMap<String, Object>();
        } else {
            try {
                headerMap = JSONObject.parseObject(header, Map.class);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e("AIS-SDP", "verifyV3 解析header json 失败");
                headerMap = new HashMap<String, Object>();
            }
        }
        // Only 1 selects form encoding; 0, 2 or any other value gives JSON. Either way it
        // overwrites a "Content-Type" key from the caller.
        if (reqType == 1) {
            // 请求类型判断,是否是 json or form表单,1 - form表单
            headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        } else {
            headerMap.put("Content-Type", "application/json");
        }
        LogUtils.d("AIS-SDP", "header:" + JSONObject.toJSON(headerMap));
        ExecutionMethod.getInstance().setThirdAcct(acct);
        ExecutionMethod.getInstance().setThirdRequrl(requrl);
        ExecutionMethod.getInstance().setThirdMethod(method);
        // The stored header is the JSON form of the map, e.g. header {"X":"a"} with reqType 0
        // becomes {"X":"a","Content-Type":"application/json"}.
        ExecutionMethod.getInstance().setThirdHeader(JSONObject.toJSON(headerMap));
        ExecutionMethod.getInstance().setThirdAuthData(bodyStr);

    }

    /**
     * 接入应用自行认证请求
     */
    public static void verifyV4(String serverHost, int kPort, String acct, String requrl, String method, String header, int reqType, Object bodyStr, String function) {
        // Identical to verifyV3 except for the login mode "thirdauthV2" and the log text.
        String authpwd = UdpClientUtils.getDataStr("SPA", new byte[0]);
        verifyV2(serverHost, kPort, acct, authpwd, "thirdauthV2", "", "", "", function);

        Map<String, Object> headerMap = null;

        if (TextUtils.isEmpty(header)) {
            headerMap = new HashMap<String, Object>();
        } else {
            try {
                headerMap = JSONObject.parseObject(header, Map.class);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e("AIS-SDP", "verifyV4 解析header json 失败");
                headerMap = new HashMap<String, Object>();
            }
        }
        if (reqType == 1) {
            // 请求类型判断,是否是 json or form表单,1 - form表单
            headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        } else {
            headerMap.put("Content-Type", "application/json");
        }
        LogUtils.d("AIS-SDP", "header:" + JSONObject.toJSON(headerMap));
        ExecutionMethod.getInstance().setThirdAcct(acct);
        ExecutionMethod.getInstance().setThirdRequrl(requrl);
        ExecutionMethod.getInstance().setThirdMethod(method);
        ExecutionMethod.getInstance().setThirdHeader(JSONObject.toJSON(headerMap));
        ExecutionMethod.getInstance().setThirdAuthData(bodyStr);
    }

    /** 代理接口
    */
    public static void proxyApi(String serverHost, int kPort, String requrl, String method, String header, int reqType, Object body) {
        // 先通过 verifyV2 发起登录
        String authpwd = UdpClientUtils.getDataStr("SPA", new byte[0]);

        // Logs in with an empty user name and function and mode "proxyapi"; the request details
        // follow after the auth thread has started.
        verifyV2(serverHost, kPort, "", authpwd, "proxyapi", "", "", "", "");

        Map<String, Object> headerMap = null;

        if (TextUtils.isEmpty(header)) {
            headerMap = new HashMap<String, Object>();
        } else {
            try {
                headerMap = JSONObject.parseObject(header, Map.class);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e("AIS-SDP", "proxyapi 解析header json 失败");
                headerMap = new HashMap<String, Object>();
            }
        }
        if (reqType == 1) {
            // 请求类型判断,是否是 json or form表单,1 - form表单
            headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        } else {
            headerMap.put("Content-Type", "application/json");
        }
        LogUtils.d("AIS-SDP", "header:" + JSONObject.toJSON(headerMap));
        // The account is always empty for proxy calls, matching the empty user name given to
        // verifyV2.
        ExecutionMethod.getInstance().setThirdAcct("");
        ExecutionMethod.getInstance().setThirdRequrl(requrl);
        ExecutionMethod.getInstance().setThirdMethod(method);
        ExecutionMethod.getInstance().setThirdHeader(JSONObject.toJSON(headerMap));
        ExecutionMethod.getInstance().setThirdAuthData(body);
    }

    /**
     * Unlike proxyApi, this skips verifyV2: it sets the knock target and gateway itself, stores
     * the request details first and only then starts UdpProxyThread.
     */
    public static void proxyApiV2(String serverHost, int kPort, String requrl, String method, String header, int reqType , Object body) {


        LogUtils.d("AIS-SDP", "aisdp-sdk-version:3.8.7.131");

        // Host and port are stored the same way verifyV2 stores them, but no user name or password
        // is cached.
        ExecutionMethod.getInstance().setKnockHost(serverHost);
        ExecutionMethod.getInstance().setKnockPort(String.valueOf(kPort));

        CommonUtils.setGateway(serverHost);
        CommonUtils.setPort(String.valueOf(kPort));

        Map<String, Object> headerMap = null;

        if (TextUtils.isEmpty(header)) {
            headerMap = new HashMap<String, Object>();
        } else {
            try {
                headerMap = JSONObject.parseObject(header, Map.class);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e("AIS-SDP", "proxyapi 解析header json 失败");
                headerMap = new HashMap<String, Object>();
            }
        }
        if (reqType == 1) {
            // 请求类型判断,是否是 json or form表单,1 - form表单
            headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        } else {
            headerMap.put("Content-Type", "application/json");
        }
        LogUtils.d("AIS-SDP", "header:" + JSONObject.toJSON(headerMap));
        ExecutionMethod.getInstance().setThirdAcct("");
        ExecutionMethod.getInstance().setThirdRequrl(requrl);
        ExecutionMethod.getInstance().setThirdMethod(method);
        ExecutionMethod.getInstance().setThirdHeader(JSONObject.toJSON(headerMap));
        ExecutionMethod.getInstance().setThirdAuthData(body);

        // Started after every setter above, so the thread finds the header, URL, method and body
        // already in place.
        UdpProxyThread udpProxyThread = new UdpProxyThread(serverHost, kPort);
        udpProxyThread.start();

    }


    /**
     * 第三方认证相关
     */
    public static String thirdAuthCheckCode(String requrl, String method, String header, int reqType, String bodyStr) {
        // A null or empty error message comes back as "", so an empty result means the check
        // raised no error.
        String errMsg = ControllerInterfaceV2.getInstance().thirdAuthCheckCode(requrl, method, header, reqType, bodyStr);
        if (!TextUtils.isEmpty(errMsg)) {
            return errMsg;
        }
        return "";
    }


    /**
     * 密码校验
     */
    public static void checkpwd(String username, String password, String mode, String captcha) {
        // Delegates straight to ControllerInterfaceV2; any result is handled there, since this
        // returns nothing.
        ControllerInterfaceV2.getInstance().checkpwd(username, password, mode, captcha);
    }


    /**
     * 强制延时
     */
    public static void goldbankdelay() {
        // Delegates to ControllerInterfaceV2 with no arguments and returns nothing.
        ControllerInterfaceV2.getInstance().goldbankdelay();
    }


}
