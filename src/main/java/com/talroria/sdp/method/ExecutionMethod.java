/*
 * Holds the client's session state in one shared object and acts on a status code from the caller
 * plus a server-supplied next command. exMethod branches on nowCode. Code 1 with method "online"
 * gathers location, device name and app version and sends them through ControllerInterface.
 * CREATE_CHANNEL_SUCCESS routes by nextcmd either to ControllerInterfaceV2 calls or to a Message
 * posted to CommonUtils.appHandler, CONTROLLER_CONNECT starts a ControllerThread, and
 * GOLD_BANK_DELAY unwraps stored data and notifies tabHandler. Callers must fill context, nextcmd,
 * verifyV2, check and the credentials through the setters before calling exMethod, because the
 * branches read them from the instance rather than from parameters.
 */
package com.talroria.sdp.method;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.talroria.sdp.api.ControllerInterface;
import com.talroria.sdp.api.ControllerInterfaceV2;
import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.thread.ControllerThread;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.vo.AddressInfo;
import com.talroria.sdp.vo.DNSParsePair;
import com.talroria.sdp.vo.DNSRecord;
import com.talroria.sdp.vo.DataCenter;
import com.talroria.sdp.vo.VerifyV2;
import com.alibaba.fastjson.JSONObject;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecutionMethod {
    private static ExecutionMethod executionMethod = null;
    /**
     * Session values written through the setters and read by exMethod; knockHost, knockPort,
     * controllerHost and controllerPort feed the connection getters and their fallbacks. devName
     * is hidden by a local variable of the same name in exMethod, so the online branch never
     * writes this field.
     */
    private String userid,username,refreshkey,method,state,password,knockHost,controllerHost,knockPort,controllerPort,nextcmd,data,onlineType,devName;
    public String goldBankExpireTime="2015-03-13 11:13:01";
    public String accessAddr = "",dvbindmsg = "",dvbindapproveadvice = "";
    private VerifyV2 verifyV2;
    private Context context;
    private boolean isShowBind = false,isDisposal = false;
    public boolean pwdstate = false,isSpareAuth = false;
    private List<String> check;
    /**
     * Public collections are shared by every caller through the single instance, so any change
     * made by one caller is seen by all others.
     */
    public Map<String, Object> gwChannelMap = new HashMap<>();//通道map
    public List<String> vaddrList = new ArrayList<>();  //虚拟IP
    public List<String> allowedAppPackageNames = new ArrayList<>(); //应用分流允许包名
    public List<String> disAllowedAppPackageNames = new ArrayList<>();//应用分流禁止包名
    public List<String> routeList = new ArrayList<>(); //虚拟路由
    public List<String> dnsList = new ArrayList<>(); //虚拟DNS
    public boolean LOGIN_OUT = false;
    public int resetConnectNUm= 0;//服务开启时连接的次数
    public List<Socket> sockets = new ArrayList<>();
    public List<DNSRecord> dnsRecordList = new ArrayList<>();
    public String scanResult;
    public String openPackageName = "";
    public String loginDomainParse;//controller域名dns解析结果
    public String refreshkeyDomainParse;//keepalive域名dns解析结果
    public Object thirdAuthData,thirdHeader;
    public String thirdRequrl,thirdMethod,thirdAcct,gwtype;
    public boolean isAE,gwStatus;
    private String goldBankData;
    private String proxyHeader,proxyStatusCode;
    private Object proxyData;
    private boolean isSocks = false;
    private String comment;
    public Map<String,Object> faceRltMap = new HashMap<>();
    /**
     * These rates start at 10240 and nothing in this class changes them; any update comes from
     * outside through the public fields.
     */
    public int uprate = 10240,dwrate = 10240;
    private List<DNSParsePair> dnsParsePairs = new ArrayList<>();//响应域名解析
    private String dnsFakeIpS = "198.18.0.1";
    private String dnsFakeIpv6S = "2001:0db8:85a3:0000:0000:8a2e:037:7334";
    public boolean policySwitch = false,isShowNewBind = false;

    public List<DataCenter> dataCenters=new ArrayList<>();
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call, so all state below lives in one place for the whole process.
     */
    public static ExecutionMethod getInstance() {
        if (executionMethod == null) {
            executionMethod = new ExecutionMethod();
        }
        return executionMethod;
    }

    /**
     * @param nowCode 当前的状态值
     * @param receivedMethod web端下发的方法
     */
    public void exMethod(int nowCode, String receivedMethod) {
        // A nowCode that matches none of the cases does nothing. receivedMethod is examined only
        // for code 1, where it must be non-null because equals is called on it.
        switch (nowCode) {
            case 1:
                if (receivedMethod.equals("online")) {
                    String addr = CommonUtils.getAddressInfo();
                    AddressInfo addressInfo = new AddressInfo();
                    // When no address string is available, the freshly constructed AddressInfo is
                    // kept, so ControllerOnline receives whatever a new AddressInfo holds instead
                    // of parsed values.
                    if (!TextUtils.isEmpty(addr)) {
                        addressInfo = JSONObject.parseObject(addr, AddressInfo.class);
                    }
                    int targetSdk = CommonUtils.context.getApplicationInfo().targetSdkVersion;
                    LogUtils.e("AIS-SDP","targetSdkVersion-----:"+targetSdk);
                    String devName = "未知";
                    // Above target SDK 31 the name comes from the Bluetooth adapter. At 31 or
                    // below it is read from the secure setting, which returns null when the key is
                    // absent, replacing the default name with null.
                    if (targetSdk>31) {
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // 设备无蓝牙时保留默认名称
                        if (bluetoothAdapter != null) {
                            devName = bluetoothAdapter.getName();
                        }
                    } else{
                        devName = Settings.Secure.getString(CommonUtils.context.getContentResolver(), "bluetooth_name");
                    }

                    // This uses the instance context set through setContext, while the lines above
                    // use CommonUtils.context; both must be set before this branch runs or a
                    // NullPointerException follows.
                    String pkName = context.getPackageName();
                    try {
                        versionName = context.getPackageManager().
                                getPackageInfo(pkName, 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The stored method field is passed here, not receivedMethod, so setMethod
                    // must have been called beforehand.
                    ControllerInterface.getInstance().ControllerOnline(method, userid, username, refreshkey, addressInfo.getIp(), addressInfo.getProvince(), addressInfo.getCity(), addressInfo.getLongitude(), addressInfo.getLatitude(), CommonUtils.getNewMac(),devName,versionName);
                }
                break;
            case ProtocolConstants.CREATE_CHANNEL_SUCCESS://使用接口v2认证方式
                // One Message is built per call. Each nextcmd branch below sends it at most once,
                // and branches that call ControllerInterfaceV2 leave it unused.
                Message message = new Message();
                // nextcmd must be non-null here, because switching on a null String throws. Values
                // not listed fall through without any action.
                switch (nextcmd) {
                    case "challengeV2"://发送认证挑战结果
                        // The state from verifyV2 is copied into the shared state before the
                        // message is posted, so the handler can read it through getState. verifyV2
                        // must already be set.
                        getInstance().setState(verifyV2.getState());
                        message.what = ProtocolConstants.CHALLENGE_AUTH;
                        CommonUtils.appHandler.sendMessage(message);
                        break;
                    case "challengeV2Simcard"://发送认证挑战结果
                        getInstance().setState(verifyV2.getState());
                        message.what = ProtocolConstants.CHALLENGEV2_SIMCARD;
                        CommonUtils.appHandler.sendMessage(message);
                        break;
                    case "otp":
                        message.what = ProtocolConstants.OTP;
                        CommonUtils.appHandler.sendMessage(message);
                        break;
                    case "sms":
                        message.what = ProtocolConstants.SMS;
                        CommonUtils.appHandler.sendMessage(message);
                        break;
                    case "email":
                        message.what = ProtocolConstants.EMAIL;
                        CommonUtils.appHandler.sendMessage(message);
                        break;
                    case "accesspolicyV2"://应用策略
                        ControllerInterfaceV2.getInstance().accesspolicyV2();
                        break;
                    case "onlineV2"://上线
                        ControllerInterfaceV2.getInstance().onlineV2();
                        // The rate limit request always follows the online request within the same
                        // call.
                        ControllerInterfaceV2.getInstance().ratelimit();
                        break;
                    case "goldbank"://银行金库结果
                        // A regain result skips the UI and goes straight to the follow-up
                        // verification; otherwise GOLD_BANK is posted for the app to handle.
                        if (verifyV2.isRegain())
                            ControllerInterfaceV2.getInstance().goldBankVerifyV2();
                        else {
                            message.what = ProtocolConstants.GOLD_BANK;
                            CommonUtils.appHandler.sendMessage(message);
                        }
                        break;
                    case "regainrsp"://特权业务认证结果
                        ControllerInterfaceV2.getInstance().regainrspVerifyV2();
                        break;
                    case "thirdauth":
                        ControllerInterfaceV2.getInstance().thirdAuth();
                        break;
                    case "devicebind"://设备绑定
                        // When isShowBind is true the app is asked to show the bind screen first;
                        // when it is false the bind request is sent directly without user
                        // involvement.
                        if (isShowBind) {
                            message.what = ProtocolConstants.SHOW_DEVICE_BIND;
                            CommonUtils.appHandler.sendMessage(message);
                        } else {
                            ControllerInterfaceV2.getInstance().devicebind();
                        }
                        break;
                    case "proxyapi":
                        ControllerInterfaceV2.getInstance().proxyApi();
                        break;
                    case "access":
                        // A new map is built on each call, and an empty map is still sent when
                        // check is null or empty. For example, check =
                        // ["screenlock","clienttime","screenlock"] yields exactly two keys, with
                        // screenlock holding the last lookup. Entries other than these two names
                        // are ignored.
                        Map<String, Object> requestmap = new HashMap<>();
                        if (check != null && check.size() > 0) {
                            for (String checkstr : check) {
                                if (checkstr.equals("screenlock")) {
                                    boolean islock = CommonUtils.isSecured1();
                                    requestmap.put("screenlock", islock);
                                }
                                if (checkstr.equals("clienttime")) {
                                    // The client time is formatted as a 24-hour timestamp in the
                                    // device's default time zone.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String clienttime = sdf.format(new Date());
                                    requestmap.put("clienttime", clienttime);
                                }
                            }
                        }
                        ControllerInterfaceV2.getInstance().access(requestmap);
                        break;
                }
                break;
            case ProtocolConstants.CONTROLLER_CONNECT:
                // Every call starts a separate thread. The host falls back to knockHost and the
                // port to a fixed default when they are unset, as the getters below show.
                ControllerThread controllerThread = new ControllerThread(context, getControllerHost(), getControllerPort());
                controllerThread.start();
                break;
            case ProtocolConstants.GOLD_BANK_DELAY:
                switch (nextcmd){
                    case "goldbank"://特权账户
                        // The branch does nothing unless goldBankData holds JSON with an
                        // apmainacctlist entry.
                        if (!TextUtils.isEmpty(goldBankData)) {
                            JSONObject jsonObject = JSONObject.parseObject(goldBankData);
                            if (jsonObject.getString("apmainacctlist") != null) {
                                // goldBankData is overwritten with the inner apmainacctlist value,
                                // so later readers of getGoldBankData get the list string rather
                                // than the full payload.
                                getInstance().setGoldBankData(jsonObject.getString("apmainacctlist"));
                                // handleMessage is called directly rather than sendMessage, so the
                                // handler runs synchronously on the current thread before exMethod
                                // returns.
                                CommonUtils.tabHandler.handleMessage(CommonUtils.getMessage(Constants.RltCode.GOLD_BANK_DELAY_RLT
                                        , ""));
                            }
                        }
                        break;
                }
                break;
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * This field is written only by the online branch of exMethod and has no accessor; it is sent
     * with ControllerOnline.
     */
    private String versionName;
    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRefreshkey() {
        return refreshkey;
    }

    public void setRefreshkey(String refreshkey) {
        this.refreshkey = refreshkey;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public VerifyV2 getVerifyV2() {
        return verifyV2;
    }

    public void setVerifyV2(VerifyV2 verifyV2) {
        this.verifyV2 = verifyV2;
    }

    public String getNextcmd() {
        return nextcmd;
    }

    public void setNextcmd(String nextcmd) {
        this.nextcmd = nextcmd;
    }

    public List<String> getCheck() {
        return check;
    }

    public void setCheck(List<String> check) {
        this.check = check;
    }

    public boolean isShowBind() {
        return isShowBind;
    }

    public void setShowBind(boolean showBind) {
        isShowBind = showBind;
    }

    public boolean isDisposal() {
        return isDisposal;
    }

    public void setDisposal(boolean disposal) {
        isDisposal = disposal;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getKnockPort() {
        // When knockPort is null or empty, this getter returns the fixed default "55840" instead
        // of the stored value.
        if(TextUtils.isEmpty(knockPort)){
            return "55840";
        }
        return knockPort;
    }

    public void setKnockPort(String knockPort) {
        this.knockPort = knockPort;
    }

    public String getKnockHost() {
        return knockHost;
    }

    public void setKnockHost(String knockHost) {
        this.knockHost = knockHost;
    }

    public String getControllerHost() {
        // When controllerHost is null or empty, this getter returns knockHost, so a single host
        // serves both roles unless a separate controller host is set.
        if(TextUtils.isEmpty(controllerHost)){
            return knockHost;
        }
        return controllerHost;
    }

    public void setControllerHost(String controllerHost) {
        this.controllerHost = controllerHost;
    }

    public String getControllerPort() {
        // When controllerPort is null or empty, this getter returns the fixed default "55860";
        // CONTROLLER_CONNECT relies on it.
        if(TextUtils.isEmpty(controllerPort)){
            return "55860";
        }
        return controllerPort;
    }

    public void setControllerPort(String controllerPort) {
        this.controllerPort = controllerPort;
    }

    /**
     * The stored list itself is returned, not a copy, so changes made by the caller change the
     * shared state.
     */
    public List<DNSRecord> getDnsRecordList() {
        return dnsRecordList;
    }

    public void setDnsRecordList(List<DNSRecord> dnsRecordList) {
        this.dnsRecordList = dnsRecordList;
    }

    public String getScanResult() {
        return scanResult;
    }

    public void setScanResult(String scanResult) {
        this.scanResult = scanResult;
    }

    public String getLoginDomainParse() {
        return loginDomainParse;
    }

    public void setLoginDomainParse(String loginDomainParse) {
        this.loginDomainParse = loginDomainParse;
    }

    public Object getThirdAuthData() {
        return thirdAuthData;
    }

    public void setThirdAuthData(Object thirdAuthData) {
        this.thirdAuthData = thirdAuthData;
    }

    public String getThirdRequrl() {
        return thirdRequrl;
    }

    public void setThirdRequrl(String thirdRequrl) {
        this.thirdRequrl = thirdRequrl;
    }

    public String getThirdMethod() {
        return thirdMethod;
    }

    public void setThirdMethod(String thirdMethod) {
        this.thirdMethod = thirdMethod;
    }

    public String getThirdAcct() {
        return thirdAcct;
    }

    public void setThirdAcct(String thirdAcct) {
        this.thirdAcct = thirdAcct;
    }

    public Object getThirdHeader() {
        return thirdHeader;
    }

    public void setThirdHeader(Object thirdHeader) {
        this.thirdHeader = thirdHeader;
    }

    public boolean isAE() {
        return isAE;
    }

    public void setAE(boolean AE) {
        isAE = AE;
    }

    public String getGwtype() {
        return gwtype;
    }

    public void setGwtype(String gwtype) {
        this.gwtype = gwtype;
    }

    public boolean isGwStatus() {
        return gwStatus;
    }

    public void setGwStatus(boolean gwStatus) {
        this.gwStatus = gwStatus;
    }

    public String getGoldBankData() {
        return goldBankData;
    }

    public void setGoldBankData(String goldBankData) {
        this.goldBankData = goldBankData;
    }

    public boolean isSocks() {
        return isSocks;
    }

    public void setSocks(boolean socks) {
        isSocks = socks;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Object getProxyData() {
        return proxyData;
    }

    public void setProxyData(Object proxyData) {
        this.proxyData = proxyData;
    }

    public String getProxyHeader() {
        return proxyHeader;
    }

    public void setProxyHeader(String proxyHeader) {
        this.proxyHeader = proxyHeader;
    }

    public String getProxyStatusCode() {
        return proxyStatusCode;
    }

    public void setProxyStatusCode(String proxyStatusCode) {
        this.proxyStatusCode = proxyStatusCode;
    }

    public String getRefreshkeyDomainParse() {
        return refreshkeyDomainParse;
    }

    public void setRefreshkeyDomainParse(String refreshkeyDomainParse) {
        this.refreshkeyDomainParse = refreshkeyDomainParse;
    }

    /**
     * Like the DNS record list, the same list instance is returned, and edits by callers affect
     * every other reader.
     */
    public List<DNSParsePair> getDnsParsePairs() {
        return dnsParsePairs;
    }

    public void setDnsParsePairs(List<DNSParsePair> dnsParsePairs) {
        this.dnsParsePairs = dnsParsePairs;
    }

    /**
     * This getter returns the initial field value until setDnsFakeIpS replaces it.
     */
    public String getDnsFakeIpS() {
        return dnsFakeIpS;
    }

    public void setDnsFakeIpS(String dnsFakeIpS) {
        this.dnsFakeIpS = dnsFakeIpS;
    }

    /**
     * This getter returns the initial IPv6 field value until setDnsFakeIpv6S replaces it.
     */
    public String getDnsFakeIpv6S() {
        return dnsFakeIpv6S;
    }

    public void setDnsFakeIpv6S(String dnsFakeIpv6S) {
        this.dnsFakeIpv6S = dnsFakeIpv6S;
    }


    public String getDvbindmsg() {
        return dvbindmsg;
    }

    public void setDvbindmsg(String dvbindmsg) {
        this.dvbindmsg = dvbindmsg;
    }


    public boolean isShowNewBind() {
        return isShowNewBind;
    }

    public void setShowNewBind(boolean showNewBind) {
        isShowNewBind = showNewBind;
    }

    public String getDvbindapproveadvice() {
        return dvbindapproveadvice;
    }

    public void setDvbindapproveadvice(String dvbindapproveadvice) {
        this.dvbindapproveadvice = dvbindapproveadvice;
    }

    /**
     * These public flags are not read anywhere in this class; their values only matter to code
     * that reads them through the instance.
     */
    public boolean DEBUG = true;
    public boolean IS_LOG_WRITER = false;                          // 是否写入log到文件
    public int MAX_FILE_SIZE_BYTES = 50;
}
