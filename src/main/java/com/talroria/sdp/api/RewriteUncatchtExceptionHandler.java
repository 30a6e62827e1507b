/*
 * Handles uncaught thread exceptions by printing the stack trace and posting an
 * AUTH_READ_TIME_OUT_EXCEPTION message to the app handler. Unless UdpV2Auth.mode1 is "thirdauth",
 * it then repeats verifyV2 with the stored gateway, port, login name, password, mode and jsonStr1.
 */
package com.talroria.sdp.api;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.util.CommonUtils;

/**
 * <b>类描述：</b><br>
 *  线程池异常
 */
 class RewriteUncatchtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t,Throwable e){
        e.printStackTrace();
        System.out.println("我捕获到了线程池的异常");
        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.AUTH_READ_TIME_OUT_EXCEPTION, "验证读取超时异常"));
        // mode1 must be non-null here, and the port text must parse as an integer, or
        // Integer.valueOf throws.
        if(!UdpV2Auth.mode1.equals("thirdauth")){
            UdpV2Auth.verifyV2(CommonUtils.getGateway(), Integer.valueOf(CommonUtils.getPort()),CommonUtils.getLoginUserName(),CommonUtils.getLoginUserPwd(),UdpV2Auth.mode1, UdpV2Auth.jsonStr1,"","","");
        }
    }
}
