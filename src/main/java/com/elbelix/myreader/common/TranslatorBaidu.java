/*
 * Translates text through a Baidu translation client and turns its JSON reply into the translated
 * string. translate sends the source text with automatic source detection and the set target
 * language. parseResponse first reads the reply as an error object and throws an IOException with
 * its message when error_code is present. Otherwise it reads the reply as a result and joins its
 * dst parts. Credentials and language are static fields, so each constructor call replaces the
 * values every instance uses.
 */
package com.elbelix.myreader.common;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elbelix.myreader.ui.bookshelf.BookMangler;

import java.io.IOException;
import java.util.List;

public class TranslatorBaidu {

    private static String appId = null;
    private static String secretKey = null;

    //目标语言种类
    private static String language = "zh";//中文

    //构造函数
    public TranslatorBaidu(String bid, String bkd, String lang)
    {
        super();

        TranslatorBaidu.appId = bid;
        TranslatorBaidu.secretKey = bkd;

        TranslatorBaidu.language = lang;
    }

    //解析返回的json，出错时抛出异常
    public static  String parseResponse(String responseStr) throws IOException {

        JsonParser jsonParser = new JsonParser();
        JsonElement jsonElement = jsonParser.parse(responseStr);
        Gson gson = new Gson();
        ErrorResultBean errBean = gson.fromJson(jsonElement, new TypeToken<ErrorResultBean>() {
        }.getType());

        // Any reply that carries error_code, whatever its value, counts as a failure; a successful
        // reply has no such field, so it parses as null.
        if(errBean.error_code != null) {
            throw new IOException(errBean.error_msg);
        }

        ResultBean resultBeans = gson.fromJson(jsonElement, new TypeToken<ResultBean>() {
        }.getType());

        String string = "";
        string += resultBeans.getTranslatedString();

        return string;
    }


    //生成翻译的文本
    public String translate(String srcStr) throws IOException {
        BaiduTranslateClient client = new BaiduTranslateClient(this.appId, this.secretKey);
        //request
        String transResult = client.translate(srcStr, "auto", this.language);

        // A null reply from the client means the request failed, and it is reported as an
        // IOException, like a service error.
        if (transResult == null) {
            throw new IOException("服务暂时不可用"); //请求失败
        }

        return parseResponse(transResult);
    }

    /**
     * 错误Bean
     */
    public class ErrorResultBean {

        public String error_code;
        public String error_msg;

        public String getError_code() {
            return error_code;
        }

        public String getError_msg() {
            return error_msg;
        }

        public class TranslationBean {

            private String src;
            private String dst;
        }
    }

    /**
     * 结果Bean
     */
    public class ResultBean {

        public String from;
        public String to;
        public List<TranslationBean> trans_result;

        public String getTranslatedString() {
            String translated = "";
            // Joins every segment's dst in order with no separator: segments "你好" and "世界" give
            // "你好世界".
            for (TranslationBean tb : trans_result) {
                translated += tb.dst;
            }
            return translated;
        }

        public class TranslationBean {

            private String src;
            private String dst;
        }
    }

    public TranslatorBaidu() {
        // The no-argument constructor sets the credentials by Base64-decoding the strings that
        // BookMangler returns, and leaves the language field unchanged.
        this.appId = new String(Base64.decode(BookMangler.checkbid().getBytes(), Base64.DEFAULT));
        this.secretKey = new String(Base64.decode(BookMangler.checkbkd().getBytes(), Base64.DEFAULT));
    }

}
