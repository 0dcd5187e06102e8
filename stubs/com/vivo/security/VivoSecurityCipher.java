// Stand-in for the phone maker's security SDK: AES (CBC, a random IV before the cipher text,
// Base64) under this stand-in's own key. The stand-in server uses it too.
package com.vivo.security;

import android.content.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VivoSecurityCipher {
    /** Name of the one parameter that carries the encrypted query of a request. */
    public static final String PARAM = "jvq_param";
    private static final SecretKeySpec KEY =
            new SecretKeySpec("demovideo-stub16".getBytes(StandardCharsets.UTF_8), "AES");
    private static final SecureRandom RANDOM = new SecureRandom();

    public VivoSecurityCipher(Context context) {
    }

    public String aesEncryptString(String text) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public String aesDecryptString(String text) throws GeneralSecurityException {
        byte[] in;
        try {
            in = Base64.getDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not Base64", e);
        }
        if (in.length < 32) {
            throw new GeneralSecurityException("too short");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    /** The parameters, as one query string, encrypted into the single parameter {@link #PARAM}. */
    public Map<String, String> aesEncryptPostParams(Map<String, String> params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        Map<String, String> result = new HashMap<>();
        result.put(PARAM, aesEncryptString(query.toString()));
        return result;
    }

    /** Encrypts the query of the URL, if it has one, into {@link #PARAM}; the path stays readable. */
    public String aesEncryptUrl(String url) throws Exception {
        int mark = url.indexOf('?');
        if (mark < 0) {
            return url;
        }
        return url.substring(0, mark + 1) + PARAM + "="
                + URLEncoder.encode(aesEncryptString(url.substring(mark + 1)), "UTF-8");
    }

    public String aesDecryptResponse(String response) throws GeneralSecurityException {
        return aesDecryptString(response);
    }
}
