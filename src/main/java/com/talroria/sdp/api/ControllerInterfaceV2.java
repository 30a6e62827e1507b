/*
 * Sends controller requests for authentication, device binding, resource application, approval and
 * logging. Nearly every method asks InterfaceV2Method to encode its arguments into a request byte
 * array and passes that array to the shared ControllerThread.controllerHandler through sendMsg; no
 * reply comes back through these methods. thirdAuth, proxyApi and facematch only call into
 * InterfaceV2Method and send nothing themselves. thirdAuthCheckCode alone checks the connection
 * first and reports a status string. Everywhere else controllerHandler is dereferenced without a
 * check, so the controller connection must already be set up before these methods are called.
 */
package com.talroria.sdp.api;

import com.talroria.sdp.thread.ControllerThread;
import com.talroria.sdp.util.InterfaceV2Method;

import java.util.List;
import java.util.Map;

/**
 * <b>类描述：</b><br>
 *  v2版本的接口
 */
public class ControllerInterfaceV2{
    /**
     * Single shared instance; null until getInstance first runs, and never reset in this class.
     */
    private static   ControllerInterfaceV2 controllerInterface;
    /**
     * Creates the instance on the first call and returns that same object on every later call; the
     * methods only touch static state, so any instance behaves alike.
     */
    public static ControllerInterfaceV2 getInstance(){
        if (controllerInterface == null){
            controllerInterface = new ControllerInterfaceV2();
        }
        return controllerInterface;
    }
    /**
     * 挑战接口，返回挑战请求所需信息
     * @param code 认证码
     * @param state 认证流输入框输入内容
     */
    public void challengeV2(String code, String state) {
        // Encoding the code and state into the wire format happens entirely in InterfaceV2Method;
        // this class only forwards the resulting bytes.
        byte[] requestByte =  InterfaceV2Method.challengeV2(code, state);
        // Every sending method ends with this same hand-off; if controllerHandler is still null
        // the call throws NullPointerException instead of sending.
        ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 通过otp方式进行认证，认证成功则获取 access token
     * @param code otp码
     * @param multiauth 认证方式
     */
    public  void otp(String code, String multiauth) {
         // otp, sms and email take the same two arguments and differ only in which
         // InterfaceV2Method builder encodes them.
         byte[] requestByte =  InterfaceV2Method.otp(code, multiauth);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 通过sms方式进行认证，认证成功则获取 access token
     * @param code 认证码
     * @param multiauth 认证方式
     */
    public  void sms(String code, String multiauth) {
         byte[] requestByte =  InterfaceV2Method.sms(code, multiauth);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 通过email方式进行认证，认证成功则获取 access token
     * @param code 认证码
     * @param multiauth 认证方式
     */
    public void email(String code, String multiauth) {
        byte[] requestByte =  InterfaceV2Method.email(code, multiauth);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 下发黄金账号
     */
    public  void goldbank(String apmainacctid) {
        // Builds from a single account id; the goldBank overload further down, spelled with a
        // capital B, takes an array of ids plus a delay flag and a reason.
        byte[] requestByte = InterfaceV2Method.goldbank(apmainacctid);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * (验证码登录页面)接收客户端传递的token，返回用户信息，以及需要授权的资源
     * @param token 第三方平台返回的AuthToken
     */
    public void authorityresultV2(String token) {
        byte[] requestByte = InterfaceV2Method.authorityresultV2(token);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 返回控制器当前的资源表
     */
    public void accesspolicyV2() {
        byte[] requestByte = InterfaceV2Method.accesspolicyV2();
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * SPA认证接口 : 下发网关、获取V2资源表、hash表
     */
    public void access(Map<String, Object> map) {
        // The map is handed to the encoder unchanged, so its keys and value types must already
        // match what InterfaceV2Method.access reads.
        byte[] requestByte = InterfaceV2Method.access(map);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 发送设备指纹
     */
    public void devicebind() {
        byte[] requestByte = InterfaceV2Method.devicebind();
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 发送设备指纹带原因
     */
    public void devicebindNew(String reason) {
        // The builder used here is devicebinWithReason, not a devicebind overload.
        byte[] requestByte = InterfaceV2Method.devicebinWithReason(reason);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 初始化连接是发送控制器
     */
    public void onlineV2() {
        byte[] requestByte = InterfaceV2Method.onlineV2();
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 获取终端信息
     */
    public void terminfo() {
        byte[] requestByte = InterfaceV2Method.terminfo();
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 即时申请
     * @param apmainacctidlist 资源id集合
     * @param isdelay 是否延迟处理
     * @param applyreason 申请理由
     */
    public void goldBank(Object[] apmainacctidlist, boolean isdelay, String applyreason) {
        // Both isdelay values take the same path here; any difference between them arises inside
        // InterfaceV2Method.goldBank.
        byte[] requestByte = InterfaceV2Method.goldBank(apmainacctidlist,isdelay,applyreason);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 验证码登录页调用查询申请通过详情
     */
    public void goldBankVerifyV2() {
        byte[] requestByte = InterfaceV2Method.goldBankVerifyV2();
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 验证码登录页调用查询申请通过详情
     */
    public void regainrspVerifyV2() {
        byte[] requestByte = InterfaceV2Method.regainrspVerifyV2();
        ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 设备指纹多因子认证码登录
     */
    public void devicebindcheck(String code, String entityid, String multiauth, String userid) {
        byte[] requestByte = InterfaceV2Method.devicebindcheck(code, entityid, multiauth, userid);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 第三方API配置包获取
     */
    public void thirdAuth() {
        // No bytes come back to this method and nothing goes through controllerHandler here; any
        // sending is left to InterfaceV2Method.thirdAuth.
        InterfaceV2Method.thirdAuth();
    }

    /**
     * 第三方代理地址配置包获取
     */
    public void proxyApi() {
        // Like thirdAuth, this only triggers InterfaceV2Method.proxyapi; no request is forwarded
        // from this class.
        InterfaceV2Method.proxyapi();
    }


    /**
     * 绑定账号
     */
    public static void accountextension(String userid, String ak, String entityid) {
        // Static, unlike the other senders, so callers reach it through the class rather than
        // through getInstance().
        byte[] requestByte =  InterfaceV2Method.accountextension(userid, ak, entityid);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 绑定账号获取code码
     */
    public void accountextensioncheck(String code, String entityid, String multiauth, String userid) {
        byte[] requestByte = InterfaceV2Method.accountextensioncheck(code, entityid, multiauth, userid);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 获取三方授权code码
     */
    public String thirdAuthCheckCode(String requrl, String method, String header, int reqType, Object body) {
        // The request is encoded before the connection check, so it is built even when it will not
        // be sent.
        byte[] requestByte = InterfaceV2Method.thirdAuthCheckCode(requrl, method, header, reqType, body);
        // Both the handler and its ctx must be non-null to send; for example, a handler that
        // exists while its ctx is still null falls to the else branch.
        if(ControllerThread.controllerHandler != null && ControllerThread.controllerHandler.ctx != null) {
            ControllerThread.controllerHandler.sendMsg(requestByte);
            // An empty string only signals that the request was handed to sendMsg; it does not
            // mean the controller accepted it.
            return "";
        }else{
            // Returned instead of sending; the text means the server is not connected.
            return "服务器未连接";
        }
    }

    /**
     * 用户验证账号、密码、二维码是否正确
     * @param username 用户名
     * @param password 密码
     * @param mode 登录模式
     * @param captcha 验证码
     */
    public void checkpwd(String username, String password, String mode, String captcha) {
        byte[] requestByte = InterfaceV2Method.checkpwd(username, password, mode, captcha);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 发送日志
     */
    public void sendLog(String upRate, String downRate) {
        byte[] requestByte = InterfaceV2Method.sendLog(upRate, downRate);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 延时申请
     */
    public void goldbankdelay() {
        byte[] requestByte = InterfaceV2Method.goldbankdelay();
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 获取用户资源与策略组下的资源
     */
    public void resgroup() {
        byte[] requestByte = InterfaceV2Method.resgroup();
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 添加常号与资源关联
     */
    public void addcomres(String userId, Object[] resId) {
        byte[] requestByte = InterfaceV2Method.addcomres(userId, resId);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 轮播广告
     */
    public void slideshow() {
        byte[] requestByte = InterfaceV2Method.slideshow();
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 查询申请列表
     */
    public void queryappealapplylist(String userName, int page, int pageSize) {
        byte[] requestByte = InterfaceV2Method.queryappealapplylist(userName, page, pageSize);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 审批
     */
    public void approveappealapply(String userName, List<String> ids, int status) {
        // ids and status are passed through as given; approveappealapply and gbapproveappeal share
        // this signature and differ only in their builder.
        byte[] requestByte = InterfaceV2Method.approveappealapply(userName, ids, status);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 查询申诉列表
     */
    public void gbqueryappeallist(String userName, int page, int pageSize) {
        byte[] requestByte = InterfaceV2Method.gbqueryappeallist(userName, page, pageSize);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 审批
     */
    public void gbapproveappeal(String userName, List<String> ids, int status) {
        byte[] requestByte = InterfaceV2Method.gbapproveappeal(userName, ids, status);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * live detection
     **/
    public void facematch(String entityid, String multiauth, String code, String uuid, int state){
        // Like thirdAuth, this delegates to InterfaceV2Method.faceauth and sends nothing from
        // here; the arguments keep their order.
        InterfaceV2Method.faceauth(entityid, multiauth, code, uuid, state);
    }


    /**
     * msisdn方式进行认证，认证成功则获取 access token
     */
    public void challengeV2Simcard(String state) {
        // Only state is encoded here; unlike challengeV2 there is no code argument.
        byte[] requestByte =  InterfaceV2Method.challengeV2Simcard(state);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 获取限速
     */
    public void ratelimit() {
        byte[] requestByte =  InterfaceV2Method.ratelimit();
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 可信设备申请
     */
    public void creditdevice(int type,String entityid,String reason) {
        // type, entityid and reason go to the builder as given; the follow-up code check is
        // creditdevicecheck below.
        byte[] requestByte =  InterfaceV2Method.creditdevice(type,entityid,reason);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }

    /**
     * 可信设备多因子认证码校验
     */
    public void creditdevicecheck(String code, String entityid, String multiauth, String userid) {
        byte[] requestByte =  InterfaceV2Method.creditdevicecheck(code, entityid, multiauth, userid);
         ControllerThread.controllerHandler.sendMsg(requestByte);
    }
}
