/*
 * Builds the request bodies the client sends: each public method fills a fresh HashMap with one
 * command's fields and hands it on. Controller and knock requests go through getUdpRequest, which
 * turns the map into DataManagement's request JSON and returns its bytes with no frame head.
 * Gateway requests go through GateWayInterface.getRequestMap with a protocol number, which returns
 * a 4-byte head followed by a JSON body. Nothing is sent here and no state is kept; some methods
 * only read the stored user, uuid, refreshkey and MAC from CommonUtils at call time.
 */
package com.talroria.sdp.util;

import com.talroria.idas.alice.core.encode.Security;
import com.talroria.sdp.api.GateWayInterface;
import com.talroria.sdp.constants.MethodConstants;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.vo.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * V1接口与UDP接口请求组装
 * UDP请求返回不带报文头的JSON（由 UdpClientUtils.getData 加密封装），TCP请求返回带4字节报文头的帧
 */
public class InterfaceMethod {

    //UDP请求体
    private static byte[] getUdpRequest(String command, Map<String, Object> requestMap) {
        // String.getBytes uses the platform default charset, which is UTF-8 on Android, so
        // non-ASCII user names keep their UTF-8 form.
        return DataManagement.requestParam(command, requestMap).getBytes();
    }

    //认证（V1）
    public static byte[] getVerify(String userName, String userPwd, String uuid, String captcha) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("device", "client");
        requestMap.put("platform", "android");
        requestMap.put("username", userName);
        // The password is passed through Security.getEncryptString before it enters the map, so
        // this method never puts the plain text in the request.
        requestMap.put("password", Security.getEncryptString(userPwd));
        requestMap.put("entityid", uuid);
        // captcha is sent as given; the tests pass an empty string when no captcha is in play.
        requestMap.put("captcha", captcha);
        return getUdpRequest(MethodConstants.VERIFY, requestMap);
    }

    //认证（指定认证方式）
    public static byte[] getBjVerify(String userName, String userPwd, String uuid, String method) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("device", "client");
        requestMap.put("platform", "android");
        requestMap.put("username", userName);
        requestMap.put("password", Security.getEncryptString(userPwd));
        requestMap.put("entityid", uuid);
        // Same VERIFY command and the same fields as getVerify, but it carries the caller's method
        // in place of a captcha.
        requestMap.put("method", method);
        return getUdpRequest(MethodConstants.VERIFY, requestMap);
    }

    //获取验证码
    public static byte[] getCaptcha(String userName) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("username", userName);
        return getUdpRequest(MethodConstants.CAPTCHA, requestMap);
    }

    //刷新refreshkey，重新连接控制器
    public static byte[] getRefreshkey(String host) {
        // getUserInfo returns an empty UserInfo rather than null when nothing is stored, so userid
        // and username may be null here; HashMap accepts null values.
        UserInfo userInfo = CommonUtils.getUserInfo();
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("device", "client");
        requestMap.put("userid", userInfo.getUserid());
        requestMap.put("username", userInfo.getUsername());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("refreshkey", CommonUtils.getRefresh());
        // When checkDomain accepts host, host goes out as knockdomain and knockaddr comes from
        // getRefreshkeyDomainParse; otherwise host itself is the knockaddr and knockdomain is an
        // empty string.
        if (CommonUtils.checkDomain(host)) {
            requestMap.put("knockaddr", ExecutionMethod.getInstance().getRefreshkeyDomainParse());
            requestMap.put("knockdomain", host);
        } else {
            requestMap.put("knockaddr", host);
            requestMap.put("knockdomain", "");
        }
        return getUdpRequest(MethodConstants.REFRESHKEY, requestMap);
    }

    //证书校验
    public static byte[] getBjdxgzzsReq(String json, String function) {
        Map<String, Object> requestMap = new HashMap<>();
        // json is put under data unchanged and function names the operation; both travel under the
        // BJPROXY command.
        requestMap.put("function", function);
        requestMap.put("data", json);
        return getUdpRequest(MethodConstants.BJPROXY, requestMap);
    }

    //多因子获取配置
    public static byte[] multiauthconfig(String userName) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("username", userName);
        return getUdpRequest(MethodConstants.MULTIAUTHCONFIG, requestMap);
    }

    //多因子校验（忘记密码），返回 otp
    public static byte[] multiauth(String userName, String multiauth, String code) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("username", userName);
        requestMap.put("multiauth", multiauth);
        requestMap.put("code", code);
        // The map goes out under the OTP command, not under a command named after this method.
        return getUdpRequest(MethodConstants.OTP, requestMap);
    }

    //重置密码
    public static byte[] resetpwd(String token, String newpwd) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("token", token);
        // As with the login password, the new password is encrypted before it is put in the map.
        requestMap.put("newpwd", Security.getEncryptString(newpwd));
        return getUdpRequest(MethodConstants.RESETPWD, requestMap);
    }

    //请求验证码
    public static byte[] requestcode(String userName, String multiAuth) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("username", userName);
        requestMap.put("multiauth", multiAuth);
        return getUdpRequest(MethodConstants.REQUESTCODE, requestMap);
    }

    //功能配置
    public static byte[] featureconfig() {
        // An empty map is sent, so the command alone makes up the request.
        return getUdpRequest(MethodConstants.FEATURECONFIG, new HashMap<>());
    }

    //透传接口
    public static byte[] bjdxZongHeMethod(String mode, String function, Object json) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("mode", mode);
        requestMap.put("function", function);
        // json is an Object here, so whatever the caller passes is handed to the serializer as it
        // is.
        requestMap.put("data", json);
        return getUdpRequest(MethodConstants.BJPROXYAPI, requestMap);
    }

    //网关上线
    public static byte[] getOnline(UserInfo userInfo, String uuid) {
        Map<String, Object> requestMap = new HashMap<>();
        // Unlike getRefreshkey, userid, username and accesskey come from the userInfo passed in,
        // not from the stored one, and the result is a gateway frame.
        requestMap.put("userid", userInfo.getUserid());
        requestMap.put("username", userInfo.getUsername());
        requestMap.put("entityid", uuid);
        requestMap.put("accesskey", userInfo.getAccesskey());
        return GateWayInterface.getRequestMap(requestMap, MethodConstants.ONLINE, ProtocolConstants.AUTH_ONLINE);
    }

    //获取虚拟地址
    public static byte[] getAddress() {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("mode", "tunnat");
        return GateWayInterface.getRequestMap(requestMap, MethodConstants.ADDRESS, ProtocolConstants.ADDRESS_CONFIG);
    }

    //打开数据流
    public static byte[] getOpenFlow(String dhost, String dport, int sport, String addrtype, List<String> domains) {
        // dhost and dport name the target, and sport is the local source port that identifies the
        // flow; getCloseFlow later needs the same sport. platform, appname and appsign are always
        // these fixed values.
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("platform", "android");
        requestMap.put("appname", "unknown");
        requestMap.put("appsign", "unknown");
        requestMap.put("addrtype", addrtype);
        requestMap.put("mac", CommonUtils.getNewMac());
        requestMap.put("dhost", dhost);
        requestMap.put("dport", dport);
        requestMap.put("sport", sport);
        // domains must not be null; an empty list sends an empty array, as the tests do.
        requestMap.put("dname", domains.toArray());
        return GateWayInterface.getRequestMap(requestMap, MethodConstants.OPEN_FLOW, ProtocolConstants.OPEN_FLOW);
    }

    //关闭数据流
    public static byte[] getCloseFlow(int sport) {
        Map<String, Object> requestMap = new HashMap<>();
        // Only the source port is sent, so it must match the sport given to getOpenFlow for the
        // same flow.
        requestMap.put("sport", sport);
        return GateWayInterface.getRequestMap(requestMap, MethodConstants.CLOSE_FLOW, ProtocolConstants.CLOSE_FLOW);
    }

    //心跳：控制器为0，网关为0x30
    public static byte[] getKeepaLiveRequest(int protocol) {
        // The body is empty, and the protocol argument alone decides which head the keepalive
        // frame carries.
        return GateWayInterface.getRequestMap(new HashMap<>(), MethodConstants.KEEPALIVE, protocol);
    }
}
