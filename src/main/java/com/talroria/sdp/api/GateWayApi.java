/*
 * Static entry points for the gateway connection. connect creates and starts a GatewayServer.
 * online, address, openFlow and dataFlow then send through the static
 * GatewayServer.gatewayHandler, each pairing its request with a protocol constant and a newly
 * created listener, so connect must have set that handler up first. offLine instead registers a
 * listener on the controller handler for pushed messages.
 */
package com.talroria.sdp.api;

import android.content.Context;

import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.gatewaylistener.GwAddressListener;
import com.talroria.sdp.gatewaylistener.GwDataPacketListener;
import com.talroria.sdp.gatewaylistener.GwOnlineListener;
import com.talroria.sdp.gatewaylistener.GwOpenFlowListener;
import com.talroria.sdp.listener.SDPListener;
import com.talroria.sdp.thread.ControllerServer;
import com.talroria.sdp.thread.GatewayServer;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.InterfaceMethod;
import com.talroria.sdp.vo.UserInfo;

/**
 * <b>类描述：</b><br>
 *  网关服务器相关接口
 * gateway
 */
public class GateWayApi {


    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private GateWayApi() {

    }

    /**
     * 启动网关服务连接
     */
    public static void connect(Context context, SDPListener sdpListener) {
        GatewayServer gatewayServer =  new GatewayServer(context, sdpListener);
        gatewayServer.start();
    }


    /**
     * 网关上线
     */
    public static void online(UserInfo userInfo, SDPListener sdpListener) {
        byte[] onlineReq = InterfaceMethod.getOnline(userInfo, CommonUtils.getUuid());
        GwOnlineListener onlineListener = new GwOnlineListener(sdpListener);
        // A fresh listener per call wraps the caller's sdpListener and is tied to AUTH_ONLINE for
        // this request.
        GatewayServer.gatewayHandler.sendMsg(onlineReq, ProtocolConstants.AUTH_ONLINE, onlineListener);
    }


    /**
     * 查询网关
     *
     */
    public static void address(SDPListener sdpListener) {
        byte[] addressReq = InterfaceMethod.getAddress();
        GwAddressListener addressListener = new GwAddressListener(sdpListener);
        GatewayServer.gatewayHandler.sendMsg(addressReq, ProtocolConstants.ADDRESS_CONFIG, addressListener);
    }


    /**
     * 查询openflow
     */
    public static void openFlow(byte[] openFlowReq, int sport) {
        // The listener receives the source port sport; openFlowReq is sent as already encoded, not
        // rebuilt here.
        GwOpenFlowListener gwOpenFlowListener = new GwOpenFlowListener(sport);
        GatewayServer.gatewayHandler.sendMsg(openFlowReq, ProtocolConstants.OPEN_FLOW, gwOpenFlowListener);
    }

    /**
     * 发送消息到网关
     */
    public static void dataFlow(byte[] dataFlow, int sport) {
        GwDataPacketListener gwDataPacketListener = new GwDataPacketListener(sport);
        GatewayServer.gatewayHandler.sendMsg(dataFlow, ProtocolConstants.TCP_DATA_FLOW, gwDataPacketListener);
    }

    /**
     * 注册控制器下线监听
     *
     */
    public static void offLine(SDPListener sdpListener) {
        // The key is the decimal text of PUSH_MESSAGE, so every call stores its listener under
        // that same key.
        ControllerServer.controllerHandler.listeners.put(String.valueOf(ProtocolConstants.PUSH_MESSAGE), sdpListener);
    }
}
