package com.drasano;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Digests, request signatures and query strings for the tracking requests.
 */
public class Utils {

    public static String md5(String text) {
        return digest("MD5", text);
    }

    public static String sha1(String text) {
        return digest("SHA-1", text);
    }

    /**
     * Lower-case hex digest of the UTF-8 bytes of text.
     */
    private static String digest(String algorithm, String text) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * sha1 of md5 of the secret, the fields in their order, and the secret again, joined with
     * nothing between them.
     */
    public static String generateSignature(String[] fields, String secret) {
        StringBuilder text = new StringBuilder(secret);
        for (String field : fields) {
            text.append(field);
        }
        text.append(secret);
        return sha1(md5(text.toString()));
    }

    /**
     * key=value pairs joined with &amp;, unquoted: the URI constructor quotes them.
     */
    public static String buildQuery(HashMap<String, String> parameters) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        return query.toString();
    }
}
