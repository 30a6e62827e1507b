/*
 * Stand-in for the maker's crypto library (not served by any registry): 3DES decryption only,
 * the inverse of com.talroria.sdp.util.EncryptionForStringUtil.encryptByte.
 */
package com.talroria.idas.alice.core.encode;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class EncryptionForString {

    public static byte[] decrypt(byte[] iv, byte[] data, Key key) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
