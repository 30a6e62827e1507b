/*
 * Encrypts a byte array with Triple DES in CBC mode with PKCS5 padding under the caller's key and
 * IV, and returns the raw ciphertext.
 */
package com.talroria.sdp.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES加密，EncryptionForString.decrypt 的逆运算
 */
public class EncryptionForStringUtil {

    /**
     * @param mode 输出格式，只用到 "RAW"：原始字节（由调用方自行Base64）
     */
    public static byte[] encryptByte(byte[] iv, byte[] data, Key key, String mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // The IV must be 8 bytes, the DESede block size, or init throws; the same IV is needed to
        // decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
