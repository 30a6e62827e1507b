/*
 * Sends an encrypted single-packet knock over UDP, retrying on timeout, and reads an encrypted
 * JSON reply. The reply's "remain" seconds set knockTime to now plus that interval. getData pads
 * the client UUID, builds the knock payload through KeytoknockingUtils and encrypts it with
 * SecurityUtil. getRefreshkey supplies the request body that send rebuilds on later retries.
 */
package com.talroria.sdp.util;

import android.text.TextUtils;

import com.talroria.sdp.vo.UserInfo;
import com.alibaba.fastjson.JSONObject;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UdpClientUtils {
    public static Date knockTime;
    private static DatagramSocket clientSocket = null;
    private static InetSocketAddress serverAddress = null;

    public static DatagramSocket getDatagramSocket() throws SocketException {
        return clientSocket == null ? new DatagramSocket() : clientSocket;
    }

    public static InetSocketAddress getInetSocketAddress(String host, int port) throws SocketException {
        return serverAddress == null ? new InetSocketAddress(host, port) : serverAddress;
    }

    public static boolean send(String host, int port, byte[] data) throws Exception {
        InetSocketAddress socketAddress = getInetSocketAddress(host, port);
        LogUtils.d("AIS-SDP", "host--:" + host);
        DatagramPacket packet = new DatagramPacket(data, data.length, socketAddress);
        //创建DatagramSocket对象
        DatagramSocket socket = getDatagramSocket();
        // Waits 100 ms per attempt for a reply. With at most 5 attempts, a silent server costs
        // about 0.5 s before send returns false.
        socket.setSoTimeout(100);
        byte[] messageFromServer = new byte[2048];
        //获取服务器响应数据报
        DatagramPacket rspPacket = new DatagramPacket(messageFromServer, messageFromServer.length);
        int tries = 0;
        int MAXNUM = 5;
        boolean receivedResponse = false;
        // Attempts 1 and 2 resend the original packet. From the third attempt on, a fresh
        // refresh-key payload is built from the current user info and UUID. Only a receive timeout
        // (InterruptedIOException) counts as a retry; any other I/O error propagates to the
        // caller.
        while (!receivedResponse && tries < MAXNUM) {
            // 最大重试次数为5
            if (tries > 1) {
                // 如果重试次数大于1，则重新生成一下SPA
                UserInfo userInfo = CommonUtils.getUserInfo();
                String uuid = CommonUtils.getUuid();
                byte[] bytes = getRefreshkey(userInfo, uuid);
                byte[] retryData = getData("UDP", bytes);
                packet = new DatagramPacket(retryData, retryData.length, getInetSocketAddress(host, port));
            }
            socket.send(packet);

            try {
                // 获取服务器响应数据报
                socket.receive(rspPacket);
                receivedResponse = true;
            } catch (InterruptedIOException e) {
                // 如果超时，则重试次数加1
                tries++;
            }
        }
        LogUtils.d("AIS-SDP", "敲门---udp---receivedResponse：" + receivedResponse);
        if (receivedResponse) {
            // 返回响应信息
            int len = rspPacket.getLength();
            byte[] rspbyte = new byte[len];
            System.arraycopy(rspPacket.getData(), 0, rspbyte, 0, rspbyte.length);
            String resp = SecurityUtil.getDecryptByte(rspbyte);
            if(!TextUtils.isEmpty(resp)) {
                JSONObject jsonObject = JSONObject.parseObject(resp);
                // getInteger returns an Integer, so a missing "remain" fails when unboxed. The
                // product remain * 1000 is int arithmetic, so a remain of 300 gives now + 300000
                // ms.
                int remain = jsonObject.getInteger("remain");
                Date now = new Date();
                long milliseconds = now.getTime() + remain * 1000;
                knockTime = new Date(milliseconds);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                System.out.println("-----------旧---" + sdf.format(now));
                System.out.println("-----------新---" + sdf.format(knockTime));
            }
            LogUtils.d("AIS-SDP", "敲门---udp---返回信息：" + resp);
        }

        //关闭Socket连接
        socket.close();
        return receivedResponse;
    }

    public static byte[] getData(String type, byte[] bytes) {
        //获取UUID
        String uuid = CommonUtils.getUuid();
        // Right-pads the UUID with '0' to 36 characters; for example, a 32-character UUID gains
        // four zeros. Longer UUIDs are left unchanged.
        if (uuid.length() < 36) {
            int num = 36 - uuid.length();
            for (int i = 0; i < num; i++) {
                uuid = uuid + "0";
            }
        }
        byte[] spaData = KeytoknockingUtils.getKey(uuid, type, bytes);
        // Null when encryption fails, so callers may receive null instead of a packet body.
        byte[] secByte = SecurityUtil.getEncryptByte(spaData);


        return secByte;
    }

    public static String getDataStr(String type, byte[] bytes) {
        return KeytoknockingUtils.getKey1();
    }


    /**
     * 根据用户信息和实体ID组装刷新refreshkey的请求体
     */
    public static byte[] getRefreshkey(UserInfo userInfo, String entityid) {
        // The request identifies the caller as a client device and carries the user id, name,
        // entity id and refresh key. DataManagement.requestParam serializes it under "refreshkey",
        // and getBytes encodes it with the platform default charset.
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("device", "client");
        requestMap.put("userid", userInfo.getUserid());
        requestMap.put("username", userInfo.getUsername());
        requestMap.put("entityid", entityid);
        requestMap.put("refreshkey", userInfo.getRefreshkey());
        String requestStr = DataManagement.requestParam("refreshkey", requestMap);
        return requestStr.getBytes();
    }
}
