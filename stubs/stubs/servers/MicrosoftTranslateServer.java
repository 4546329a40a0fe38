// Stand-in for the Microsoft Translator API v3 (https://api.cognitive.microsofttranslator.com/translate), a loopback HTTP server that answers the posted JSON array with each text marked by its target language.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks the path, the POST method, the subscription key header, api-version=3.0, at least one
 * target code and a non-empty JSON array of objects with a string Text. Each failure is answered
 * with the service's error JSON. It then replies with one entry per text, holding one translation
 * per target in the order the targets were given.
 */
public class MicrosoftTranslateServer {
    private final String subscriptionKey;
    private HttpServer server;

    /** key: the subscription key requests must carry; null accepts any non-empty key. */
    public MicrosoftTranslateServer(String key) {
        this.subscriptionKey = key;
    }

    public MicrosoftTranslateServer() {
        this(null);
    }

    public int start(int port) throws IOException {
        server = ServerUtil.create(port);
        server.createContext("/translate", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        ServerUtil.stop(server);
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"/translate".equals(ex.getRequestURI().getPath())) {
            error(ex, 404, 404001, "The requested resource was not found.");
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            error(ex, 405, 405000, "The request method is not supported for the requested resource.");
            return;
        }
        String key = ex.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
        // With a null key any non-empty header value passes, where the real service rejects keys
        // it did not issue.
        if (key == null || key.isEmpty() || (subscriptionKey != null && !subscriptionKey.equals(key))) {
            error(ex, 401, 401000, "The request is not authorized because credentials are missing or invalid.");
            return;
        }
        Map<String, List<String>> query = ServerUtil.query(ex);
        if (!"3.0".equals(ServerUtil.first(query, "api-version"))) {
            error(ex, 400, 400021, "The API version parameter is missing or invalid.");
            return;
        }
        List<String> targets = new ArrayList<>();
        for (String to : query.getOrDefault("to", new ArrayList<>())) {
            for (String t : to.split(",")) {
                if (!t.trim().isEmpty()) {
                    targets.add(t.trim());
                }
            }
        }
        // Any non-empty code is taken as a target here, while the real service answers 400036 for
        // a language it does not support.
        if (targets.isEmpty()) {
            error(ex, 400, 400036, "The target language is not valid.");
            return;
        }
        String from = ServerUtil.first(query, "from");
        Object body;
        try {
            body = ServerUtil.parseJson(new String(ServerUtil.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            body = null;
        }
        if (!(body instanceof List) || ((List<?>) body).isEmpty()) {
            error(ex, 400, 400074, "The body of the request is not valid JSON.");
            return;
        }
        StringBuilder reply = new StringBuilder("[");
        for (Object item : (List<?>) body) {
            Object text = item instanceof Map ? ((Map<?, ?>) item).get("Text") : null;
            if (!(text instanceof String)) {
                error(ex, 400, 400000, "One of the request inputs is not valid.");
                return;
            }
            if (reply.length() > 1) {
                reply.append(',');
            }
            reply.append('{');
            if (from == null) {
                // The score is always 1.0 here, where the real service reports its detection
                // confidence.
                reply.append("\"detectedLanguage\":{\"language\":").append(ServerUtil.quote(detect((String) text)))
                        .append(",\"score\":1.0},");
            }
            reply.append("\"translations\":[");
            for (int k = 0; k < targets.size(); k++) {
                String to = targets.get(k);
                // The text is never translated, only prefixed with the target code, for example
                // "[de] Hello" for to=de.
                reply.append(k > 0 ? "," : "").append("{\"text\":").append(ServerUtil.quote("[" + to + "] " + text))
                        .append(",\"to\":").append(ServerUtil.quote(to)).append('}');
            }
            reply.append("]}");
        }
        ServerUtil.sendJson(ex, 200, reply.append(']').toString());
    }

    /** Microsoft's code for the text's script. */
    static String detect(String text) {
        String script = ServerUtil.detectScript(text);
        return "zh".equals(script) ? "zh-Hans" : script;
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        ServerUtil.sendJson(ex, status, "{\"error\":{\"code\":" + code + ",\"message\":" + ServerUtil.quote(message) + "}}");
    }

    /** Usage: MicrosoftTranslateServer &lt;port&gt; [subscription key] */
    public static void main(String[] args) throws IOException {
        MicrosoftTranslateServer s = new MicrosoftTranslateServer(args.length > 1 ? args[1] : null);
        int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Microsoft Translator stand-in on http://127.0.0.1:" + port + "/translate?api-version=3.0&to=...");
    }
}
