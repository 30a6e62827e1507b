/*
 * Builds the request frames the client sends to its access server, with one static builder per
 * remote method name. Each builder fills a fresh HashMap of body fields, often the device uuid as
 * entityid and the refreshkey of the verifyV2 result held by the ExecutionMethod singleton, and
 * passes it to getRequestMap. getRequestMap serializes the map through DataManagement.requestParam
 * and puts a head from DataManagement.getHead before each chunk of at most PacketMaxSize bytes.
 * Most builders return those bytes, but thirdAuth, proxyapi and faceauth post them to
 * ControllerThread.controllerHandler, and verifyV2 returns the serialized body with no head.
 * Builders that read getVerifyV2() need a verifyV2 result stored first; only onlineV2 has a
 * fallback when none is stored.
 */
package com.talroria.sdp.util;

import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.text.TextUtils;

import com.talroria.idas.alice.core.encode.Base64;
import com.talroria.idas.alice.core.encode.Security;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.thread.ControllerThread;
import com.talroria.sdp.vo.AddressInfo;
import com.alibaba.fastjson.JSONObject;

import io.netty.util.internal.StringUtil;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no mutable state of its own: every method is static and builds a new map per call, while
 * shared state is read from ExecutionMethod and CommonUtils.
 */
public class InterfaceV2Method {

    private static final String TAG = "AIS-SDP";
    /**
     * Used only by getRequestMap as the chunk size; verifyV2 output is never split by it.
     */
    private static final int PacketMaxSize = 8 * 1024 - 4;  //8*1024-4


    /**
     * Builds the login body from device details, the encrypted password and a knock target chosen
     * from serverHost, serialized under method verifyV2. Unlike the other builders it skips
     * getRequestMap, so the JSON bytes come back without any head and are never split into
     * fragments.
     */
    public static byte[] verifyV2(
            String username,  //用户名
            String password,  //密码
            String mode,      //验证方式
            String jsonStr,
            String captcha,//验证码
            String serverHost,//域名或者IP
            String code,//传递参数
            String function, //功能模块
            String loginDomainParse
    ) {
        String addr = CommonUtils.getAddressInfo();
        AddressInfo addressInfo = new AddressInfo();
        if (!TextUtils.isEmpty(addr)) {
            addressInfo = JSONObject.parseObject(addr, AddressInfo.class);
        }
        String os = "Android" + android.os.Build.VERSION.RELEASE;

        // The Bluetooth device name serves as hostname. Apps targeting SDK 32 or above read it
        // from the default BluetoothAdapter, and older targets read the secure setting
        // bluetooth_name. The same choice is repeated in authorityresultV2, access and terminfo.
        int targetSdkVersion =  CommonUtils.context.getApplicationInfo().targetSdkVersion;
        LogUtils.e(TAG, "targetSdkVersion-----:" + targetSdkVersion);
        String devName      = "未知";
        if (targetSdkVersion > 31) {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            // With no adapter the name falls back to 未知, but getName or the setting may still
            // yield null, which is replaced where hostname is put below.
            devName = myDevice == null ? "未知" : myDevice.getName();
        } else {
            devName = Settings.Secure.getString(CommonUtils.context.getContentResolver(), "bluetooth_name");
        }
        String mac = CommonUtils.getNewMac();
        // A null MAC becomes an empty string, so the mac key always carries a string.
        if(TextUtils.isEmpty(mac)){
            mac ="";
        }
        String uuid = CommonUtils.getUuid();
        // authorityresultV2 sends the same client version string.
        String version = "3.8.7.131";
        String secret = CommonUtils.getSecret();
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("version", version);
        requestMap.put("mode", mode);
        requestMap.put("device", "client");
        requestMap.put("platform", "android");
        requestMap.put("username", username);
        // Only the output of Security.getEncryptString goes into the map; the plain password is
        // not stored in it.
        requestMap.put("password", Security.getEncryptString(password));
        // entityid and cpuid both carry the device uuid, and the uuid key set below carries it a
        // third time.
        requestMap.put("entityid", uuid);
        requestMap.put("cpuid", uuid);
        requestMap.put("diskid", "");
        // captcha, secret, code, function and data are added only when non-empty, so the server
        // sees those keys absent rather than empty.
        if (!StringUtil.isNullOrEmpty(captcha)) {
            requestMap.put("captcha", captcha);
        }

        requestMap.put("osversion", os);
        requestMap.put("hostname", StringUtil.isNullOrEmpty(devName) ? "未知" : devName);
        requestMap.put("mac", mac);
        try {
            // A serverHost containing a dot selects getIPHost(true), and one without a dot selects
            // getIPHost(false). A null serverHost throws here and, like any failure inside
            // getIPHost, leaves localip as an empty string.
            if(serverHost.indexOf(".")>-1) {
                requestMap.put("localip", CommonUtils.getIPHost(true));
            }else{
                requestMap.put("localip", CommonUtils.getIPHost(false));
            }
        }catch(Exception e){
            requestMap.put("localip", "");
        }

        requestMap.put("ipaddr", "");

        // When checkDomain accepts serverHost, knockdomain carries serverHost and knockaddr
        // carries loginDomainParse. Otherwise serverHost goes into knockaddr and knockdomain is
        // sent empty.
        if (CommonUtils.checkDomain(serverHost)) {
            requestMap.put("knockaddr", loginDomainParse);
            requestMap.put("knockdomain", serverHost);
        } else {
            requestMap.put("knockdomain", "");
            requestMap.put("knockaddr", serverHost);
        }
        requestMap.put("uuid", uuid);
        requestMap.put("osbuild", os);

        if (!StringUtil.isNullOrEmpty(secret)) {
            requestMap.put("secret", secret);
        }

        if (!StringUtil.isNullOrEmpty(code)) {
            requestMap.put("code", code);
        }
        if (!StringUtil.isNullOrEmpty(function)) {
            requestMap.put("function", function);
        }
        if(!TextUtils.isEmpty(jsonStr)){
            requestMap.put("data", jsonStr);
        }
        String requestStr = DataManagement.requestParam("verifyV2", requestMap);
        // The logged figure counts characters, not the bytes returned below. The two differ once
        // the body holds non-ASCII text: 未知 is 2 characters but 6 UTF-8 bytes.
        LogUtils.d(TAG, "verifyV2请求参数长度：" + requestStr.length());
        return requestStr.getBytes();
    }

    /**
     * Sends code and state with the stored refreshkey. getVerifyV2() is dereferenced without a
     * null check, so a verifyV2 result must already be stored in ExecutionMethod.
     */
    public static byte[] challengeV2(
            String code,  //验证方式
            String state
    ) {
        Map<String, Object> requestMap = new HashMap<>();  //封装body参数
        requestMap.put("refreshkey", ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("code", code);
        requestMap.put("state", state);

        //获取请求的帧数据
        return getRequestMap(requestMap, "challengeV2", ProtocolConstants.ACCESS_KEY);
    }

    /**
     * otp, sms and email build the same four fields and differ only in the method name passed to
     * getRequestMap.
     */
    public static byte[] otp(
            String code,  //验证方式
            String multiauth
    ) {
        Map<String, Object> requestMap = new HashMap<>();  //封装body参数
        requestMap.put("refreshkey", ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("code", code);
        requestMap.put("multiauth", multiauth);

        //获取请求的帧数据
        return getRequestMap(requestMap, "otp", ProtocolConstants.ACCESS_KEY);
    }

    public static byte[] sms(
            String code,  //验证方式
            String multiauth
    ) {

        Map<String, Object> requestMap = new HashMap<>();  //封装body参数
        requestMap.put("refreshkey", ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("code", code);
        requestMap.put("multiauth", multiauth);
        //获取请求的帧数据
        return getRequestMap(requestMap, "sms", ProtocolConstants.ACCESS_KEY);
    }

    public static byte[] email(
            String code,  //验证方式
            String multiauth
    ) {

        Map<String, Object> requestMap = new HashMap<>();  //封装body参数
        requestMap.put("refreshkey", ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("code", code);
        requestMap.put("multiauth", multiauth);

        //获取请求的帧数据
        return getRequestMap(requestMap, "email", ProtocolConstants.ACCESS_KEY);
    }

    /**
     * This is the single-account form of goldbank; goldBank below sends a list with isdelay and
     * applyreason under the same method name.
     */
    public static byte[] goldbank(
            String apmainacctid
    ) {

        Map<String, Object> requestMap = new HashMap<>();  //封装body参数
        requestMap.put("refreshkey", ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("apmainacctid", apmainacctid);

        //获取请求的帧数据
        return getRequestMap(requestMap, "goldbank", ProtocolConstants.ACCESS_KEY);
    }

    /**
     * Sends the token with device details and the stored address info. Unlike verifyV2, hostname
     * goes in exactly as read and may be null, and mac is not replaced when empty.
     */
    public static byte[] authorityresultV2(
        String token
    ) {
        String addr = CommonUtils.getAddressInfo();
        // With no stored address JSON a blank AddressInfo is used, so ipaddr, province, city,
        // longitude and latitude carry whatever its getters return on a fresh instance.
        AddressInfo addressInfo = new AddressInfo();
        if (!TextUtils.isEmpty(addr)) {
            addressInfo = JSONObject.parseObject(addr, AddressInfo.class);
        }
        String os = "Android" + android.os.Build.VERSION.RELEASE;
        int targetSdkVersion =  CommonUtils.context.getApplicationInfo().targetSdkVersion;
        LogUtils.e(TAG, "targetSdkVersion-----:" + targetSdkVersion);
        String devName      = "未知";
        if (targetSdkVersion > 31) {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            devName = myDevice == null ? "未知" : myDevice.getName();
        } else {
            devName = Settings.Secure.getString(CommonUtils.context.getContentResolver(), "bluetooth_name");
        }
        String mac = CommonUtils.getNewMac();

        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("device", "client");
        requestMap.put("platform", "android");
        requestMap.put("refreshkey", ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("token", token);
        requestMap.put("osversion", os);
        requestMap.put("cpuid", CommonUtils.getUuid());
        requestMap.put("diskid", "");
        requestMap.put("hostname", devName);
        requestMap.put("mac", mac);
        requestMap.put("ipaddr", addressInfo.getIp());
        requestMap.put("province", addressInfo.getProvince());
        requestMap.put("city", addressInfo.getCity());
        requestMap.put("longitude", addressInfo.getLongitude());
        requestMap.put("latitude", addressInfo.getLatitude());
        requestMap.put("version", "3.8.7.131");  //传入aar的版本号
        //获取请求的帧数据
        return getRequestMap(requestMap, "authorityresultV2", ProtocolConstants.ACCESS_KEY);
    }

    /**
     * The version key here carries the OS string, not the client version sent by verifyV2; a
     * release of 13 gives Android13.
     */
    public static byte[] accesspolicyV2() {
        String os = "Android" + android.os.Build.VERSION.RELEASE;
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("refreshkey", ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("platform", "android");
        requestMap.put("version", os);
        //获取请求的帧数据
        return getRequestMap(requestMap, "accesspolicyV2", ProtocolConstants.ACCESS_KEY);
    }

    /**
     * The caller's entries are copied after the base keys, so a caller key of refreshkey, entityid
     * or hostname replaces the value set here. map must be non-null.
     */
    public static byte[] access(Map<String, Object> map) {
        int targetSdkVersion =  CommonUtils.context.getApplicationInfo().targetSdkVersion;
        LogUtils.e(TAG, "targetSdkVersion-----:" + targetSdkVersion);
        String devName      = "未知";
        if (targetSdkVersion > 31) {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            devName = myDevice == null ? "未知" : myDevice.getName();
        } else {
            devName = Settings.Secure.getString(CommonUtils.context.getContentResolver(), "bluetooth_name");
        }
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("refreshkey", ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("hostname", devName);
        // An empty map skips the loop and sends only the three base keys.
        if (map.size() > 0) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                requestMap.put(entry.getKey(), entry.getValue());
            }
        }
        //获取请求的帧数据
        return getRequestMap(requestMap, "access", ProtocolConstants.ACCESS_KEY);
    }

    /**
     * devicebind and devicebinWithReason share the method name devicebind: this one sends
     * defaultbind 1, the other sends applyreason instead.
     */
    public static byte[] devicebind() {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("refreshkey", ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("defaultbind", 1);
        //获取请求的帧数据
        return getRequestMap(requestMap, "devicebind", ProtocolConstants.ACCESS_KEY);
    }

    public static byte[] devicebinWithReason(String reason) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("refreshkey", ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("applyreason", reason);

        //获取请求的帧数据
        return getRequestMap(requestMap, "devicebind", ProtocolConstants.ACCESS_KEY);
    }

    public static byte[] onlineV2() {
        Map<String, Object> requestMap = new HashMap<>();
        // This is the only builder that tolerates a missing verifyV2 result; it then takes the
        // refreshkey from CommonUtils.getRefresh().
        if (ExecutionMethod.getInstance().getVerifyV2() == null) {
           requestMap.put("refreshkey", CommonUtils.getRefresh());
        }else{
            requestMap.put("refreshkey", ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
        }
        requestMap.put("entityid", CommonUtils.getUuid());

        //获取请求的帧数据
        return getRequestMap(requestMap, "onlineV2", ProtocolConstants.ACCESS_KEY);
    }

    /**
     * Sends the user id, location and device details, plus extra keys driven by
     * ExecutionMethod.getCheck(). It is framed with protocol 8 rather than a ProtocolConstants
     * value, and it needs a stored verifyV2 result for getUserid.
     */
    public static byte[] terminfo() {
        String addr = CommonUtils.getAddressInfo();
        AddressInfo addressInfo = new AddressInfo();
        if (!TextUtils.isEmpty(addr)) {
            addressInfo = JSONObject.parseObject(addr, AddressInfo.class);
        }
        String mac = CommonUtils.getNewMac();
        int targetSdkVersion =  CommonUtils.context.getApplicationInfo().targetSdkVersion;
        LogUtils.e(TAG, "targetSdkVersion-----:" + targetSdkVersion);
        String devName      = "未知";
        if (targetSdkVersion > 31) {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            devName = myDevice == null ? "未知" : myDevice.getName();
        } else {
            devName = Settings.Secure.getString(CommonUtils.context.getContentResolver(), "bluetooth_name");
        }
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userid", ExecutionMethod.getInstance().getVerifyV2().getUserid());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("ipaddr", addressInfo.getIp());
        requestMap.put("province", addressInfo.getProvince());
        requestMap.put("city", addressInfo.getCity());
        requestMap.put("mac", mac);

        requestMap.put("hostname", devName);

        //遍历
        List<String> check = ExecutionMethod.getInstance().getCheck();
        // Only the entries screenlock and clienttime add keys. Other entries are ignored, a
        // repeated entry rewrites the same key, and a null or empty list adds nothing.
        if (check != null && check.size() > 0) {
            for (String checkstr : check) {
                if (checkstr.equals("screenlock")) {
                    // screenlock is sent as the boolean from CommonUtils.isSecured1().
                    boolean islock = CommonUtils.isSecured1();
                    requestMap.put("screenlock", islock);
                }
                if (checkstr.equals("clienttime")) {
                    // clienttime is the device's local time in the default time zone. A new
                    // formatter is made on each call, so no SimpleDateFormat, which is not
                    // thread-safe, is shared.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
                    requestMap.put("clienttime", sdf.format(new Date()));
                }
            }
        }
        //获取请求的帧数据
        return getRequestMap(requestMap, "terminfo", 8);
    }

    /**
     * Reads no stored login state; only the given version name and user name are sent.
     */
    public static byte[] version(String userName, String versionName) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("version", versionName);
        requestMap.put("device", "clent");
        requestMap.put("platform", "android");
        requestMap.put("username", userName);
        //获取请求的帧数据
        return getRequestMap(requestMap, "version", ProtocolConstants.ACCESS_KEY);
    }

    //获取要请求的帧数据
    private static byte[] getRequestMap(Map<String, Object> requestMap, String mothod, int protocol) {
        // Builds one frame: the head from DataManagement.getHead followed by the JSON body. A body
        // over PacketMaxSize (8 * 1024 bytes minus the 4-byte head) is cut into frames, returned
        // back to back: each has its own head, with 1 in the second head argument, and 1 in the
        // third on all but the last.
        String requestStr = DataManagement.requestParam(mothod, requestMap);
        // getBytes uses the platform default charset, UTF-8 on Android, so the sizes below are
        // bytes. For example, a 20000-byte body gives totalPage = (20000 + 8187) / 8188 = 3,
        // chunks of 8188, 8188 and 3624 bytes, and a 20012-byte buffer.
        byte[] allbyte = requestStr.getBytes();
        // The ceiling division gives 0 for an empty body; Math.max keeps one frame, so even an
        // empty payload gets a head.
        int totalPage = Math.max(1, (allbyte.length + PacketMaxSize - 1) / PacketMaxSize);
        // Four bytes are reserved per head, so getHead must return exactly four bytes. A longer
        // head overflows the buffer, and a shorter one leaves trailing zero bytes in the returned
        // array.
        ByteBuffer buf = ByteBuffer.allocate(allbyte.length + totalPage * 4);
        for (int i = 0; i < totalPage; i++) {
            // Math.min trims the last chunk to the bytes left; every earlier chunk is a full
            // PacketMaxSize.
            byte[] sendB = Arrays.copyOfRange(allbyte, i * PacketMaxSize, Math.min(allbyte.length, (i + 1) * PacketMaxSize));
            // The first argument is always 0, and the last is this frame's payload length, not the
            // length of the whole body.
            buf.put(DataManagement.getHead(0, totalPage > 1 ? 1 : 0, i < totalPage - 1 ? 1 : 0, protocol, sendB.length));
            buf.put(sendB);
        }
        LogUtils.d(TAG, mothod + "发送请求参数长度：" + allbyte.length);
        // buf.array() returns the whole backing array, which equals the frames only because the
        // allocation matched their total size exactly.
        return buf.array();
    }


    /**
     * The frames getRequestMap builds, fragments included, handed straight to the controller
     * handler instead of being returned.
     */
    private static void getFragmentRequestMap(Map<String, Object> requestMap, String mothod, int protocol) {
        // Callers of thirdAuth, proxyapi and faceauth get no bytes back. The static
        // controllerHandler is dereferenced directly, so it must exist before any of them run, and
        // all fragments reach it in one call.
        ControllerThread.controllerHandler.sendMsg(getRequestMap(requestMap, mothod, protocol));
    }

    //多因子获取配置
    public static byte[] multiauthconfig(String userName) {
        Map<String, Object> requestMap = new HashMap<>();  //封装body参数
        requestMap.put("username", userName);
        //获取请求的帧数据
        return getRequestMap(requestMap, "multiauthconfig", ProtocolConstants.ACCESS_KEY);
    }

    //延时接口
    public static byte[] goldBank(Object[] apmainacctidlist, boolean isdelay, String applyreason){
        // apmainacctidlist is stored as the array itself for requestParam to serialize, and
        // multiauth is always sent empty here.
        Map<String, Object> requestMap = new HashMap<>();  //封装body参数
        requestMap.put("refreshkey", ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("multiauth", "");
        requestMap.put("apmainacctidlist", apmainacctidlist);
        requestMap.put("isdelay", isdelay);
        requestMap.put("applyreason", applyreason);
        //获取请求的帧数据
        return getRequestMap(requestMap, "goldbank", ProtocolConstants.ACCESS_KEY);
    }

    //重新下发验证结果
    public static byte[] goldBankVerifyV2() {
        // Uses the same body and method name as regainrspVerifyV2, so both produce identical
        // frames.
        Map<String, Object> requestMap = new HashMap<>();  //封装body参数
        requestMap.put("interface", "verifyV2");
        //获取请求的帧数据
        return getRequestMap(requestMap, "regainrsp", ProtocolConstants.ACCESS_KEY);
    }

    //重新下发验证结果
    public static byte[] regainrspVerifyV2() {
        Map<String, Object> requestMap = new HashMap<>();  //封装body参数
        requestMap.put("interface", "verifyV2");
        //获取请求的帧数据
        return getRequestMap(requestMap, "regainrsp", ProtocolConstants.ACCESS_KEY);
    }

    //用于免密设备绑定申请结果获取
    public static byte[] devicebindcheck(String code, String entityid, String multiauth, String userid) {
        // entityid and userid come from the caller instead of stored login state, and the frame
        // uses ProtocolConstants.MANAGEMENT_DATA. accountextensioncheck and creditdevicecheck
        // follow the same shape.
        Map<String, Object> requestMap = new HashMap<>();  //封装body参数
        requestMap.put("code", code);
        requestMap.put("entityid", entityid);
        requestMap.put("multiauth", multiauth);
        requestMap.put("userid", userid);
        //获取请求的帧数据
        return getRequestMap(requestMap, "devicebindcheck", ProtocolConstants.MANAGEMENT_DATA);
    }

    //第三方认证
    public static void thirdAuth(){
        // Every request part comes from the third-party settings held by ExecutionMethod, so they
        // must be stored there before this is called. header is passed through unchanged.
        String requrl = ExecutionMethod.getInstance().getThirdRequrl();
        String method = ExecutionMethod.getInstance().getThirdMethod();
        Object header = ExecutionMethod.getInstance().getThirdHeader();
        Object body = ExecutionMethod.getInstance().getThirdAuthData();
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("version", "v1.0");
        requestMap.put("platform", "android");
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("requrl", requrl);
        requestMap.put("method", method);
        requestMap.put("header", header);
        // A String body that parses as a JSON object is sent as data. Any other String, for
        // example a=1&b=2, is Base64-encoded into dataString with isString true and no data key. A
        // non-String body goes into data as is, and null becomes an empty data string.
        if(body!=null) {
            if (body instanceof String) {
                try {
                    JSONObject.parseObject(body.toString());
                    requestMap.put("data", body);
                } catch (Exception e) {
                    LogUtils.e(TAG, "thirdAuth body not json");
                    requestMap.put("isString", true);
                    requestMap.put("dataString", Base64.encode2String(body.toString()));
                }
            } else {
                requestMap.put("data", body);
            }
        }else{
            requestMap.put("data", "");
        }
        getFragmentRequestMap(requestMap,"thirdauth",ProtocolConstants.ACCESS_KEY);
    }

    /**
     * Applies the same body rules as thirdAuth, but every part comes from the arguments and the
     * frames are returned instead of sent.
     */
    public static byte[] thirdAuthCheckCode(String requrl, String method, String header, int reqType, Object body){
        Map<String, Object> headerMap = null;
        // An empty header, or one that fails to parse as JSON, starts from an empty map, so a bad
        // header never stops the request.
        if(TextUtils.isEmpty(header)){
            headerMap = new HashMap<>();
        }else{
            try {
                headerMap = JSONObject.parseObject(header, Map.class);
            }catch (Exception e){
                e.printStackTrace();
                LogUtils.e(TAG, "verifyV3 解析header json 失败");
                headerMap = new HashMap<>();
            }
        }
        // Content-Type is set after parsing and so replaces any value from header: reqType 1
        // selects form encoding, and every other value selects JSON.
        if(reqType == 1) {
            headerMap.put("Content-Type","application/x-www-form-urlencoded");
        }else{
            headerMap.put("Content-Type","application/json");
        }
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("version", "v1.0");
        requestMap.put("platform", "android");
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("requrl", requrl);
        requestMap.put("method", method);
        // Converting with JSONObject.toJSON lets the header serialize as a nested object.
        requestMap.put("header", JSONObject.toJSON(headerMap));
        if(body!=null) {
            if (body instanceof String) {
                try {
                    JSONObject.parseObject(body.toString());
                    requestMap.put("data", body);
                } catch (Exception e) {
                    LogUtils.e(TAG, "thirdAuthCheckCode body not json");
                    requestMap.put("isString", true);
                    requestMap.put("dataString", Base64.encode2String(body.toString()));
                }
            } else {
                requestMap.put("data", body);
            }
        }else{
            requestMap.put("data", "");
        }
        //获取请求的帧数据
        return getRequestMap(requestMap, "thirdauthcheckcode", ProtocolConstants.ACCESS_KEY);
    }

    /**
     * Builds the same body as thirdAuth from the same ExecutionMethod settings, differing only in
     * the method name proxyapi.
     */
    public static void proxyapi(){
        String requrl = ExecutionMethod.getInstance().getThirdRequrl();
        String method = ExecutionMethod.getInstance().getThirdMethod();
        Object header = ExecutionMethod.getInstance().getThirdHeader();
        Object body = ExecutionMethod.getInstance().getThirdAuthData();
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("version", "v1.0");
        requestMap.put("platform", "android");
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("requrl", requrl);
        requestMap.put("method", method);
        requestMap.put("header", header);
        if(body!=null) {
            if (body instanceof String) {
                try {
                    JSONObject.parseObject(body.toString());
                    requestMap.put("data", body);
                } catch (Exception e) {
                    LogUtils.e(TAG, "proxyapi body not json");
                    requestMap.put("isString", true);
                    requestMap.put("dataString", Base64.encode2String(body.toString()));
                }
            } else {
                requestMap.put("data", body);
            }
        }else{
            requestMap.put("data", "");
        }
        //上传分片
        getFragmentRequestMap(requestMap,"proxyapi",ProtocolConstants.ACCESS_KEY);
    }

    /**
     * Every field comes from the caller, and the ak argument travels under the key accesskey.
     */
    public static byte[] accountextension(String userid, String ak, String entityid){
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userid", userid);
        requestMap.put("accesskey", ak);
        requestMap.put("entityid", entityid);
        //获取请求的帧数据
        return getRequestMap(requestMap, "accountextension", ProtocolConstants.MANAGEMENT_DATA);
    }

    public static byte[] accountextensioncheck(String code, String entityid, String multiauth, String userid){
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("code", code);
        requestMap.put("entityid", entityid);
        requestMap.put("multiauth", multiauth);
        requestMap.put("userid", userid);
        //获取请求的帧数据
        return getRequestMap(requestMap, "accountextensioncheck", ProtocolConstants.MANAGEMENT_DATA);
    }

    /**
     * Unlike verifyV2, captcha is put even when null or empty; the password is encrypted the same
     * way.
     */
    public static byte[] checkpwd(String username, String password, String mode, String captcha){
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("username", username);
        requestMap.put("password", Security.getEncryptString(password));
        requestMap.put("mode", mode);
        requestMap.put("captcha", captcha);
        //获取请求的帧数据
        return getRequestMap(requestMap, "checkpwd", ProtocolConstants.ACCESS_KEY);
    }

    /**
     * The rates are sent as the caller's strings, under method log and with protocol 8, like
     * terminfo.
     */
    public static byte[] sendLog(String upRate, String downRate){
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("uprate", upRate);
        requestMap.put("downrate", downRate);
        //获取请求的帧数据
        return getRequestMap(requestMap, "log", 8);
    }

    /**
     * Sends an empty body; the result still carries one head, since getRequestMap never builds
     * zero frames.
     */
    public static byte[] goldbankdelay(){
        Map<String, Object> requestMap = new HashMap<>();
        //封装body参数
        byte[] requestDate = getRequestMap(requestMap, "goldbankdelay",ProtocolConstants.ACCESS_KEY);
        return requestDate;
    }

    public static byte[] resgroup(){
        Map<String, Object> requestMap = new HashMap<>();
        //封装body参数
        return getRequestMap(requestMap, "resgroup", ProtocolConstants.AVAILABLE_RES);
    }

    /**
     * resid is stored as the caller's array, and like resgroup the frame uses
     * ProtocolConstants.AVAILABLE_RES.
     */
    public static byte[] addcomres(String userId, Object[] resId){
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userid", userId);
        requestMap.put("resid", resId);
        //获取请求的帧数据
        return getRequestMap(requestMap, "addcomres", ProtocolConstants.AVAILABLE_RES);
    }

    //轮播图获取
    public static byte[] slideshow(){
        Map<String, Object> requestMap = new HashMap<>();
        return getRequestMap(requestMap, "slideshow", ProtocolConstants.MANAGEMENT_DATA);
    }

    //获取申诉
    public static byte[] queryappealapplylist(String userName, int page, int pageSize){
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("username", userName);
        requestMap.put("page", page);
        requestMap.put("pagesize", pageSize);
        //获取请求的帧数据
        return getRequestMap(requestMap, "queryappealapplylist", ProtocolConstants.ACCESS_KEY);
    }

    //管理员审批申诉
    public static byte[] approveappealapply(String userName, List<String> ids, int status){
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("username", userName);
        // ids must be non-null because toArray is called on it; an empty list sends an empty
        // array.
        requestMap.put("ids", ids.toArray());
        requestMap.put("status", status);
        //获取请求的帧数据
        return getRequestMap(requestMap, "approveappealapply", ProtocolConstants.ACCESS_KEY);
    }

    //获取金行申诉审批列表
    public static byte[] gbqueryappeallist(String userName, int page, int pageSize){
        // The request goes out under the method name gbqueryapplylist.
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("username", userName);
        requestMap.put("page", page);
        requestMap.put("pagesize", pageSize);
        //获取请求的帧数据
        return getRequestMap(requestMap, "gbqueryapplylist", ProtocolConstants.ACCESS_KEY);
    }

    //金行审批申诉
    public static byte[] gbapproveappeal(String userName, List<String> ids, int status){
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("username", userName);
        // ids must be non-null for toArray, and the request goes out under the method name
        // gbapproveapply.
        requestMap.put("ids", ids.toArray());
        requestMap.put("status", status);
        //获取请求的帧数据
        return getRequestMap(requestMap, "gbapproveapply", ProtocolConstants.ACCESS_KEY);
    }

    /**
     * 人脸匹配
     * @param entityid
     * @param multiauth
     * @param code
     * @param state
     */
    public static void faceauth(String entityid, String  multiauth,String code, String uuid, int state){
        // The request is posted to the controller handler under method facematch, with state sent
        // as an int.
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("entityid", entityid);
        requestMap.put("multiauth", multiauth);
        requestMap.put("code", code);
        requestMap.put("uuid", uuid);
        requestMap.put("state", state);
        getFragmentRequestMap(requestMap,"facematch",ProtocolConstants.ACCESS_KEY);
    }

    //更新sim卡
    public static byte[] challengeV2Simcard(String state) {
        // Works like challengeV2 but sends no code key, and likewise needs a stored verifyV2
        // result.
        Map<String, Object> requestMap = new HashMap<>();  //封装body参数
        requestMap.put("refreshkey", ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
        requestMap.put("entityid", CommonUtils.getUuid());
        requestMap.put("state", state);
        //获取请求的帧数据
        return getRequestMap(requestMap, "challengeV2Simcard", ProtocolConstants.ACCESS_KEY);
    }


    public static byte[] ratelimit() {
        // Sends an empty body and is the only builder framed with
        // ProtocolConstants.NETWORK_CONFIG.
        Map<String, Object> requestMap = new HashMap<>();  //封装body参数
        //获取请求的帧数据
        return getRequestMap(requestMap, "ratelimit", ProtocolConstants.NETWORK_CONFIG);
    }

    public static byte[] creditdevice(int type, String entityid, String reason) {
        Map<String, Object> requestMap = new HashMap<>();
        // type is sent as an int, and the frame uses ProtocolConstants.MANAGEMENT_DATA.
        requestMap.put("type", type);
        requestMap.put("entityid", entityid);
        requestMap.put("reason", reason);
        //获取请求的帧数据
        return getRequestMap(requestMap, "creditdevice", ProtocolConstants.MANAGEMENT_DATA);
    }

    public static byte[] creditdevicecheck(String code, String entityid, String multiauth, String userid) {
        Map<String, Object> requestMap = new HashMap<>();  //封装body参数
        requestMap.put("code", code);
        requestMap.put("entityid", entityid);
        requestMap.put("multiauth", multiauth);
        requestMap.put("userid", userid);
        //获取请求的帧数据
        return getRequestMap(requestMap, "creditdevicecheck", ProtocolConstants.MANAGEMENT_DATA);
    }
}
