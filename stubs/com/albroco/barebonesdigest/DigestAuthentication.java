// Stand-in for bare-bones-digest's DigestAuthentication (com.albroco:bare-bones-digest, not served by any registry here): answers an HTTP Digest challenge (RFC 7616, MD5, qop=auth or no qop).
package com.albroco.barebonesdigest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Built from the WWW-Authenticate headers of a 401 reply; with a user name and password set it
 * gives the Authorization header value for a request (method and request URI).
 */
public class DigestAuthentication {
    private final Map<String, String> challenge;
    private String username;
    private String password;
    private int nonceCount = 0;

    private DigestAuthentication(Map<String, String> challenge) {
        this.challenge = challenge;
    }

    /**
     * Reads the first Digest challenge among the reply's WWW-Authenticate headers. Without one,
     * the result can't respond.
     */
    public static DigestAuthentication fromResponse(HttpURLConnection connection) throws IOException {
        connection.getResponseCode();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("WWW-Authenticate")) {
                continue;
            }
            for (String value : header.getValue()) {
                Map<String, String> params = parseDigestChallenge(value);
                if (params != null) {
                    return new DigestAuthentication(params);
                }
            }
        }
        return new DigestAuthentication(null);
    }

    public DigestAuthentication username(String username) {
        this.username = username;
        return this;
    }

    public DigestAuthentication password(String password) {
        this.password = password;
        return this;
    }

    /**
     * True for a Digest challenge with a realm and nonce, algorithm MD5 (or none given), qop
     * "auth" offered (or no qop), and a user name and password set.
     */
    public boolean canRespond() {
        if (challenge == null || username == null || password == null) {
            return false;
        }
        if (!challenge.containsKey("realm") || !challenge.containsKey("nonce")) {
            return false;
        }
        String algorithm = challenge.get("algorithm");
        // Only MD5 or no algorithm passes in this stub; bare-bones-digest itself also answers
        // challenges with SHA-256 and the -sess algorithms.
        if (algorithm != null && !algorithm.equalsIgnoreCase("MD5")) {
            return false;
        }
        String qop = challenge.get("qop");
        return qop == null || offersAuth(qop);
    }

    /**
     * The Authorization header value for method and uri (the request URI as sent: path and
     * query). Each call counts one more use of the nonce.
     */
    public synchronized String getAuthorizationForRequest(String method, String uri) throws IOException {
        if (!canRespond()) {
            throw new IOException("Digest challenge can't be answered");
        }
        String realm = challenge.get("realm");
        String nonce = challenge.get("nonce");
        String ha1 = md5(username + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        StringBuilder header = new StringBuilder("Digest ");
        header.append("username=").append(quote(username))
                .append(", realm=").append(quote(realm))
                .append(", nonce=").append(quote(nonce))
                .append(", uri=").append(quote(uri));
        String response;
        if (challenge.get("qop") != null) {
            nonceCount++;
            String nc = String.format(Locale.ROOT, "%08x", nonceCount);
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            String cnonce = hex(random);
            response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
            header.append(", qop=auth, nc=").append(nc).append(", cnonce=").append(quote(cnonce));
        } else {
            response = md5(ha1 + ":" + nonce + ":" + ha2);
        }
        header.append(", response=").append(quote(response));
        if (challenge.get("algorithm") != null) {
            header.append(", algorithm=").append(challenge.get("algorithm"));
        }
        if (challenge.get("opaque") != null) {
            header.append(", opaque=").append(quote(challenge.get("opaque")));
        }
        return header.toString();
    }

    private static boolean offersAuth(String qop) {
        for (String option : qop.split(",")) {
            if (option.trim().equalsIgnoreCase("auth")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parameters (lower-case names) of the Digest challenge in one header value, which may hold
     * several challenges; null when it has none.
     */
    static Map<String, String> parseDigestChallenge(String value) {
        int i = 0;
        int n = value.length();
        Map<String, String> params = null;
        while (i < n) {
            while (i < n && (value.charAt(i) == ',' || Character.isWhitespace(value.charAt(i)))) {
                i++;
            }
            int start = i;
            while (i < n && value.charAt(i) != '=' && value.charAt(i) != ',' && !Character.isWhitespace(value.charAt(i))) {
                i++;
            }
            String token = value.substring(start, i);
            if (token.isEmpty()) {
                break;
            }
            int j = i;
            while (j < n && Character.isWhitespace(value.charAt(j))) {
                j++;
            }
            if (j < n && value.charAt(j) == '=') {
                // name=value or name="quoted value"
                i = j + 1;
                while (i < n && Character.isWhitespace(value.charAt(i))) {
                    i++;
                }
                StringBuilder v = new StringBuilder();
                if (i < n && value.charAt(i) == '"') {
                    i++;
                    while (i < n && value.charAt(i) != '"') {
                        if (value.charAt(i) == '\\' && i + 1 < n) {
                            i++;
                        }
                        v.append(value.charAt(i++));
                    }
                    i++;
                } else {
                    while (i < n && value.charAt(i) != ',' && !Character.isWhitespace(value.charAt(i))) {
                        v.append(value.charAt(i++));
                    }
                }
                if (params != null) {
                    params.put(token.toLowerCase(Locale.ROOT), v.toString());
                }
            } else {
                // an auth scheme name starts a new challenge
                if (params != null) {
                    return params;
                }
                if (token.equalsIgnoreCase("Digest")) {
                    params = new HashMap<>();
                }
            }
        }
        return params;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
