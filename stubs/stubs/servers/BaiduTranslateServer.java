// Stand-in for the Baidu translation API (http://api.fanyi.baidu.com/api/trans/vip/translate), a loopback HTTP server that checks the request's sign against its own account and marks the text with the target language.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers one account's form or query requests with JSON shaped like the real service's. A missing
 * parameter, a wrong appid, a sign other than MD5(appid + q + salt + key), or an unlisted language
 * each gives its error code with status 200. Unlike the real service, dst is never a translation,
 * only the source prefixed with the target code. A q holding several newline-separated lines also
 * stays one trans_result entry, where the real service returns one entry per line.
 */
public class BaiduTranslateServer {
    /** Language codes this service accepts as targets ("auto" only as a source). */
    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList("zh", "en", "yue", "wyw", "jp",
            "kor", "fra", "spa", "th", "ara", "ru", "pt", "de", "it", "el", "nl", "pl", "bul", "est", "dan",
            "fin", "cs", "rom", "slo", "swe", "hu", "cht", "vie"));

    private final String appId;
    private final String secretKey;
    private HttpServer server;

    /** The one account this server knows: requests must carry this appid and be signed with this key. */
    public BaiduTranslateServer(String appId, String secretKey) {
        this.appId = appId;
        this.secretKey = secretKey;
    }

    public int start(int port) throws IOException {
        server = ServerUtil.create(port);
        server.createContext("/api/trans/vip/translate", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        ServerUtil.stop(server);
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, List<String>> params = ServerUtil.query(ex);
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ServerUtil.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            ServerUtil.parseForm(body, params);
        } else if (!"GET".equals(ex.getRequestMethod())) {
            ServerUtil.send(ex, 405, "text/plain", "GET or POST".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ServerUtil.sendJson(ex, 200, answer(params));
    }

    /** The JSON reply for the request parameters. */
    String answer(Map<String, List<String>> params) {
        String q = ServerUtil.first(params, "q");
        String from = ServerUtil.first(params, "from");
        String to = ServerUtil.first(params, "to");
        String appid = ServerUtil.first(params, "appid");
        String salt = ServerUtil.first(params, "salt");
        String sign = ServerUtil.first(params, "sign");
        if (isEmpty(q) || isEmpty(from) || isEmpty(to) || isEmpty(appid) || isEmpty(salt) || isEmpty(sign)) {
            return error("54000", "PARAM_FROM_TO_OR_Q_EMPTY");
        }
        if (!appid.equals(appId)) {
            return error("52003", "UNAUTHORIZED USER");
        }
        if (!sign.equals(ServerUtil.md5Hex(appid + q + salt + secretKey))) {
            return error("54001", "Invalid Sign");
        }
        if (!LANGUAGES.contains(to) || !("auto".equals(from) || LANGUAGES.contains(from))) {
            return error("58001", "INVALID_TO_PARAM");
        }
        if ("auto".equals(from)) {
            from = detect(q);
        }
        return "{\"from\":" + ServerUtil.quote(from) + ",\"to\":" + ServerUtil.quote(to)
                + ",\"trans_result\":[{\"src\":" + ServerUtil.quote(q) + ",\"dst\":" + ServerUtil.quote("[" + to + "] " + q) + "}]}";
    }

    /** Baidu's code for the text's script. */
    static String detect(String text) {
        String script = ServerUtil.detectScript(text);
        switch (script) {
            case "ja": return "jp";
            case "ko": return "kor";
            case "ar": return "ara";
            default: return script;
        }
    }

    private static String error(String code, String msg) {
        return "{\"error_code\":" + ServerUtil.quote(code) + ",\"error_msg\":" + ServerUtil.quote(msg) + "}";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Usage: BaiduTranslateServer &lt;port&gt; &lt;appid&gt; &lt;key&gt; */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: BaiduTranslateServer <port> <appid> <key>");
            System.exit(2);
        }
        BaiduTranslateServer s = new BaiduTranslateServer(args[1], args[2]);
        int port = s.start(Integer.parseInt(args[0]));
        System.out.println("Baidu translate stand-in on http://127.0.0.1:" + port + "/api/trans/vip/translate (appid " + args[1] + ")");
    }
}
