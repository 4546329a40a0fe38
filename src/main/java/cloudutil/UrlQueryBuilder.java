/*
 * Turns a Bundle into a form-style query with URLEncoder, one pair per key, in whatever order the
 * bundle's key set yields.
 */
package cloudutil;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL query string from a bundle of parameters.
 */
public class UrlQueryBuilder {

    /**
     * Each key and its value, as text, URL-encoded in UTF-8 and joined as k=v&amp;k2=v2. Null
     * values give an empty value; a null or empty bundle gives "".
     */
    public static String build(Bundle params) {
        StringBuilder query = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (String key : params.keySet()) {
            Object value = params.get(key);
            // The separator goes before every pair except the first, so no trailing & is left.
            if (query.length() > 0) {
                query.append('&');
            }
            // Any value type becomes text through String.valueOf. Example: an int 5 gives 5, and
            // "a b" is encoded as a+b.
            query.append(encode(key)).append('=').append(encode(value == null ? "" : String.valueOf(value)));
        }
        return query.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so the fallback to the raw text is never
            // reached in practice.
            return text;
        }
    }
}
