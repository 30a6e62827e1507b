/*
 * Static entry points for UDP login, captcha and shutdown. Each request is built by
 * InterfaceMethod, wrapped by UdpClientUtils.getData under the "UDP" tag, and sent on a newly
 * started thread, so these methods return before any reply arrives. Replies reach the listener
 * given to that thread. The verify variants first record the host, port and user name in the
 * ExecutionMethod singleton.
 */
package com.talroria.sdp.callback;

import com.talroria.sdp.listener.UdpAuthListener;
import com.talroria.sdp.listener.UdpCaptchaListener;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.service.SDPService;
import com.talroria.sdp.thread.ControllerThread;
import com.talroria.sdp.thread.UAuthThread;
import com.talroria.sdp.thread.UdpAuthThread;
import com.talroria.sdp.thread.UdpCaptchaThread;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.InterfaceMethod;
import com.talroria.sdp.util.UdpClientUtils;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

public class UdpAuth {

    public static void auth(String serverHost, int serverPort, String userName, String userPwd, String captcha, UdpAuthListener udpAuthListener) {
        // The device UUID from CommonUtils goes into the login request along with the credentials
        // and captcha.
        byte[] getReq = InterfaceMethod.getVerify(userName, userPwd, CommonUtils.getUuid(), captcha);
        byte[] data = UdpClientUtils.getData("UDP", getReq);
        UdpAuthThread udpAuthThread = new UdpAuthThread(serverHost, serverPort, data, udpAuthListener);
        udpAuthThread.start();
    }
    
    /**
     * Unlike auth, this takes no listener, and it saves the knock host, port and user name in the
     * ExecutionMethod singleton before the thread starts.
     */
    public static void verify(String serverHost, int serverPort, String userName, String userPwd, String captcha) {
    	byte[] getReq = InterfaceMethod.getVerify(userName, userPwd, CommonUtils.getUuid(), captcha);
    	byte[] data = UdpClientUtils.getData("UDP", getReq);
    	ExecutionMethod.getInstance().setKnockHost(serverHost);
        ExecutionMethod.getInstance().setKnockPort(String.valueOf(serverPort));
        ExecutionMethod.getInstance().setUsername(userName);
    	// The request goes to port 55840 on serverHost, and serverPort is kept only as the
    	// recorded knock port.
    	UAuthThread uAuthThread = new UAuthThread(serverHost, 55840, data);
        uAuthThread.start();
    }
    
    /**
     * Same flow as verify, but the request comes from getBjVerify and carries method in place of a
     * captcha.
     */
    public static void verifyBj(String serverHost, int serverPort, String userName, String userPwd, String method) {
    	byte[] getReq = InterfaceMethod.getBjVerify(userName, userPwd, CommonUtils.getUuid(), method);
    	byte[] data = UdpClientUtils.getData("UDP", getReq);
    	ExecutionMethod.getInstance().setKnockHost(serverHost);
        ExecutionMethod.getInstance().setKnockPort(String.valueOf(serverPort));
        ExecutionMethod.getInstance().setUsername(userName);
    	UAuthThread uAuthThread = new UAuthThread(serverHost, 55840, data);
        uAuthThread.start();
    }

    /**
     * Captcha request for userName, whose reply is handed to udpCaptchaListener by its own thread.
     */
    public static void captcha(String serverHost, int serverPort, String userName, UdpCaptchaListener udpCaptchaListener) {
        byte[] getReq = InterfaceMethod.getCaptcha(userName);
        byte[] data = UdpClientUtils.getData("UDP", getReq);
        UdpCaptchaThread udpCaptchaThread = new UdpCaptchaThread(serverHost, serverPort, data, udpCaptchaListener);
        udpCaptchaThread.start();
    }
    
    public static void captcha(String serverHost, int serverPort, String userName, String type) {
        byte[] getReq = InterfaceMethod.getCaptcha(userName);
        UdpClientUtils.getData("UDP", getReq);
    }

    
    
    /**
     * Tears down in order: first the controller connection, then every gateway channel in
     * gwChannelMap, then the VPN via SDPService.
     */
    public static void closeSdp(){
    	// The controller context is closed only when it is set.
    	if(ControllerThread.controllerHandler.ctx!=null) {
        	ControllerThread.controllerHandler.ctx.close();
        }
    	Map<String,Object> map = ExecutionMethod.getInstance().gwChannelMap;
    	for(Map.Entry<String, Object> entry: map.entrySet()) {
    		// Every map value must be a ChannelHandlerContext for this cast to succeed.
    		ChannelHandlerContext gwChannel = (ChannelHandlerContext) entry.getValue();
    		gwChannel.channel().close();
    	}
    	
    	SDPService.closeVpn();
    }
}
