package app.store;

/**
 * Provides a method to retrieve the Base64-encoded public key for signature verification.
 */
public class PublicKeyHolder {
    // Retrieves the Base64-encoded public key.
    public static String getPublicKey() {
        // IapHelper checks every owned-purchase signature against this key. A key not matching the
        // signing key fails all checks, so no benefit is granted.
        String base64EncodedPublicKey = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAsvDF70MZzLzxuY1YI0UyM+bYlVvpH4rf5+iGS3Y6muDiPgLd27eQbhOX54PU2ux4eD9bdikpT680G5H2lIgajCujT3E4JcIkh/2tIinDMN9D1kQL81z8ry7d+8GIRq+5xKu6/QCvs/SAkhQdd7z0nT8yDY5oOwSN24GCQmYK93cGQnjCL/urAiJEhiKmCa38+pUG3wp8VwHC/lqIB37mzrqSUpoAyoD8QwKGKWhl4BPDIV4RaihZnFGodXzRvMhvs3wuVX/yAnqjwY+eBn1Z0K4zKyKedB773P49OywF9DXX797C0OjNe4X2shs8qKXHwOFksrg2YWFosJOzPSg8sc/Jljq5geUqKnFtK82COsApVAWPoY4XXK3aKuAL6qLn/LjHXeKrp4gEgA/U4Wo8x1+dAQjEC1Q5c+jVe/2TZHye8OvTMqkhtG0K2xP4uLH+ndRD9nMP/uh8McyenwjUxR64RBD2WEdTyzFN9Jf97YDPbSkx0A+hrlm9Abv3UTdhAgMBAAE=";
        return base64EncodedPublicKey;
    }
}
