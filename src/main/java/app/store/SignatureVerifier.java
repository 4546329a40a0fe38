/*
 * Verifies purchase data in one static call. The Base64 key is decoded into an X.509 RSA public
 * key, the UTF-8 bytes of the data are fed to a SHA256withRSA verifier, and the Base64-decoded
 * signature is checked against them.
 */
package app.store;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature of in-app purchase data (SHA256withRSA) against a Base64-encoded X.509 RSA
 * public key. Anything missing, malformed or not matching counts as not verified.
 */
public class SignatureVerifier {
    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    public static boolean verify(String purchaseData, String signature, String base64PublicKey) {
        // Null or empty inputs are rejected before any decoding.
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance(SIGN_ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
