/*
 * Sends text to the Microsoft Translator translate endpoint with OkHttp, through the
 * instrumentation wrappers, and returns the Simplified Chinese result. The caller sets the text
 * with setText and then calls translate. translate posts the text as a one-element JSON array and
 * throws an IOException on a status that is not a success. Otherwise it hands the body to
 * parseTranslations, which joins every translation of every result entry. The host comes from a
 * system property with a default and is read when each instance is made.
 */
package com.elbelix.myreader.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.okhttp3.OkHttp3Instrumentation;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@Instrumented
public class TranslatorBing {
    private static String subscriptionKey = "1234567890";

    /** The Microsoft Translator host, read for each translator made; runs and tests may point the system property at a stand-in. */
    static String endpoint() {
        return System.getProperty("myreader.translate.bing.host", "https://api.cognitive.microsofttranslator.com");
    }

    /**
     * The target language is fixed to zh-Hans in the query string; the host is read once per
     * instance, so a later change to the property affects only new instances.
     */
    private String url = endpoint() + "/translate?api-version=3.0&to=zh-Hans";

    // text to be translated
    private String text = "";

    // Instantiates the OkHttpClient.
    OkHttpClient client = new OkHttpClient();

    public static String parseTranslations(String response) {
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonElement = jsonParser.parse(response);

        Gson gson = new Gson();
        String string = "";
        List<ResultBean> resultBeans = gson.fromJson(jsonElement, new TypeToken<List<ResultBean>>() {
        }.getType());

        // The reply is a JSON array with one entry per input text, and the entries are joined with
        // no separator.
        for (ResultBean bean : resultBeans) {
            string += bean.getTranslatedString();
        }

        return string;
    }

    public static String prettyPrint(String responseText) {
        // The text is parsed and written out again with indentation; text that is not valid JSON
        // makes the parser throw.
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonElement = jsonParser.parse(responseText);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(jsonElement);
    }

    public String translate() throws IOException {

        // Empty text is returned at once, with no network call.
        if (text.length() == 0) {
            return text;
        }

        MediaType mediaType = MediaType.parse("application/json");
        // the text is written as a properly escaped JSON string
        RequestBody body = RequestBody.create(mediaType, "[{\n\t\"Text\": " + new Gson().toJson(escapeQuotes(text)) + "\n}]");
        Request.Builder builder = new Request.Builder().url(url).post(body).addHeader("Ocp-Apim-Subscription-Key", subscriptionKey).addHeader("Content-type", "application/json");
        Request request = OkHttp3Instrumentation.build(builder);
        Response response = OkHttp3Instrumentation.newCall(client, request).execute();
        // The body is read before the status check, so a failing response is also read in full
        // before the exception is thrown.
        String responseStr = response.body().string();
        if (!response.isSuccessful()) {
            throw new IOException("Unexpected response code " + response.code());
        }

        return parseTranslations(responseStr);
    }

    public void setText(final String content) {
        text = content;
    }

    public String escapeQuotes(String text) {
        return text.replace('\"', '\'');
    }

    /**
     * 结果Bean
     */
    public class ResultBean {

        public LanguageBean detectedLanguage;
        public List<TranslationBean> translations;

        public String getTranslatedString() {
            String translated = "";
            for (TranslationBean tb : translations) {
                translated += tb.text;
            }
            return translated;
        }

        public class LanguageBean {

            private String language;
            private float score;
        }

        public class TranslationBean {

            private String text;
            private String to;
        }
    }
}
