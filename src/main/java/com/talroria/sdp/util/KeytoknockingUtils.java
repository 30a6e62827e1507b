/*
 * Builds knock packets as an ASCII head followed by a payload, with a fresh timestamp and random
 * value in every head, and wraps an empty packet into an encrypted one-time token.
 */
package com.talroria.sdp.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * 敲门报文（SPA）组装，每次生成的报文都不同（时间戳+随机数防重放），全部为ASCII文本
 * 格式：uuid(36位) | type(3位，"UDP"或"SPA") | 时间戳(13位毫秒) | 随机数(16位十六进制) | 请求体
 */
public class KeytoknockingUtils {

    /**
     * 36 + 3 + 13 + 16 = 68 bytes, so the payload starts at offset 68 whenever type is three
     * characters.
     */
    public static final int HEAD_LENGTH = 36 + 3 + 13 + 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] getKey(String uuid, String type, byte[] payload) {
        // %016x prints a negative long as its unsigned 16-digit hex form, so the random part is
        // always 16 characters; substring throws if uuid is shorter than 36.
        String head = uuid.substring(0, 36) + type + String.format("%013d%016x", System.currentTimeMillis(), RANDOM.nextLong());
        byte[] headBytes = head.getBytes(StandardCharsets.US_ASCII);
        byte[] key = new byte[headBytes.length + payload.length];
        System.arraycopy(headBytes, 0, key, 0, headBytes.length);
        System.arraycopy(payload, 0, key, headBytes.length, payload.length);
        return key;
    }

    /**
     * 一次性敲门令牌（加密后的空SPA报文，Base64文本），第三方认证与代理接口用作密码
     */
    public static String getKey1() {
        return SecurityUtil.getEncryptStr(getKey(CommonUtils.getUuid(), "SPA", new byte[0]));
    }
}
