/*
 * Wraps the inherited 3DES helpers from Security. It derives a key from a string, encrypts bytes
 * with a given IV to raw bytes or Base64 text, and decrypts back to UTF-8 text. Shortcut methods
 * fix the key and IV to the inherited ECSKEY and iv; UdpClientUtils uses them to encrypt knock
 * packets and decrypt the server's reply.
 */
package com.talroria.sdp.util;

import com.talroria.idas.alice.core.encode.Base64;
import com.talroria.idas.alice.core.encode.EncryptionForString;
import com.talroria.idas.alice.core.encode.Security;

import java.security.Key;

/**
 * 加密解密方法
 *
 */
public class SecurityUtil extends Security {


    /**
     * 通用加密字符串 for simple
     *
     * @param keyValue  key 使用3des的密钥
     * @param For3DES   需要加密的字符串转化为的byte[]
     * @param ForDigest 使用digest加密的字符串
     * @param keyIV     iv
     * @param linkString 连接字符 默认"$"
     * @return 加密后的[] 字符串
     */
    public static byte[] generalStringFor3DESByte(String keyValue, byte[] For3DES, String ForDigest, byte[] keyIV, String linkString) throws Exception {
        try {

            Key key = Security.get3DESKey(keyValue);
            // The key comes from get3DESKey and encryption runs with the "RAW" argument. Any
            // exception is printed and rethrown unchanged.
            return EncryptionForStringUtil.encryptByte(keyIV, For3DES, key, "RAW");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static String generalStringFor3DESString(String keyValue, byte[] For3DES, String ForDigest, byte[] keyIV, String linkString) throws Exception {
        try {
            Key key = Security.get3DESKey(keyValue);
            // Produces the same ciphertext as generalStringFor3DESByte, then Base64-encodes it and
            // builds a String with the platform default charset.
            byte[] encrypt = Base64.encode(EncryptionForStringUtil.encryptByte(keyIV, For3DES, key, "RAW"));
            return new String(encrypt);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 解密
     */
    public static String Decrypt3DES3String(String keyValue, byte[] in, byte[] keyIV) throws Exception {
        // The plaintext bytes are decoded as UTF-8 regardless of platform charset.
        return new String(SecurityUtil.decrypt(in, keyValue, keyIV), "UTF-8");
    }

    public static byte[] decrypt(byte[] encrypted, String keyValue, byte[] keyIV) throws Exception {
        Key key = Security.get3DESKey(keyValue);
        return EncryptionForString.decrypt(keyIV, encrypted, key);
    }

    /**
     * 唯一密钥加密
     */
    public static byte[] getEncryptByte(byte[] in) {
        // Returns null on any failure instead of throwing, so callers must check for null.
        try {
            return generalStringFor3DESByte(ECSKEY, in, null, iv, "$");
        } catch (Exception e) {
            return null;
        }
    }
    public static String getEncryptStr(byte[] in) {
        try {
            // Base64-text form of getEncryptByte; it also returns null on failure.
            return generalStringFor3DESString(ECSKEY, in, null, iv, "$");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 唯一密钥解密
     */
    public static String getDecryptByte(byte[] in) {
        try {
            // Returns null on any decryption error, such as a wrong key or bad padding.
            // UdpClientUtils treats a null or empty result as a reply it cannot parse.
            return Decrypt3DES3String(ECSKEY, in, iv);
        } catch (Exception e) {
            return null;
        }
    }

    public static String bytesToString(byte[] bytes) {
            StringBuffer sb = new StringBuffer(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                sb.append((char) bytes[i]);
            }
            return sb.toString();
    }
}
