/*
 * Static entry points that let an app talk to a controller. connect logs the SDK version read from
 * the app's assets and starts a ControllerServer. Every other request method builds a parameter
 * map, encodes it with getRequestMap into a header-prefixed byte array, and hands it to the static
 * ControllerServer.controllerHandler together with a protocol number and a callback wrapper around
 * the caller's SDPListener. Those methods therefore depend on that handler being set before they
 * run. getPushMsg sends nothing and only registers a listener.
 */
package com.talroria.sdp.api;

import android.content.Context;

import com.talroria.sdp.callback.ActiveListener;
import com.talroria.sdp.callback.AuthorityListener;
import com.talroria.sdp.callback.ChallengeListener;
import com.talroria.sdp.callback.ControllerConnectListener;
import com.talroria.sdp.callback.LoginLogoListener;
import com.talroria.sdp.callback.NetworkListener;
import com.talroria.sdp.callback.OnlineCallBack;
import com.talroria.sdp.callback.ScanqrcodeListener;
import com.talroria.sdp.callback.SysLogoListener;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.request.ChallengeRequest;
import com.talroria.sdp.request.ObtainRequest;
import com.talroria.sdp.thread.ControllerServer;
import com.talroria.sdp.util.DataManagement;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.vo.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 控制器操作连接供外部调用的JAVA接口
 */
public class ControllerApi {
    /**
     * Private so the class is used only through its static methods.
     */
    private ControllerApi() {
    }

    /**
     * 连接零信任控制器
     *
     * @param  context                   上下文
     * @param  host                      控制器地址
     * @param  port                      控制器端口
     * @param  listener                  内置回调函数
     */
    public static void connect(Context context, String host, String port,
                               ControllerConnectListener listener) {
        // Stays empty if the asset cannot be opened or read; getProperty below then returns null,
        // the log shows "--null", and the connection is still started.
        Properties properties = new Properties();
        // 读取配置文件
        try (InputStream is = context.getAssets().open("version_code.properties")) {
            properties.load(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 获取VERSION_CODE标签内容
        String version = properties.getProperty("VERSION_CODE");
        LogUtils.d("sdk--version","--"+version);
        // A new server object is created on each call, so calling connect twice starts a second
        // ControllerServer.
        ControllerServer controllerServer = new ControllerServer(context, host, port, listener);
        controllerServer.start();
    }

    /**
     * 用于设备上线请求
     *
     * @param  request        上线Request请求
     * @param  sdpListener    内置回调函数
     */
    public static void online(ObtainRequest request, SDPListener sdpListener) {
        // Copies every field of the request under the key names exactly as written, including
        // "osverion", so renaming a key changes what is sent; HashMap accepts null values, so a
        // null getter result is stored as null.
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("method", request.getMethod());
        requestMap.put("device", request.getDevice());
        requestMap.put("version", request.getVersion());
        requestMap.put("platform", request.getPlatform());
        requestMap.put("userid", request.getUserid());
        requestMap.put("username", request.getUsername());
        requestMap.put("refreshkey", request.getRefreshkey());
        requestMap.put("entityid", request.getEntityid());
        requestMap.put("osverion", request.getOsverion());
        requestMap.put("cpuid", request.getCpuid());
        requestMap.put("diskid", request.getDiskid());
        requestMap.put("ipaddr", request.getIpaddr());
        requestMap.put("province", request.getProvince());
        requestMap.put("city", request.getCity());
        requestMap.put("longitude", request.getLongitude());
        requestMap.put("latitude", request.getLatitude());
        requestMap.put("mac", request.getMac());
        requestMap.put("avtype", request.getAvtype());
        requestMap.put("avversion", request.getAvversion());
        requestMap.put("hostname", request.getHostname());
        // 对请求参数进行重新封装
        byte[] requestByte = getRequestMap(requestMap, "online", ProtocolConstants.ACCESS_KEY);
        OnlineCallBack onlineCallBack = new OnlineCallBack(sdpListener);
        // Throws NullPointerException if ControllerServer.controllerHandler has not been assigned
        // when this runs; the same holds for every sendMsg call below.
        ControllerServer.controllerHandler.sendMsg(requestByte, ProtocolConstants.ACCESS_KEY, onlineCallBack);
    }

    /**
     * 用于设备网络接入请求，获取cart证书操作
     *
     * @param  userinfo       包含用户基本信息userInfo类
     * @param  sdpListener    内置回调函数
     */
    public static void network(UserInfo userinfo, SDPListener sdpListener) {
        // Mode is fixed to "tunnat"; unlike ControllerInterface.network, no controller address or
        // domain fields are added.
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("mode", "tunnat");
        requestMap.put("userid", userinfo.getUserid());
        requestMap.put("username", userinfo.getUsername());
        requestMap.put("accesskey", userinfo.getAccesskey());
        // 对请求参数进行重新封装
        byte[] requestByte = getRequestMap(requestMap, "network", ProtocolConstants.NETWORK_CONFIG);
        NetworkListener networkListener = new NetworkListener(sdpListener);
        ControllerServer.controllerHandler.sendMsg(requestByte, ProtocolConstants.NETWORK_CONFIG, networkListener);
    }

    /**
     * 用于设备challenge请求
     *
     * @param  request        challenge Request请求
     * @param  sdpListener    内置回调函数
     */
    public static void challenge(ChallengeRequest request, SDPListener sdpListener) {
        // Same fields as online, plus state and code taken from the challenge request.
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("method", request.getMethod());
        requestMap.put("device", request.getDevice());
        requestMap.put("state", request.getState());
        requestMap.put("code", request.getCode());
        requestMap.put("version", request.getVersion());
        requestMap.put("platform", request.getPlatform());
        requestMap.put("userid", request.getUserid());
        requestMap.put("username", request.getUsername());
        requestMap.put("refreshkey", request.getRefreshkey());
        requestMap.put("entityid", request.getEntityid());
        requestMap.put("osverion", request.getOsverion());
        requestMap.put("cpuid", request.getCpuid());
        requestMap.put("diskid", request.getDiskid());
        requestMap.put("ipaddr", request.getIpaddr());
        requestMap.put("province", request.getProvince());
        requestMap.put("city", request.getCity());
        requestMap.put("longitude", request.getLongitude());
        requestMap.put("latitude", request.getLatitude());
        requestMap.put("mac", request.getMac());
        requestMap.put("avtype", request.getAvtype());
        requestMap.put("avversion", request.getAvversion());
        requestMap.put("hostname", request.getHostname());
        // 对请求参数进行重新封装
        byte[] requestByte = getRequestMap(requestMap, "challenge", ProtocolConstants.ACCESS_KEY);
        ChallengeListener challengeListener = new ChallengeListener(sdpListener);
        ControllerServer.controllerHandler.sendMsg(requestByte, ProtocolConstants.ACCESS_KEY, challengeListener);
    }

    /**
     * 用于扫描二维码登录请求
     *
     * @param  token          扫描二维码获取的token值
     * @param  state          二维码信息
     * @param  sdpListener    内置回调函数
     */
    public static void scanqrcode(String token,int state, SDPListener sdpListener) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("token", token);
        // The int is boxed to an Integer, so it reaches requestParam as a number, not a string.
        requestMap.put("state", state);
        byte[] requestByte = getRequestMap(requestMap, "scanqrcode", ProtocolConstants.ACCESS_KEY);
        ScanqrcodeListener scanqrcodeListener = new ScanqrcodeListener(sdpListener);
        ControllerServer.controllerHandler.sendMsg(requestByte, ProtocolConstants.ACCESS_KEY, scanqrcodeListener);
    }

    /**
     * 用于APP拉取cart证书
     *
     * @param  token          APP拉取cart请求token
     * @param  sdpListener    内置回调函数
     */
    public static void authority(String token, SDPListener sdpListener) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("token", token);
        byte[] requestByte = getRequestMap(requestMap, "authority", ProtocolConstants.ACCESS_KEY);
        AuthorityListener authorityListener = new AuthorityListener(sdpListener);
        ControllerServer.controllerHandler.sendMsg(requestByte, ProtocolConstants.ACCESS_KEY, authorityListener);
    }

    /**
     * 将请求参数封装为带头标识的请求数组
     *
     * @param  requestMap 封装的参数实体类Map
     * @param  mothod     请求的方法
     * @param  protocol   Protocol类型
     * @return byte[]     带头标识的请求数组
     */
    private static byte[] getRequestMap(Map<String, Object> requestMap, String mothod, int protocol) {
        // getHead receives the byte length of the encoded string, not its char count: in Android's
        // default UTF-8 the single character 中 counts as 3 bytes.
        String requestStr = DataManagement.requestParam(mothod, requestMap);
        byte[] headByte = DataManagement.getHead(0, 0, 0, protocol, requestStr.getBytes().length);
        // Header plus body must fit in 1024 bytes; a larger request makes put throw
        // BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(1024);
        buf.put(headByte);
        buf.put(requestStr.getBytes());
        // Copies exactly 4 plus the body length, which assumes getHead returns a four-byte header;
        // a 100-byte body yields a 104-byte array.
        return Arrays.copyOfRange(buf.array(), 0, 4 + requestStr.getBytes().length);
    }



    /**
     * 接收控制PUSH服务器消息
     *
     * @param  sdpListener    内置回调函数
     */
    public static void getPushMsg(SDPListener sdpListener){
        int protocol = ProtocolConstants.PUSH_MESSAGE;
        // The listener is stored under the PUSH_MESSAGE protocol number turned into a string, and
        // a later call stores its listener under the same key.
        ControllerServer.controllerHandler.listeners.put(String.valueOf(protocol), sdpListener);
    }
    /**
     * 用于测试用户是否激活
     *
     * @param  userid         用户id
     * @param  entityid       实体id
     * @param  sdpListener    内置回调函数
     */
    public static void active(String userid,String entityid, SDPListener sdpListener) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userid", userid);
        requestMap.put("entityid", entityid);
        // Sends the given user and entity ids under ACCESS_KEY, with the reply going to an
        // ActiveListener wrapper.
        byte[] requestByte = getRequestMap(requestMap, "active", ProtocolConstants.ACCESS_KEY);
        ActiveListener activeListener = new ActiveListener(sdpListener);
        ControllerServer.controllerHandler.sendMsg(requestByte, ProtocolConstants.ACCESS_KEY, activeListener);
    }

    /**
     * 获取登录页LOGO图片数据
     *
     * @param  sdpListener    内置回调函数
     */
    public static void loginLogo(SDPListener sdpListener) {
        // Passes null as the parameter map, leaving DataManagement.requestParam to handle the
        // absent parameters; the request is tagged MANAGEMENT_DATA.
        byte[] requestByte = getRequestMap(null, "loginlogo", ProtocolConstants.MANAGEMENT_DATA);
        LoginLogoListener loginLogoListener = new LoginLogoListener(sdpListener);
        ControllerServer.controllerHandler.sendMsg(requestByte, ProtocolConstants.MANAGEMENT_DATA, loginLogoListener);
    }

    /**
     * 获取设置功能图片数据
     *
     * @param  sdpListener    内置回调函数
     */
    public static void sysLogo(SDPListener sdpListener) {
        // Same shape as loginLogo, with the method name "syslogo" and a SysLogoListener wrapper.
        byte[] requestByte = getRequestMap(null, "syslogo", ProtocolConstants.MANAGEMENT_DATA);
        SysLogoListener sysLogoListener = new SysLogoListener(sdpListener);
        ControllerServer.controllerHandler.sendMsg(requestByte, ProtocolConstants.MANAGEMENT_DATA, sysLogoListener);
    }
}
