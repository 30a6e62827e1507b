/*
 * Builds controller requests for an Android client and sends them through the static
 * ControllerThread.controllerHandler without attaching any callback. Each method fills a map with
 * the fields for one request type, deriving some device details itself: a UUID for entityid and
 * cpuid, an OS string from Build, and the gateway address. getRequestMap then turns the map into a
 * header-prefixed byte array tagged with a protocol number. Only ControllerOnline is an instance
 * method, reached through getInstance; the others are static. Each call needs
 * ControllerThread.controllerHandler to be non-null.
 */
package com.talroria.sdp.api;

import android.os.Build;
import android.text.TextUtils;

import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.thread.ControllerThread;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.DataManagement;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.vo.DeviceInfo;
import com.talroria.sdp.vo.UserInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ControllerInterface {

    /**
     * Created by getInstance; the class holds no other state.
     */
    private static ControllerInterface controllerInterface;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ControllerInterface getInstance() {
        if (controllerInterface == null) {
            controllerInterface = new ControllerInterface();
        }
        return controllerInterface;
    }

    /**
     * 用于设备上线事务
     *
     * @param method           请求方式
     * @param userid           用户id
     * @param userName         用户名
     * @param refreshkey       跟踪标识
     * @param ipaddr           终端连接地址
     * @param province         省
     * @param city             市
     * @param longitude        经度
     * @param latitude         纬度
     * @param mac              网卡mac地址
     * @param devName          设备名称
     * @param versionName      软件版本
     */

    public void ControllerOnline(String method, String userid, String userName, String refreshkey,
                                 String ipaddr, String province, String city, String longitude,
                                 String latitude, String mac, String devName,String versionName
    ) {
        // The value from CommonUtils.getUuid is reused as cpuid below, so the two fields always
        // match.
        String entityid = CommonUtils.getUuid();
        // Joins board name and release with "Android" and no spaces: board "abc" and release "11"
        // give "abcAndroid11".
        String osverion = Build.BOARD + "Android" + Build.VERSION.RELEASE;
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("method", method);
        requestMap.put("device", "client");
        requestMap.put("version", versionName);
        requestMap.put("platform", "android");
        requestMap.put("userid", userid);
        requestMap.put("username", userName);
        requestMap.put("refreshkey", refreshkey);
        requestMap.put("entityid", entityid);
        requestMap.put("osverion", osverion);
        requestMap.put("cpuid", entityid);
        // diskid, avtype and avversion are sent as empty strings, while device and platform are
        // fixed to "client" and "android".
        requestMap.put("diskid", "");
        requestMap.put("ipaddr", ipaddr);
        requestMap.put("province", province);
        requestMap.put("city", city);
        requestMap.put("longitude", longitude);
        requestMap.put("latitude", latitude);
        requestMap.put("mac", mac);
        requestMap.put("avtype", "");
        requestMap.put("avversion", "");
        requestMap.put("hostname", devName);
        byte[] requestByte = getRequestMap(requestMap, "online", ProtocolConstants.ACCESS_KEY);
        // sendMsg takes only the bytes; no callback is passed from here, unlike in ControllerApi.
        ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 用于设备challenge事务
     *
     * @param method           请求方式
     * @param state            状态
     * @param code             code
     * @param userid           用户id
     * @param userName         用户名
     * @param refreshkey       跟踪标识
     * @param ipaddr           终端连接地址
     * @param province         省
     * @param city             市
     * @param longitude        经度
     * @param latitude         纬度
     * @param mac              网卡mac地址
     * @param devName          设备名称
     * @param versionName      软件版本
     */
    public static void challenge(String method, String state, String code, String userid, String userName,
                                 String refreshkey, String ipaddr, String province, String city, String longitude,
                                 String latitude, String mac, String devName,String versionName
    ) {
        // Derives entityid, cpuid and osverion the same way as ControllerOnline, and adds the
        // caller's state and code.
        String entityid = CommonUtils.getUuid();
        String osverion = Build.BOARD + "Android" + Build.VERSION.RELEASE;
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("method", method);
        requestMap.put("device", "client");
        requestMap.put("state", state);
        requestMap.put("code", code);
        requestMap.put("version", versionName);
        requestMap.put("platform", "android");
        requestMap.put("userid", userid);
        requestMap.put("username", userName);
        requestMap.put("refreshkey", refreshkey);
        requestMap.put("entityid", entityid);
        requestMap.put("osverion", osverion);
        requestMap.put("cpuid", entityid);
        requestMap.put("diskid", "");
        requestMap.put("ipaddr", ipaddr);
        requestMap.put("province", province);
        requestMap.put("city", city);
        requestMap.put("longitude", longitude);
        requestMap.put("latitude", latitude);
        requestMap.put("mac", mac);
        requestMap.put("avtype", "");
        requestMap.put("avversion", "");
        requestMap.put("hostname", devName);
        byte[] requestByte = getRequestMap(requestMap, "challenge", ProtocolConstants.ACCESS_KEY);
        ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 用于设备接入网络事务
     *
     * @param userinfo         登录用户信息
     */
    public static void network(UserInfo userinfo) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("mode", "tunnat");
        requestMap.put("userid", userinfo.getUserid());
        requestMap.put("username", userinfo.getUsername());
        requestMap.put("accesskey", userinfo.getAccesskey());
        // TextUtils.isEmpty treats null and "" alike, so either selects the else branch. With a
        // parsed login domain, the gateway goes into ctrldomain and the parsed value into
        // ctrladdr; otherwise the gateway goes into ctrladdr and ctrldomain is sent empty.
        if (!TextUtils.isEmpty(ExecutionMethod.getInstance().getLoginDomainParse())) {
            requestMap.put("ctrldomain", CommonUtils.getGateway());
            requestMap.put("ctrladdr", ExecutionMethod.getInstance().getLoginDomainParse());
        } else {
            requestMap.put("ctrladdr", CommonUtils.getGateway());
            requestMap.put("ctrldomain", "");
        }
        // Tagged NETWORK_CONFIG, unlike the access requests, which use ACCESS_KEY.
        byte[] requestByte = getRequestMap(requestMap, "network", ProtocolConstants.NETWORK_CONFIG);
        ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 用于设备资源服务请求
     *
     * @param userinfo         用户信息
     */
    public static void getResource(UserInfo userinfo) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userid", userinfo.getUserid());
        requestMap.put("username", userinfo.getUsername());
        requestMap.put("accesskey", userinfo.getAccesskey());
        // Resource queries use the AVAILABLE_RES protocol with the user's id, name and access key.
        byte[] requestByte = getRequestMap(requestMap, "resource", ProtocolConstants.AVAILABLE_RES);
        ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 用于APP扫描二维码获取authority
     *
     * @param token            token
     */
    public static void authority(String token) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("token", token);
        // Only the token is sent, tagged ACCESS_KEY like the other access requests.
        byte[] requestByte = getRequestMap(requestMap, "authority", ProtocolConstants.ACCESS_KEY);
        ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 用于APP扫码登录
     *
     * @param token            token
     * @param state            State
     */
    public static void scanqrcode(String token,int state) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("token", token);
        // The int is boxed to an Integer, so it keeps its numeric type in the map.
        requestMap.put("state",state);
        byte[] requestByte = getRequestMap(requestMap, "scanqrcode", ProtocolConstants.ACCESS_KEY);
        ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 设备列表查询事务
     *
     * @param userinfo         用户信息
     */
    public static void getDeviceList(UserInfo userinfo) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userid", userinfo.getUserid());
        requestMap.put("username", userinfo.getUsername());
        requestMap.put("accesskey", userinfo.getAccesskey());
        // Device-management requests (devicelist, offline, devicebind, modifypwd) are all tagged
        // MANAGEMENT_DATA.
        byte[] requestByte = getRequestMap(requestMap, "devicelist", ProtocolConstants.MANAGEMENT_DATA);
        ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 设备下线事务
     *
     * @param userinfo         用户信息
     * @param deviceInfo       设备信息
     */
    public static void getOffline(UserInfo userinfo, DeviceInfo deviceInfo) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userid", userinfo.getUserid());
        // The entity id comes from the given DeviceInfo, not from a fresh UUID, so it targets that
        // device.
        requestMap.put("entityid", deviceInfo.getEntityid());
        byte[] requestByte = getRequestMap(requestMap, "offline", ProtocolConstants.MANAGEMENT_DATA);
        ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 设备绑定事务
     *
     * @param deviceInfo       设备信息
     * @param userinfo         用户信息
     * @param bind             绑定或者解绑标识
     */
    public static void getDeviceBind(DeviceInfo deviceInfo, UserInfo userinfo, boolean bind) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userid", userinfo.getUserid());
        requestMap.put("entityid", deviceInfo.getEntityid());
        requestMap.put("accesskey", userinfo.getAccesskey());
        // Stored as a Boolean object rather than a string.
        requestMap.put("bind", bind);
        byte[] requestByte = getRequestMap(requestMap, "devicebind", ProtocolConstants.MANAGEMENT_DATA);
        ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 用户密码修改事务
     *
     * @param userinfo         用户信息
     * @param oldpwd           旧密码
     * @param newpwd           新密码
     * @param method           申请类型
     */
    public static void getModifyPwd(UserInfo userinfo, String oldpwd, String newpwd, String method) {
        Map<String, Object> requestMap = new HashMap<>();
        // The method value and both passwords are placed into the map as given, without any change
        // here.
        requestMap.put("method", method);
        requestMap.put("userid", userinfo.getUserid());
        requestMap.put("username", userinfo.getUsername());
        requestMap.put("accesskey", userinfo.getAccesskey());
        requestMap.put("oldpwd", oldpwd);
        requestMap.put("newpwd", newpwd);
        byte[] requestByte = getRequestMap(requestMap, "modifypwd", ProtocolConstants.MANAGEMENT_DATA);
        ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    public static void active(String userid,String entityid) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userid", userid);
        requestMap.put("entityid", entityid);
        // Same request as ControllerApi.active, but sent without a listener.
        byte[] requestByte = getRequestMap(requestMap, "active", ProtocolConstants.ACCESS_KEY);
        ControllerThread.controllerHandler.sendMsg(requestByte);
    }
    /**
     * 用于获取Map请求参数
     *
     * @param requestMap      请求参数Map
     * @param mothod          请求方法
     * @param protocol        Protocol类型
     * @return byte[] 返回有头标识的请求数组
     */
    private static byte[] getRequestMap(Map<String, Object> requestMap, String mothod,int protocol) {
        String requestStr = DataManagement.requestParam(mothod, requestMap);
        // 请求参数含密码与密钥，不写入日志
        LogUtils.d("AIS-SDP", "控制器【" + mothod + "】请求");
        // The length passed to getHead is the string's byte count in Android's default UTF-8, so
        // non-ASCII characters count more than once: 中 counts as 3.
        byte[] headByte = DataManagement.getHead(0, 0, 0, protocol, requestStr.getBytes().length);
        // Header plus body must fit in 1024 bytes; a larger request makes put throw
        // BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(1024);
        buf.put(headByte);
        buf.put(requestStr.getBytes());
        // Keeps exactly 4 plus the body length, which assumes a four-byte header; a 50-byte body
        // gives a 54-byte array.
        return Arrays.copyOfRange(buf.array(), 0, 4 + requestStr.getBytes().length);
    }
}
