/*
 * Fingerprints the app's signing certificate. Each signature's bytes are SHA-hashed and
 * Base64-encoded, and hmacHex then runs that text through HMAC-SHA256 and renders the MAC as
 * lowercase hex.
 */
package com.lorbedor.app.deepdream.f;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureHasher {

    // Debugging
    public static final String TAG = SignatureHasher.class.getSimpleName();

    public static String getAppSignatureHash(Context context) {

        String response = null;

        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo("com.lorbedor.app.deepdream", PackageManager.GET_SIGNATURES);

            // When there are several signatures, each one is hashed, but only the last one's
            // Base64 text is kept in response.
            for (Signature signature : info.signatures) {
                final MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKeyStamp = Base64.encodeToString(md.digest(), Base64.DEFAULT);

                response = hashKeyStamp;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Base64.DEFAULT ends its output with a newline, and that newline is part of the HMAC
        // input.
        return hmacHex(response);
    }

    public static String hmacHex(String json) {
        String response = "";

        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            final SecretKeySpec secret = new SecretKeySpec(("YOUR_HMAC_KEY").getBytes(), "HmacSHA256");

            mac.init(secret);
            final byte[] digest = mac.doFinal(json.getBytes());
            final StringBuilder sb = new StringBuilder(digest.length * 2);
            String s;
            for (final byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff".
                // The 32-byte digest becomes 64 hex characters.
                s = String.format("%02x", b & 0xff);
                sb.append(s);
            }
            response = sb.toString();
        } catch (Exception e) {
            // Any failure returns the exception's text instead of a hex digest, so the result is
            // not always 64 hex characters.
            response = e.toString();
        }

        return response;
    }

}
