/*
 * Decodes packets from the controller connection and turns each one into state on the
 * ExecutionMethod singleton and messages to the app's handlers. Every packet starts with a
 * four-byte header. For resource, network-config and management packets, bits taken from byte 0
 * mark fragments and bytes 2 and 3 give the body length; their text is appended to a per-type
 * buffer and parsed only when the closing fragment arrives. Every other type is parsed at once as
 * a CommonResultV2. The command string in the result picks a branch, and many branches store the
 * server's next command and call ExecutionMethod.exMethod to move the login flow on. The
 * gateway-list branch starts one GatewayThread per server and blocks until a shared latch reaches
 * zero, then judges the round by the static counters.
 */
package com.talroria.sdp.util;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.talroria.sdp.api.ControllerInterface;
import com.talroria.sdp.api.ControllerInterfaceV2;
import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.thread.ControllerThread;
import com.talroria.sdp.thread.GatewayThread;
import com.talroria.sdp.vo.CommonResult;
import com.talroria.sdp.vo.CommonResultV2;
import com.talroria.sdp.vo.DataCenter;
import com.talroria.sdp.vo.NetworkInfo;
import com.talroria.sdp.vo.UserInfo;
import com.talroria.sdp.vo.VerifyV2;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Its fragment buffers are instance fields, so fragments from successive getData calls join up
 * only when they reach the same instance, normally the one from getInstance.
 */
public class DataAnalysis {

    private String Tag = DataAnalysis.class.getSimpleName();
    private final String TAG = "AIS-SDP";

    /**
     * Holds the text of AVAILABLE_RES fragments across getData calls. It is replaced with a new
     * empty buffer just before each completed message is parsed.
     */
    private StringBuffer allRes = new StringBuffer("");
    /**
     * Plays the same role for MANAGEMENT_DATA fragments, but it is reset only after the assembled
     * message has been dispatched.
     */
    private StringBuffer allDevice = new StringBuffer("");

    public static DataAnalysis dataAnalysis;

    /**
     * These static counters belong to the gateway connect round in the network-config branch. All
     * three are set to 0 before any thread starts. GATEWAY_NUM then becomes the list size,
     * GATEWAY_INDEX rises by one before each GatewayThread is built, and SUCCESS_NUM is read after
     * the latch releases to choose the outcome.
     */
    public static int SUCCESS_NUM = 0;//网关连接成功数
    public static int GATEWAY_NUM = 0;//服务器地址数量
    public static int GATEWAY_INDEX = 0;//服务器地址下标

    public static Context context;

    public static java.util.List<String> gatewaySuccess = new java.util.ArrayList<>();

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static DataAnalysis getInstance() {
        if (dataAnalysis == null) {
            dataAnalysis = new DataAnalysis();
        }
        return dataAnalysis;
    }

    /**
     * Plays the same role for NETWORK_CONFIG fragments, and is reset right after the assembled
     * text is parsed.
     */
    private StringBuffer allNetWork = new StringBuffer("");

    /**
     * Handles one received packet: dataType selects the case, and value holds the raw bytes,
     * header included. Results leave only through handler messages and ExecutionMethod state. On
     * the gateway-list path the call blocks its thread while connections are made.
     */
    public void getData(int dataType, byte[] value) {

        CommonResultV2 commonResultV2 = null;

        // Packets shorter than the header are logged and dropped, which also keeps value.length -
        // 4 from going negative below. For example, a 3-byte packet never reaches the switch.
        if (value == null || value.length < 4) {
            LogUtils.e(TAG, "packet too short, dataType:" + dataType);
            return;
        }

        // Sized to the body after the header. Only the directly parsed types fill it; the
        // fragmented types copy into their own arrays using the length from bytes 2 and 3.
        byte[] byteBuffer = new byte[value.length - 4];

        // 资源、网络、管理数据需分包拼接，单独解析
        if (dataType != ProtocolConstants.AVAILABLE_RES
                && dataType != ProtocolConstants.NETWORK_CONFIG
                && dataType != ProtocolConstants.MANAGEMENT_DATA) {
            // Everything after the header is taken as the body here, and bytes 2 and 3 are not
            // read. A 54-byte packet therefore yields a 50-byte JSON string, decoded with the
            // platform default charset.
            System.arraycopy(value, 4, byteBuffer, 0, byteBuffer.length);
            String str = new String(byteBuffer);
            LogUtils.d(TAG, "CommonResultV2---str---:" + str);
            // For the three fragmented types commonResultV2 is still null at this point. Only
            // MANAGEMENT_DATA assigns it later, after reassembly.
            commonResultV2 = com.alibaba.fastjson.JSONObject.parseObject(str, CommonResultV2.class);
        }


        switch (dataType) {
            // Controller heartbeat replies print a marker line and notify no handler.
            case ProtocolConstants.LINK_LIVE_CONTROLLER:

                System.out.println("---------LINK_LIVE_CONTROLLER----------");

                if (commonResultV2.getCommand().equals("keepalive")) {
                }
                break;
            // Handles replies to login and account commands. A result other than the literal "100"
            // is routed by command to an error message and ends the method at the return below. A
            // "100" result falls through to the command checks that follow; they compare against
            // distinct strings, so at most one of them matches.
            case ProtocolConstants.ACCESS_KEY:
                if (!commonResultV2.getResult().equals("100")) {
                    String message = commonResultV2.getComment();
                    LogUtils.e(TAG, "ACCESS_KEY--ERR--:" + message);
                    // The command decides which handler gets the failure. Most go to appHandler,
                    // the goldbank and facematch failures go to tabHandler, and checkpwd goes to
                    // PushHandler. A command not listed ends in AUTH_ERR_CODE on appHandler.
                    if (commonResultV2.getCommand().equals("access")) {
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.ACCESS_RESULT_ERROR, commonResultV2.getComment()));
                    } else if (commonResultV2.getCommand().equals("onlineV2")) {
                        // A failed onlineV2 whose next command is "active" is not reported.
                        // Instead, the stored user id and the device uuid are sent through
                        // ControllerInterface.active.
                        if (commonResultV2.getNextcmd().equals("active")) {
                            ControllerInterface.active(ExecutionMethod.getInstance().getVerifyV2().getUserid(),
                                    CommonUtils.getUuid());
                        } else {
                            CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, message));
                        }
                    } else if (commonResultV2.getCommand().equals("checkpwd")) {

                        // Within the failure path, result "110" is treated as a captcha request:
                        // the captcha field of the content goes to PushHandler as NEED_CAPTCHA.
                        // Any other failed result goes out as SESSION_AUTH_ERR with the comment
                        // text.
                        if (commonResultV2.getResult().equals("110")) {

                            //通知用户输入验证码
                            JSONObject tempJson = JSONObject.parseObject(commonResultV2.getContent());

                            String captcha = tempJson.getString("captcha");

                            Message msg = new Message();
                            msg.what = Constants.MethodCode.NEED_CAPTCHA;
                            msg.obj = captcha;

                            CommonUtils.PushHandler.sendMessage(msg);

                        } else {
                            CommonUtils.PushHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.SESSION_AUTH_ERR, message));
                        }


                    } else if (commonResultV2.getCommand().equals("proxyapi")) {

                        // The null checks let this run when no controller connection exists. The
                        // data field of the failed reply is still stored through setProxyData
                        // before AUTH_ERR_CODE is sent, and thirdauth below does the same.
                        if (ControllerThread.controllerHandler != null && ControllerThread.controllerHandler.ctx != null) {
                            ControllerThread.controllerHandler.ctx.close();//断开连接
                        }

                        JSONObject tempJson = JSONObject.parseObject(commonResultV2.getContent());
                        String data = tempJson.getString("data");

                        ExecutionMethod.getInstance().setProxyData(data);
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, message));

                    } else if (commonResultV2.getCommand().equals("thirdauth")) {

                        if (ControllerThread.controllerHandler != null && ControllerThread.controllerHandler.ctx != null) {
                            ControllerThread.controllerHandler.ctx.close();//断开连接
                        }

                        JSONObject tempJson = JSONObject.parseObject(commonResultV2.getContent());
                        String data = tempJson.getString("data");
                        ExecutionMethod.getInstance().setProxyData(data);//设置第三方接口信息
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, message));

                    } else if(commonResultV2.getCommand().equals("goldbank")){
                        //申请贷款失败
                        CommonUtils.tabHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.GOLD_BANK_DELAY_ERROR, message));
                    }else if(commonResultV2.getCommand().equals("queryappealapplylist")){
                        //审核人查询申诉列表失败
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.QUERY_APPEAL_APPLY_LIST_ERROR, message));
                    }else if(commonResultV2.getCommand().equals("approveappealapply")){
                        //审核人处理申诉单失败
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.APPROVE_APPEAL_APPLY_ERROR, message));
                    }else if(commonResultV2.getCommand().equals("gbqueryapplylist")){

                        //审核人查询待审核列表失败
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.GB_QUERY_APPEAL_LIST_ERROR, message));

                    }else if(commonResultV2.getCommand().equals("gbapproveapply")){

                        //审核人处理申请单失败
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.GB_APPROVE_APPEAL_ERROR, message));

                    }else if(commonResultV2.getCommand().equals("facematch")){

                        //通知用户面对校验
                        CommonUtils.tabHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.FACE_MATCH_ERROR, message));



                    }else if(commonResultV2.getCommand().equals("scanqrcode")){

                        //申请扫描二维码
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.SCANQRCODE_ERROR, message));

                    }else {
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_ERR_CODE, message));
                    }
                    // Ends getData for every failed ACCESS_KEY reply, so none of the command
                    // checks below run on a non-"100" result.
                    return;
                }

                // The whole parsed content object, not a string, becomes the ACTIVE_CRT payload.
                if (commonResultV2.getCommand().equals("active")) {

                    JSONObject tempJson = JSONObject.parseObject(commonResultV2.getContent());

                    Message msg = new Message();
                    msg.what = ProtocolConstants.ACTIVE_CRT;
                    msg.obj = tempJson;
                    CommonUtils.appHandler.sendMessage(msg);

                }
                // Both commands map the content onto UserInfo and attach the username held by
                // ExecutionMethod. The JSON is saved through CommonUtils.setUserInfo before
                // ControllerInterface.network is called with the same object.
                if (commonResultV2.getCommand().equals("online") || commonResultV2.getCommand().equals("challenge")) {
                    UserInfo userInfo = com.alibaba.fastjson.JSONObject.parseObject(commonResultV2.getContent(), UserInfo.class);
                    userInfo.setUsername(ExecutionMethod.getInstance().getUsername());
                    CommonUtils.setUserInfo(JSONObject.toJSONString(userInfo));
                    ControllerInterface.network(userInfo);
                }

                // Authority replies reach appHandler as AUTHORITY_SUCCESS, or as AUTHORITY_ERROR
                // carrying the comment text.
                if (commonResultV2.getCommand().equals("authority")) {
                    System.out.println("MethodConstants.AUTHORITY-----:" + commonResultV2.getComment());
                    if (!commonResultV2.getResult().equals("100")) {
                        String message = commonResultV2.getComment();
                        Message msg = new Message();
                        msg.what = Constants.MethodCode.AUTHORITY_ERROR;
                        msg.obj = message;
                        CommonUtils.appHandler.sendMessage(msg);

                    } else {
                        Message msg = new Message();
                        msg.what = Constants.MethodCode.AUTHORITY_SUCCESS;
                        CommonUtils.appHandler.sendMessage(msg);
                    }
                }

                // This works together with the disposal command below. A disposal whose action is
                // accesspolicyV2 raises the disposal flag and requests the policy again; when that
                // reply arrives here, the check list is refreshed, the flag is cleared and the
                // flow does not advance. Without the flag, the next command is stored and exMethod
                // continues the flow.
                if (commonResultV2.getCommand().equals("accesspolicyV2")) {
                    JSONObject tempJson = JSONObject.parseObject(commonResultV2.getContent());
                    List<String> check = (List<String>) tempJson.get("check");
                    ExecutionMethod.getInstance().setCheck(check);
                    if (!ExecutionMethod.getInstance().isDisposal()) {
                        ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                        ExecutionMethod.getInstance().exMethod(ProtocolConstants.CREATE_CHANNEL_SUCCESS, "");
                    }else {
                        ExecutionMethod.getInstance().setDisposal(false);
                    }
                }

                if (commonResultV2.getCommand().equals("access")) {
                    JSONObject tempJson = JSONObject.parseObject(commonResultV2.getContent());

                    String action = tempJson.getString("action");

                    // Actions "pass" and "challenge" continue the flow after storing the optional
                    // multi-auth mode and the device-binding settings. Any other action stores the
                    // next command but stops, sending ACCESS_ERROR with the raw content to
                    // appHandler.
                    if (action.equals("pass") || action.equals("challenge")) {
                        //信令接入认证成功
                        if (tempJson.get("multiauth") != null) {
                            String multiauth = tempJson.getString("multiauth");
                            // A missing or empty multiauth leaves the value already held in
                            // VerifyV2 unchanged.
                            if (!TextUtils.isEmpty(multiauth)) {
                                ExecutionMethod.getInstance().getVerifyV2().setMultiauth(multiauth);
                            }
                        }


                        //绑新设备审批开关   是(true)否(false)
                        if (tempJson.getBoolean("dvbindapproveswitch") != null) {
                            // Each of these three settings is written only when its key is
                            // present, so a value from an earlier reply survives a reply that
                            // omits it.
                            ExecutionMethod.getInstance().setShowNewBind(tempJson.getBoolean("dvbindapproveswitch"));
                        }

                        //绑新设备的审批建议
                        if (tempJson.getString("dvbindapproveadvice") != null) {
                            ExecutionMethod.getInstance().setDvbindapproveadvice(tempJson.getString("dvbindapproveadvice"));
                        }

                        //绑新设备的提示信息
                        if (tempJson.getString("dvbindmsg") != null) {
                            ExecutionMethod.getInstance().setDvbindmsg(tempJson.getString("dvbindmsg"));
                        }

                        // The next command is stored before exMethod runs, so it is already in
                        // place when the flow continues. The same pair of calls recurs in most
                        // success branches below.
                        ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                        ExecutionMethod.getInstance().exMethod(ProtocolConstants.CREATE_CHANNEL_SUCCESS, "");

                    } else {
                        //登录等待审批于会话等待
                        ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.ACCESS_ERROR, commonResultV2.getContent()));

                    }

                }

                // A successful device bind simply continues the flow with the server's next
                // command.
                if (commonResultV2.getCommand().equals("devicebind")) {

                    ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                    ExecutionMethod.getInstance().exMethod(ProtocolConstants.CREATE_CHANNEL_SUCCESS, "");
                }

                if (commonResultV2.getCommand().equals("onlineV2")) {//认证2
                    // When the reply's comment is "active", the UserInfo is built from the stored
                    // user id, username and refresh key rather than from the content. It is saved,
                    // and activation is requested with the device uuid.
                    if (commonResultV2.getComment().equals("active")) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.setUserid(ExecutionMethod.getInstance().getVerifyV2().getUserid());
                        userInfo.setUsername(ExecutionMethod.getInstance().getUsername());
                        userInfo.setRefreshkey(ExecutionMethod.getInstance().getVerifyV2().getRefreshkey());
                        CommonUtils.setUserInfo(JSONObject.toJSONString(userInfo));
                        ControllerInterface.active(ExecutionMethod.getInstance().getVerifyV2().getUserid(),
                                CommonUtils.getUuid());
                    } else {
                        // Otherwise the content becomes the UserInfo. A non-empty gold-bank expiry
                        // time is copied to ExecutionMethod before saving and calling network; an
                        // empty one leaves the previous value in place.
                        UserInfo userInfo = com.alibaba.fastjson.JSONObject.parseObject(commonResultV2.getContent(), UserInfo.class);
                        userInfo.setUsername(ExecutionMethod.getInstance().getUsername());
                        if (!TextUtils.isEmpty(userInfo.getGoldbankexpiretime())) {
                            ExecutionMethod.getInstance().goldBankExpireTime = userInfo.getGoldbankexpiretime();
                        }
                        CommonUtils.setUserInfo(JSONObject.toJSONString(userInfo));
                        ControllerInterface.network(userInfo);
                    }
                }
                // Applies the same multi-auth update as the access branch, then continues the flow
                // unconditionally.
                if (commonResultV2.getCommand().equals("challengeV2")) {

                    JSONObject tempJson = com.alibaba.fastjson.JSONObject.parseObject(commonResultV2.getContent());

                    if (tempJson.get("multiauth") != null) {
                        String multiauth = tempJson.getString("multiauth");
                        if (!TextUtils.isEmpty(multiauth)) {
                            ExecutionMethod.getInstance().getVerifyV2().setMultiauth(multiauth);
                        }
                    }

                    ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                    ExecutionMethod.getInstance().exMethod(ProtocolConstants.CREATE_CHANNEL_SUCCESS, "");
                }
                // otp, sms and email, like challengeV2Simcard further down, read no content. Each
                // one only forwards the next command and continues the flow.
                if (commonResultV2.getCommand().equals("otp")) {

                    ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                    ExecutionMethod.getInstance().exMethod(ProtocolConstants.CREATE_CHANNEL_SUCCESS, "");
                }
                if (commonResultV2.getCommand().equals("sms")) {

                    ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                    ExecutionMethod.getInstance().exMethod(ProtocolConstants.CREATE_CHANNEL_SUCCESS, "");
                }

                if (commonResultV2.getCommand().equals("email")) {

                    ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                    ExecutionMethod.getInstance().exMethod(ProtocolConstants.CREATE_CHANNEL_SUCCESS, "");
                }


                // An action of "accesspolicyV2" raises the disposal flag before the policy
                // request, which makes the accesspolicyV2 branch above clear the flag instead of
                // advancing. Any other action reaches PushHandler as DISPOSAL with the raw
                // content.
                if (commonResultV2.getCommand().equals("disposal")) {

                    JSONObject tempJson = com.alibaba.fastjson.JSONObject.parseObject(commonResultV2.getContent());

                    String acction = tempJson.getString("action");

                    if (acction.equals("accesspolicyV2")) {
                        ExecutionMethod.getInstance().setDisposal(true);
                        ControllerInterfaceV2.getInstance().accesspolicyV2();
                    } else {
                        CommonUtils.PushHandler.sendMessage(CommonUtils.getMessage(Constants.MethodCode.DISPOSAL, commonResultV2.getContent()));
                    }
                }

                // On success the raw content goes out as MethodCode.SCANQRCODE, while the failure
                // path above sends RltCode.SCANQRCODE_ERROR.
                if (commonResultV2.getCommand().equals("scanqrcode")) {

                    //申请扫描二维码
                    CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.MethodCode.SCANQRCODE, commonResultV2.getContent()));
                }
                //申请贷款
                if (commonResultV2.getCommand().equals("goldbank")) {
                    // A non-empty next command continues the flow. A null or empty one ends the
                    // request here, and tabHandler gets GOLD_BANK_DELAY_SUCCESS with the content.
                    if (!TextUtils.isEmpty(commonResultV2.getNextcmd())) {
                        ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                        ExecutionMethod.getInstance().exMethod(ProtocolConstants.CREATE_CHANNEL_SUCCESS, "");
                    } else {
                        CommonUtils.tabHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.GOLD_BANK_DELAY_SUCCESS, commonResultV2.getContent()));
                    }
                }

                if (commonResultV2.getCommand().equals("verifyV2")) {

                    JSONObject tempJson = com.alibaba.fastjson.JSONObject.parseObject(commonResultV2.getContent());

                    // With next command "goldbank", only the apmainacctlist accounts are written
                    // into the stored VerifyV2, and the next command is set to "goldbank"
                    // directly. Otherwise the content is read as a fresh VerifyV2 whose data and
                    // refresh key are copied into the stored one. Both paths clear regain and then
                    // call exMethod.
                    if (commonResultV2.getNextcmd().equals("goldbank")) {
                        List<Map<String, Object>> list = (List<Map<String, Object>>) tempJson.getObject("apmainacctlist", List.class);

                        VerifyV2 verifyV2 = ExecutionMethod.getInstance().getVerifyV2();

                        verifyV2.setApmainacctlist(list);
                        verifyV2.setRegain(false);

                        ExecutionMethod.getInstance().setNextcmd("goldbank");

                    } else {
                        VerifyV2 verifyV2 = com.alibaba.fastjson.JSONObject.parseObject(commonResultV2.getContent(), VerifyV2.class);
                        //填充challenge接口数据
                        ExecutionMethod.getInstance().setData(verifyV2.getData());

                        VerifyV2 storedVerifyV2 = ExecutionMethod.getInstance().getVerifyV2();

                        storedVerifyV2.setRegain(false);
                        storedVerifyV2.setRefreshkey(verifyV2.getRefreshkey());

                        ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                    }
                    ExecutionMethod.getInstance().exMethod(ProtocolConstants.CREATE_CHANNEL_SUCCESS, "");
                }


                if (commonResultV2.getCommand().equals("thirdauth")) {

                    JSONObject tempJson = com.alibaba.fastjson.JSONObject.parseObject(commonResultV2.getContent());

                    // The data, header and HTTP status of the reply are stored on ExecutionMethod.
                    // A next command of "thirdauthcheckcode" pauses with NEED_SECOND_AUTH; any
                    // other next command continues the flow.
                    ExecutionMethod.getInstance().setProxyData(tempJson.get("data"));
                    ExecutionMethod.getInstance().setProxyHeader(tempJson.getString("header"));
                    ExecutionMethod.getInstance().setProxyStatusCode(tempJson.getString("httpstatuscode"));

                    if (!commonResultV2.getNextcmd().equals("thirdauthcheckcode")) {
                        ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                        ExecutionMethod.getInstance().exMethod(ProtocolConstants.CREATE_CHANNEL_SUCCESS, "");
                    } else {
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.NEED_SECOND_AUTH, ""));
                    }
                }

                if (commonResultV2.getCommand().equals("thirdauthcheckcode")) {

                    JSONObject tempJson = com.alibaba.fastjson.JSONObject.parseObject(commonResultV2.getContent());
                    // Overwrites the same three proxy fields as thirdauth, and the flow continues
                    // whatever the content holds.
                    ExecutionMethod.getInstance().setProxyData(tempJson.get("data"));
                    ExecutionMethod.getInstance().setProxyHeader(tempJson.getString("header"));
                    ExecutionMethod.getInstance().setProxyStatusCode(tempJson.getString("httpstatuscode"));

                    ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                    ExecutionMethod.getInstance().exMethod(ProtocolConstants.CREATE_CHANNEL_SUCCESS, "");
                }

                if (commonResultV2.getCommand().equals("proxyapi")) {
                    JSONObject tempJson = com.alibaba.fastjson.JSONObject.parseObject(commonResultV2.getContent());

                    // Unlike thirdauth, this branch closes the controller connection, setting
                    // LOGIN_OUT first. When no controller context exists, LOGIN_OUT is left as it
                    // was and only the PROXYAPI message carrying the data is sent.
                    ExecutionMethod.getInstance().setProxyData(tempJson.get("data"));//数据
                    ExecutionMethod.getInstance().setProxyHeader(tempJson.getString("header"));//请求返回头部信息
                    ExecutionMethod.getInstance().setProxyStatusCode(tempJson.getString("httpstatuscode"));//http状态吗

                    if (ControllerThread.controllerHandler != null && ControllerThread.controllerHandler.ctx != null) {
                        ExecutionMethod.getInstance().LOGIN_OUT = true;
                        ControllerThread.controllerHandler.ctx.close();//断开连接
                    }
                    LogUtils.d(TAG, "proxyapi--interface--data:" + tempJson.get("data"));

                    Message msg = new Message();
                    msg.what = Constants.MethodCode.PROXYAPI;
                    msg.obj = tempJson.get("data");
                    CommonUtils.appHandler.sendMessage(msg);
                }


                if (commonResultV2.getCommand().equals("checkpwd")) {
                    // This is the success counterpart of the checkpwd failure above: PushHandler
                    // gets SESSION_AUTH_SUCCESS with the content.
                    CommonUtils.PushHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.SESSION_AUTH_SUCCESS, commonResultV2.getContent()));
                }

                //黄金用户快速贷款功能
                if (commonResultV2.getCommand().equals("goldbankdelay") && !TextUtils.isEmpty(commonResultV2.getNextcmd())) {
                    // Runs only when a next command is present. The content is kept as gold-bank
                    // data, and exMethod is called with GOLD_BANK_DELAY rather than
                    // CREATE_CHANNEL_SUCCESS.
                    ExecutionMethod.getInstance().setGoldBankData(commonResultV2.getContent());
                    ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                    ExecutionMethod.getInstance().exMethod(ProtocolConstants.GOLD_BANK_DELAY, "");
                }

                //查询申诉列表 queryappealapplylist
                if (commonResultV2.getCommand().equals("queryappealapplylist")) {
                    // The two list queries forward the content, while the two approve commands
                    // below forward only the comment text.
                    CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.QUERY_APPEAL_APPLY_LIST_SUCCESS, commonResultV2.getContent()));
                }

                //审核人处理申诉单
                if (commonResultV2.getCommand().equals("approveappealapply")) {
                    CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.APPROVE_APPEAL_APPLY_SUCCESS, commonResultV2.getComment()));
                }

                //审核人查询待审核列表
                if (commonResultV2.getCommand().equals("gbqueryapplylist")) {

                    CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.GB_QUERY_APPEAL_LIST_SUCCESS, commonResultV2.getContent()));

                }

                //审核人处理申请单
                if (commonResultV2.getCommand().equals("gbapproveapply")) {

                    CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.GB_APPROVE_APPEAL_SUCCESS, commonResultV2.getComment()));
                }

                if(commonResultV2.getCommand().equals("challengeV2Simcard")){

                    ExecutionMethod.getInstance().setNextcmd(commonResultV2.getNextcmd());
                    ExecutionMethod.getInstance().exMethod(ProtocolConstants.CREATE_CHANNEL_SUCCESS, "");

                }

                //面对校验
                if (commonResultV2.getCommand().equals("facematch")) {

                    //通知用户面对校验
                    CommonUtils.tabHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.FACE_MATCH_SUCCESS, commonResultV2.getComment()));
                }

                break;

            // Resource replies may span several packets. Each body length comes from bytes 2 and
            // 3, and the text is appended to allRes until a packet arrives whose two flag bits are
            // not both "1". For example, bodies of 1000, 1000 and 300 bytes flagged 11, 11 and 10
            // are parsed once, as a single 2300-byte string.
            case ProtocolConstants.AVAILABLE_RES:

                int resLength = CommonUtils.byteToInt(value[2], value[3]);
                // A negative length, or one larger than the bytes after the header, drops the
                // packet before any copy. A 104-byte packet can claim at most 100.
                if (resLength < 0 || resLength > value.length - 4) {
                    LogUtils.e(TAG, "RESOURCE_DATA length out of range:" + resLength);
                    break;
                }
                //利用位运算获取标志位
                String resFlags = CommonUtils.byteToBit(value[0]);
                // The two flags are characters 6 and 7 of the bit string that
                // CommonUtils.byteToBit builds from byte 0, so that string needs at least eight
                // characters.
                String resFragment = resFlags.charAt(6) + "";
                String resMoreFragment = resFlags.charAt(7) + "";

                CommonResult commonResultResource = null;

                if (resFragment.equals("1") && resMoreFragment.equals("1")) {

                    //分包数据 拼接
                    byte[] resByte = new byte[resLength];
                    System.arraycopy(value, 4, resByte, 0, resLength);
                    String resStr = new String(resByte);
                    allRes.append(resStr);

                } else {

                    byte[] resByte = new byte[resLength];
                    System.arraycopy(value, 4, resByte, 0, resLength);
                    String resStr = new String(resByte);
                    allRes.append(resStr);
                    //整体数据拼接完成
                    LogUtils.d(TAG, "resStr--commonResult--" + allRes.toString());
                    // Cleared before parsing, so every message, whatever its command (addcomres
                    // only clears) and whether it parses, starts the next one from empty.
                    String allResStr = allRes.toString();
                    allRes = new StringBuffer("");
                    commonResultResource = com.alibaba.fastjson.JSONObject.parseObject(allResStr, CommonResult.class);
                }


                // This stays null while fragments are still being collected, so nothing is
                // dispatched before the final piece.
                if (commonResultResource != null) {

                    // Only resource and resgroup are dispatched, each as a string field of the
                    // content sent to appHandler. Any other command is parsed and then dropped.
                    if (commonResultResource.getCommand().equals("resource")) {
                        JSONObject tempJson = com.alibaba.fastjson.JSONObject.parseObject(commonResultResource.getContent());
                        String resStr = tempJson.getString("services");

                        Message msg = new Message();
                        msg.what = Constants.MethodCode.RESOURCE;
                        msg.obj = resStr;
                        CommonUtils.appHandler.sendMessage(msg);
                    }
                    if (commonResultResource.getCommand().equals("resgroup")) {
                        JSONObject tempJson = com.alibaba.fastjson.JSONObject.parseObject(commonResultResource.getContent());
                        String resgroups = tempJson.getString("resgroups");
                        Message msg = new Message();
                        msg.what = Constants.MethodCode.RES_GROUP;
                        msg.obj = resgroups;
                        CommonUtils.appHandler.sendMessage(msg);
                    }
                }


                break;

            case ProtocolConstants.NETWORK_CONFIG:

                // Network configuration uses the same length check, flag bits and reassembly as
                // the resource case, with allNetWork as its buffer.
                int networkLength = CommonUtils.byteToInt(value[2], value[3]);
                if (networkLength < 0 || networkLength > value.length - 4) {
                    LogUtils.e(TAG, "NETWORK_DATA length out of range:" + networkLength);
                    break;
                }
                //利用位运算获取标志位
                String netFlags = CommonUtils.byteToBit(value[0]);
                String netFragment = netFlags.charAt(6) + "";
                String netMoreFragment = netFlags.charAt(7) + "";

                if (netFragment.equals("1") && netMoreFragment.equals("1")) {

                    //分包数据 拼接
                    byte[] networkByte = new byte[networkLength];
                    System.arraycopy(value, 4, networkByte, 0, networkLength);
                    String networkStr = new String(networkByte);
                    allNetWork.append(networkStr);

                } else {

                    //整体数据拼接完成
                    byte[] networkByte = new byte[networkLength];
                    System.arraycopy(value, 4, networkByte, 0, networkLength);
                    String networkStr = new String(networkByte);
                    allNetWork.append(networkStr);

                    // Parsed before the buffer is reset. The command then chooses between
                    // rate-limit settings and the gateway list.
                    CommonResult commonResultNetwork = com.alibaba.fastjson.JSONObject.parseObject(allNetWork.toString(), CommonResult.class);
                    LogUtils.d(TAG, "Network---:" + allNetWork.toString());
                    allNetWork = new StringBuffer("");
                    if (commonResultNetwork.getCommand().equals("ratelimit")) {

                        JSONObject tempJson = com.alibaba.fastjson.JSONObject.parseObject(commonResultNetwork.getContent());

                        boolean policySwitch = tempJson.getBoolean("switch");
                        LogUtils.d(TAG, "policySwitch--:" + policySwitch);
                        // The switch value is stored whether it is on or off. Limits are read only
                        // when it is true.
                        ExecutionMethod.getInstance().policySwitch = policySwitch;

                        if (policySwitch) {
                            if (tempJson.get("limits") != null) {
                                String limits = tempJson.get("limits").toString();
                                JSONArray jsonArray = JSONArray.parseArray(limits);
                                if (jsonArray != null && jsonArray.size() > 0) {
                                    // Each entry may set uprate and dwrate independently. Values
                                    // below 16 are ignored, including the 0 that getIntValue
                                    // returns for a missing key, and a later entry overwrites an
                                    // earlier one. Example:
                                    // [{uprate:8,dwrate:32},{uprate:64,dwrate:4}] leaves uprate 64
                                    // and dwrate 32.
                                    for (int x = 0; x < jsonArray.size(); x++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(x);
                                        int uprate = jsonObject.getIntValue("uprate");
                                        if (uprate >= 16) {
                                            ExecutionMethod.getInstance().uprate = uprate;
                                        }
                                        int dwrate = jsonObject.getIntValue("dwrate");

                                        if (dwrate >= 16) {
                                            ExecutionMethod.getInstance().dwrate = dwrate;
                                        }
                                    }
                                }
                            }


                        }

                    } else {
                        //得到网关信息
                        ExecutionMethod.getInstance().routeList = new ArrayList<>();

                        // Any command other than ratelimit is treated as the gateway list.
                        // routeList is replaced first, and the raw content is saved through
                        // setNetwork even when the parsed list is null or empty.
                        List<NetworkInfo> networkInfoList = com.alibaba.fastjson.JSONObject.parseArray(commonResultNetwork.getContent(), NetworkInfo.class);

                        CommonUtils.setNetwork(commonResultNetwork.getContent());

                        if (networkInfoList != null && networkInfoList.size() > 0) {
                            boolean isAE = false;

                            // isAE becomes true if any entry's gateway type is "AE". An entry with
                            // a null type counts as not AE.
                            for (NetworkInfo networkInfo : networkInfoList) {
                                if (networkInfo.getGwtype() != null && networkInfo.getGwtype().equals("AE")) {
                                    isAE = true;
                                }
                            }

                            ExecutionMethod.getInstance().setAE(isAE);

                            // In AE or socks mode no thread is started: success is reported at
                            // once and getData returns, with LOGIN_OUT reset to false in socks
                            // mode.
                            if (isAE || ExecutionMethod.getInstance().isSocks()) {
                                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.SUCCESS, "\u8ba4\u8bc1\u6210\u529f"));
                                if(ExecutionMethod.getInstance().isSocks()){
                                    ExecutionMethod.getInstance().LOGIN_OUT = false;
                                }
                                return;
                            }

                            //检查vpn是否已在使用
                            if (CommonUtils.vpnInUse()) {
                                // The round stops here after reporting, before the counters are
                                // reset or any thread is started.
                                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_SUCCESS_VPN_ISUSE, "\u8ba4\u8bc1\u6210\u529f,vpn\u901a\u9053\u5df2\u5b58\u5728"));
                                return;
                            }

                            // The counters are reset only on this path. Earlier returns keep the
                            // values from the previous round.
                            SUCCESS_NUM = 0;
                            GATEWAY_NUM = 0;
                            GATEWAY_INDEX = 0;

                            CommonUtils.setNetworkConfigs(commonResultNetwork.getContent());//保存网关配置信息

                            ExecutionMethod.getInstance().dataCenters = new ArrayList<>();

                            // routeList and dataCenters are rebuilt in list order, so index i in
                            // both refers to the i-th gateway. Every DataCenter starts with status
                            // 0, and dnsList is appended to.
                            for (NetworkInfo networkInfo : networkInfoList) {
                                ExecutionMethod.getInstance().routeList.add(networkInfo.getRoutes());
                                ExecutionMethod.getInstance().dnsList.add(networkInfo.getDnses());

                                DataCenter dataCenter = new DataCenter();
                                dataCenter.setName(networkInfo.getGwname());
                                dataCenter.setIp(networkInfo.getGwhost());
                                dataCenter.setStatus(0);
                                ExecutionMethod.getInstance().dataCenters.add(dataCenter);
                            }
                            // dataHandler is told to refresh the center status once the list is
                            // built, before any connection is attempted.
                            CommonUtils.dataHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.REFRESH_CENTER_STATUS, "\u5237\u65b0\u4e2d\u5fc3\u8fde\u63a5\u72b6\u6001"));
                            //开启线程连接server
                            GATEWAY_NUM = networkInfoList.size();

                            // The latch starts at the gateway count and is handed to every
                            // GatewayThread. The await below returns only when the count reaches
                            // zero.
                            CountDownLatch countDownLatch = new CountDownLatch(GATEWAY_NUM);

                            ExecutionMethod.getInstance().sockets = new ArrayList<>();

                            for (NetworkInfo networkInfo : networkInfoList) {
                                // GATEWAY_INDEX is 1, 2, 3 and so on as each thread is
                                // constructed. The one-second pause between starts runs on the
                                // calling thread, so with three gateways getData spends at least
                                // three seconds here.
                                GATEWAY_INDEX++;

                                // Both ports are parsed with Integer.valueOf, so a non-numeric
                                // value throws NumberFormatException and stops the loop.
                                GatewayThread gatewayThread = new GatewayThread(ExecutionMethod.getInstance().getContext(), networkInfo.getGwhost(), Integer.valueOf(networkInfo.getGwport()), countDownLatch, Integer.valueOf(networkInfo.getKport()));
                                gatewayThread.start();

                                try {
                                    Thread.sleep(1000);//先休息1秒再执行
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }


                            try {
                                // Blocks the caller until the latch reaches zero. An interrupt is
                                // only logged, and the outcome is then judged on the results
                                // present at that moment.
                                countDownLatch.await();
                            } catch (InterruptedException e) {
                                LogUtils.e(TAG, "countDownLatch exception :" + e.getMessage());
                            }

                            LogUtils.d(TAG, "countDownLatch done");

                            try {
                                // SUCCESS_NUM and vaddrList are read only after this extra pause.
                                // With three gateways the sleeps alone add up to 3.5 seconds.
                                Thread.sleep(500);//等待网关连接结果全部返回
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtils.d(TAG, "SUCCESS_NUM---:" + SUCCESS_NUM);

                            // There are three outcomes, all sent to appHandler. Successes with
                            // entries in vaddrList give SUCCESS, successes with an empty vaddrList
                            // give ERROR_CODE, and no success gives DISCONNECT.
                            if (SUCCESS_NUM > 0) {
                                if (ExecutionMethod.getInstance().vaddrList.size() == 0) {
                                    // 获取虚拟IP失败
                                    CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.ERROR_CODE, "\u83b7\u53d6\u865a\u62dfIP\u9519\u8bef"));
                                } else {
                                    CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.SUCCESS, "\u8ba4\u8bc1\u6210\u529f"));
                                }

                            } else {
                                //网关连接失败
                                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.DISCONNECT, "\u7f51\u5173\u8fde\u63a5\u5931\u8d25"));
                            }
                        } else {
                            //得到的网关列表为空
                            Message msg = new Message();
                            // Reached when the content parses to null or an empty list. No
                            // connection round runs, and the counters keep their previous values.
                            msg.what = 2003;
                            msg.obj = "\u7f51\u5173\u4fe1\u606f\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8fde\u63a5\u7f51\u5173";
                            CommonUtils.appHandler.sendMessage(msg);
                        }
                    }
                }
                break;

            case ProtocolConstants.MANAGEMENT_DATA:

                // Management replies reuse the length check and flag-bit reassembly, buffered in
                // allDevice. The finished text is parsed as CommonResultV2, and one appHandler
                // message is built from it.
                int deviceLength = CommonUtils.byteToInt(value[2], value[3]);
                if (deviceLength < 0 || deviceLength > value.length - 4) {
                    LogUtils.e(TAG, "MANAGEMENT_DATA length out of range:" + deviceLength);
                    break;
                }
                //利用位运算获取标志位
                String deviceFlags = CommonUtils.byteToBit(value[0]);
                String deviceFragment = deviceFlags.charAt(6) + "";
                String deviceMoreFragment = deviceFlags.charAt(7) + "";

                if (deviceFragment.equals("1") && deviceMoreFragment.equals("1")) {


                    //分包数据 拼接
                    byte[] deviceByte = new byte[deviceLength];
                    System.arraycopy(value, 4, deviceByte, 0, deviceLength);
                    String deviceStr = new String(deviceByte);
                    allDevice.append(deviceStr);

                } else {

                    // The Message is created before the command is known. A successful reply whose
                    // command is not listed below is still sent, with what left at its default 0
                    // and no payload.
                    Message msg = new Message();
                    //整体数据拼接完成
                    byte[] deviceByte = new byte[deviceLength];
                    System.arraycopy(value, 4, deviceByte, 0, deviceLength);
                    String deviceStr = new String(deviceByte);
                    allDevice.append(deviceStr);
                    LogUtils.d(TAG, "MANAGEMENT_DATA--:" + allDevice.toString());
                    commonResultV2 = com.alibaba.fastjson.JSONObject.parseObject(allDevice.toString(), CommonResultV2.class);


                    // Comparing from the literal side means a missing result takes the error
                    // branch instead of throwing.
                    if ("100".equals(commonResultV2.getResult())) {

                        if (commonResultV2.getCommand().equals("devicelist")) {
                            msg.what = Constants.MethodCode.DEVICE_LIST;
                            msg.obj = commonResultV2.getContent();

                        } else if (commonResultV2.getCommand().equals("offline")) {

                            msg.what = Constants.MethodCode.OFFLINE;

                        } else if (commonResultV2.getCommand().equals("devicebind")) {

                            msg.what = Constants.MethodCode.DEVICE_BIND;
                            msg.obj = commonResultV2.getContent();

                        } else if (commonResultV2.getCommand().equals("modifypwd")) {

                            msg.what = Constants.MethodCode.MODIFY_PWD;

                        } else if (commonResultV2.getCommand().equals("devicebindcheck")) {

                            msg.what = Constants.MethodCode.DEVICEBINDCHECK;

                        } else if (commonResultV2.getCommand().equals("accountextensioncheck")) {

                            msg.what = Constants.MethodCode.ACCOUNTEXTENSIONCHECK;

                        } else if (commonResultV2.getCommand().equals("accountextension")) {
                            msg.what = Constants.MethodCode.ACCOUNTEXTENSION;
                            msg.obj = commonResultV2.getContent();

                        } else if (commonResultV2.getCommand().equals("slideshow")) {//轮播图片

                            JSONObject tempJson = com.alibaba.fastjson.JSONObject.parseObject(commonResultV2.getContent());

                            String slideshow = tempJson.getString("slideshow");

                            msg.what = Constants.MethodCode.SLIDE_SHOW;
                            msg.obj = slideshow;
                        } else if (commonResultV2.getCommand().equals("creditdevice")) {

                            // If the next command is "creditdevicecheck", the content goes out as
                            // NEED_CREDIT_DEVICE_CHECK; any other next command gives
                            // CREDIT_DEVICE_SUCCESS. Both carry the content.
                            if(commonResultV2.getNextcmd().equals("creditdevicecheck")){
                                msg.what = Constants.MethodCode.NEED_CREDIT_DEVICE_CHECK;
                                msg.obj = commonResultV2.getContent();
                            }else {
                                msg.what = Constants.MethodCode.CREDIT_DEVICE_SUCCESS;
                                msg.obj = commonResultV2.getContent();
                            }

                        } else if (commonResultV2.getCommand().equals("creditdevicecheck")) {
                            msg.what = Constants.MethodCode.CREDIT_DEVICE_CHECK_SUCCESS;
                        }

                    } else {
                        // A failed slideshow sends SLIDE_SHOW_ERR with no payload, while every
                        // other failure carries the comment under MANAGEMENT_DATA_ERR.
                        if (commonResultV2.getCommand().equals("slideshow")) {//轮播图片
                            msg.what = Constants.MethodCode.SLIDE_SHOW_ERR;
                        } else {
                            msg.what = Constants.MethodCode.MANAGEMENT_DATA_ERR;
                            msg.obj = commonResultV2.getComment();
                        }
                    }

                    // An exception while sending is printed and swallowed, so the buffer reset
                    // below still runs.
                    try {
                        CommonUtils.appHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cleared only after the message has gone out, so the next management packet
                    // starts from empty.
                    allDevice = new StringBuffer("");
                }


                break;

            // Push messages are single packets, parsed at the top of the method. Each recognised
            // command is forwarded to PushHandler, and unrecognised commands are ignored.
            case ProtocolConstants.PUSH_MESSAGE: // 消息推送

                if (commonResultV2.getCommand().equals("offline")) {

                    JSONObject tempJson = com.alibaba.fastjson.JSONObject.parseObject(commonResultV2.getContent());

                    String msg = tempJson.getString("message");

                    CommonUtils.PushHandler.sendMessage(CommonUtils.getMessage(Constants.MethodCode.PUSH_MESSAGE_OFFLINE, msg));

                }

                if (commonResultV2.getCommand().equals("disposal")) {

                    JSONObject tempJson = com.alibaba.fastjson.JSONObject.parseObject(commonResultV2.getContent());

                    // Only a disposal whose action is "offline" is forwarded, with errmsg as its
                    // payload. Other actions, and an empty action, are ignored here.
                    if (!TextUtils.isEmpty(tempJson.getString("action"))) {
                        String actionstr = tempJson.getString("action");
                        String errmsg = tempJson.getString("errmsg");
                        if(actionstr.equals("offline")){
                            CommonUtils.PushHandler.sendMessage(CommonUtils.getMessage(Constants.MethodCode.DISPOSAL, errmsg));
                        }
                    }

                }

                if (commonResultV2.getCommand().equals("pushmessage")) {

                    JSONObject tempJson = com.alibaba.fastjson.JSONObject.parseObject(commonResultV2.getContent());

                    // Here the next command is read from inside the content, not from the reply
                    // itself. Only "checkpwd" and "goldbankdelay" are acted on, and the latter
                    // forwards the content's message field.
                    if (!TextUtils.isEmpty(tempJson.getString("nextcmd"))) {
                        String nextcmd = tempJson.getString("nextcmd");

                        if (nextcmd.equals("checkpwd")) {
                            //动态码校验
                            CommonUtils.PushHandler.sendMessage(CommonUtils.getMessage(Constants.MethodCode.NEED_CHECK_PWD, nextcmd));
                        }
                        if(nextcmd.equals("goldbankdelay")){//黄金用户申请
                            String message = tempJson.getString("message");
                            CommonUtils.PushHandler.sendMessage(CommonUtils.getMessage(Constants.MethodCode.NEED_GOLD_BANK_DELAY, message));
                        }
                    }
                }

                if (commonResultV2.getCommand().equals("faceauth")) {

                    //面对校验
                    CommonUtils.PushHandler.sendMessage(CommonUtils.getMessage(Constants.MethodCode.FACEMATCH, commonResultV2.getContent()));
                }

                //审核人是否处理申请请求
                if(commonResultV2.getCommand().equals("goldbankdelayresult")){
                    // The reviewer's decision arrives as raw content under GOLD_BANK_DELAY_RESULT.
                    CommonUtils.PushHandler.sendMessage(CommonUtils.getMessage(Constants.MethodCode.GOLD_BANK_DELAY_RESULT, commonResultV2.getContent()));
                }


                break;
        }
    }

}
