/*
 * Builds HMAC-SHA256 signed JSON Web Tokens for API requests and decrypts Base64 AES-CBC strings.
 * createJwtToken is static and stands alone. Decryption keeps state: initDecryption builds an
 * AES/CBC/PKCS5Padding Cipher into the cipher field and decrypt uses it, so initDecryption must
 * run first or decrypt returns its input unchanged. A later initDecryption call replaces the
 * cipher, and one with a null or empty key or IV clears it.
 */
package com.melvarel.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptographyHelper {
    /**
     * Set only by initDecryption; null means decryption is off and decrypt passes strings through.
     */
    private Cipher cipher;

    /**
     * Creates a signed JSON Web Token that authenticates API calls coming from the SDK.
     *
     * @param secretKey String used to sign the token
     * @param appId String the audience of the token
     * @param resource String the requested URL
     * @param method String the HTTP method of the request
     * @return the signed token, or an empty string on failure
     */
    public static String createJwtToken(String secretKey, String appId, String resource, String method) {
        // Times are whole seconds since the epoch, with nbf and iat 60 seconds in the past and exp
        // 120 seconds ahead. At time 1000 the token carries nbf 940, iat 940 and exp 1120, a
        // 180-second window.
        final int CURRENT_TIME_SEC = (int) (System.currentTimeMillis() / 1000);
        final int JWT_DELTA_TIME = 60;
        final int JWT_EXP_TIME = 120;

        try {
            // A null secretKey fails here and an empty one makes SecretKeySpec throw; both land in
            // the catch and yield an empty string.
            SecretKeySpec key = new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256");

            GsonBuilder jsonBuilder = new GsonBuilder();
            // Null appId, resource or method are written as JSON null rather than dropped from the
            // payload.
            jsonBuilder.serializeNulls();
            Gson jsonWriter = jsonBuilder.create();

            // Create the header and payload
            Map<String, Object> header = new HashMap<>();
            Map<String, Object> payload = new HashMap<>();
            header.put("alg", "HS256");
            payload.put("iss", "4.7.0");
            payload.put("aud", appId);
            payload.put("nbf", CURRENT_TIME_SEC - JWT_DELTA_TIME);
            payload.put("iat", CURRENT_TIME_SEC - JWT_DELTA_TIME);
            payload.put("exp", CURRENT_TIME_SEC + JWT_EXP_TIME);
            payload.put("url", resource);
            payload.put("method", method);

            String headersAsJSONString = jsonWriter.toJson(header);
            String payloadAsJSONString = jsonWriter.toJson(payload);

            // URL-safe, unpadded, unwrapped Base64 gives the compact dot-separated JWT form; line
            // breaks or '=' padding would corrupt the token.
            String base64Header = Base64.encodeToString(headersAsJSONString.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

            String base64Payload = Base64.encodeToString(payloadAsJSONString.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

            String headerAndPayload = base64Header + "." + base64Payload;

            Mac hmacSHA256 = Mac.getInstance("HmacSHA256");
            hmacSHA256.init(key);
            // The signature covers the exact encoded header and payload text, so the claims' key
            // order, which HashMap does not fix, does not affect verification.
            byte[] signatureAsBytes = hmacSHA256.doFinal(headerAndPayload.getBytes("UTF-8"));

            String signature = Base64.encodeToString(signatureAsBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

            return headerAndPayload + "." + signature;
        } catch (Exception e){
            // UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException
            SMLog.e("SM_SDK", "Cannot create the Json Web Token required to communicate with the platform", e);
            return "";
        }
    }

    public final void initDecryption(String key, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        if (key != null && !key.isEmpty() && iv != null && !iv.isEmpty()) {
            // The key string's SHA-256 digest gives a 32-byte AES-256 key whatever the string's
            // length. The IV is Base64 and must decode to 16 bytes, or init throws
            // InvalidAlgorithmParameterException.
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("US-ASCII")), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP));
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            SMLog.i("SM_SDK", "AES decryption correctly initialized");
        } else {
            cipher = null;
            SMLog.d("SM_SDK", "Attempting to initialize AES decryption with null or empty key or IV");
        }
    }

    public final String decrypt(String encStr) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        if (cipher != null) {
            byte[] encryptedBytes = Base64.decode(encStr, Base64.NO_WRAP);
            // The Cipher returns to its initialized state after doFinal, so later calls decrypt
            // with the same key and IV. A wrong key or corrupt input reaches the caller as
            // BadPaddingException.
            byte[] plain = cipher.doFinal(encryptedBytes);
            SMLog.i("SM_SDK", "AES decryption successful!");
            return new String(plain, "UTF-8");
        } else {
            SMLog.d("SM_SDK", "Attempting AES decryption without initializing first. The encrypted string will be returned.");
            return encStr;
        }
    }

    public CryptographyHelper() {}
}
