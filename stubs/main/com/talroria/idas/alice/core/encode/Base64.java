/*
 * Stand-in for the maker's crypto library (not served by any registry): standard Base64, handed on
 * to java.util.Base64.
 */
package com.talroria.idas.alice.core.encode;

import java.nio.charset.StandardCharsets;

public class Base64 {

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static String encode2String(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
