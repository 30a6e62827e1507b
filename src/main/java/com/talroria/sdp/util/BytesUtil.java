/*
 * Joins two bytes, high byte first, but byte1 keeps its sign, so 0xFF and 0x01 give -255.
 */
package com.talroria.sdp.util;

/**
 * 字节数据处理公共类
 */
public class BytesUtil {
    /**
     * 2个字节转换为整型
     */
    public static int byteToInt(byte byte1, byte byte2) {
        int result = byte1;
        result = (result << 8) | (byte2 & 0xff);
        return result;
    }
}
