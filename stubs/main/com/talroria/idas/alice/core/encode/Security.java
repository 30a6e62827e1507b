/*
 * Stand-in for the maker's crypto library (com.talroria.idas.alice.core.encode), which no registry
 * serves. Only the members the SDK calls, doing the real work: 3DES (DESede/CBC/PKCS5Padding) with
 * the key text ECSKEY and the 8-byte iv held here. The values are this build's own; the stand-in
 * servers in stubs/test use the same class, so both ends agree.
 */
package com.talroria.idas.alice.core.encode;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Security {

    protected static final String ECSKEY = "Talroria-SDP-Knock-3DES!";
    protected static final byte[] iv = {0x54, 0x31, 0x6c, 0x72, 0x30, 0x72, 0x31, 0x61};

    public static Key get3DESKey(String keyValue) throws Exception {
        DESedeKeySpec spec = new DESedeKeySpec(keyValue.getBytes(StandardCharsets.UTF_8));
        return SecretKeyFactory.getInstance("DESede").generateSecret(spec);
    }

    /**
     * Base64 of the 3DES of the UTF-8 text, under ECSKEY and iv.
     */
    public static String getEncryptString(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, get3DESKey(ECSKEY), new IvParameterSpec(iv));
            return new String(Base64.encode(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
