/*
 * Builds and reads the parts of the gateway's UDP packets: a 4-byte header, a JSON request body,
 * and the 16-bit length stored in the header.
 */
package com.talroria.sdp.util;

import com.talroria.sdp.request.CommonRequest;
import com.alibaba.fastjson.JSONObject;

/**
 * @Description 请求参数处理
 */
public class DataManagement {
    private static final String TAG = "AIS-SDP";
    /**
     * 返回数据包头部（4字节）
     * @param version 版本
     * @param fragment 分片标志
     * @param moreFragment 后续分片标志
     * @param protocol 协议类型
     * @param payloadLength 数据包长度
     */
    public static byte[] getHead(int version,int fragment,int moreFragment,int protocol,int payloadLength){
        // Byte 0 holds the version's low 4 bits in its high nibble, the fragment flag in bit 1 and
        // the more-fragment flag in bit 0. For version 1, fragment 0, moreFragment 1, protocol 5
        // and length 300, the header is 0x11 0x05 0x01 0x2C.
        byte _v = (byte) (version & 0x0F);
        byte _h = (byte) (_v << 4);

                // Any value other than 1 leaves the flag bit clear.
                if(fragment == 1){
                    _h = (byte) (_h | 0x02);
                }

                if(moreFragment == 1){
                    _h = (byte) (_h | 0x01);
                }

                byte[] _v_h = new byte[] { _h };

        byte[] _p = new byte[] { (byte) (protocol & 0xFF) };

        // Only the low 16 bits of payloadLength are kept, high byte first, so lengths above 65535
        // wrap.
        byte[] lengthHigh = new byte[] { (byte) ((payloadLength >> 8) & 0xFF) };
        byte[] lengthLow = new byte[] { (byte) (payloadLength & 0xFF) };

        byte[] s = new byte[4];

        s[0] = _v_h[0];
        s[1] = _p[0];
        s[2] = lengthHigh[0];
        s[3] = lengthLow[0];

        return s;
    }

    /**
     * 组装请求参数并转换为JSON字符串（CommonRequest 类型）
     */
    public static String requestParam(String command, Object content){
        CommonRequest commonRequest = new CommonRequest();
        commonRequest.setCommand(command);
        commonRequest.setContent(content);
        return JSONObject.toJSONString(commonRequest);
    }

    /**
     * UDP返回数据处理包头（获取数据包长度）
     */
    public static int byteToInt(byte byte1, byte byte2){
        // Both bytes are masked, so the result runs from 0 to 65535 and reverses the length bytes
        // written by getHead; 0x01 and 0x2C give 300.
        int result = byte1 & 0xff;
        result = (result << 8) | (byte2 & 0xff);
        return result;
    }

    /**
     * 整型转换为字符
     */
    public static char backchar(int backnum){
        return (char) backnum;
    }
}
