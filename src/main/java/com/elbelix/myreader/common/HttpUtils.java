/*
 * Sends one blocking form POST per call with HttpURLConnection. The parameters are encoded by
 * encodeParams and written with a fixed length, and the reply is read whole into a UTF-8 string.
 * Every failure ends as null, and the connection is always disconnected in finally, so callers
 * need only a null check. On Android's main thread the network call throws a RuntimeException,
 * which also ends as null.
 */
package com.elbelix.myreader.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP requests for the translation clients.
 */
public class HttpUtils {
    /**
     * Applies to both connecting and each read, so each step is limited to 10 s.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * POSTs the params as an URL-encoded (UTF-8) form to url and returns the reply body, or null
     * when the request fails or the server does not answer 200.
     */
    public static String request(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            // The body is encoded up front so its exact length is known for
            // setFixedLengthStreamingMode.
            byte[] body = encodeParams(params).getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // A fixed length sends a Content-Length header and streams the body without buffering
            // it.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                // The output stream is closed before the response code is read, which completes
                // the request.
                out.close();
            }
            // Any status other than 200, including other 2xx codes, gives null without the body
            // being read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, n);
                }
                return new String(reply.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** name=value pairs joined by '&', both URL-encoded; null names or values are left out. */
    private static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Example: a map holding only q="a b" gives q=a+b. An entry with a null value adds
                // no pair and no separator.
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
