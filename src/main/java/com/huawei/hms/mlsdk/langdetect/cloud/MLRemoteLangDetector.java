/*
 * Detects the language of text through a cloud REST service, keeping one cached detector per
 * application key and setting. The public async and sync entry points all lead to detectFirstBest
 * or detectProbabilities, which wrap the text with buildRequest, send it through
 * requestCloudDetect and filter the parsed MLDetectedLang list against a trusted threshold.
 * requestCloudDetect tries each domain URL until one returns HTTP 200, hands the body to
 * parseResponse, and turns non-200 outcomes into exceptions after reporting the error code. Each
 * detection opens a "TranslateEvent" with EventTracker and adds numbered records to it as it
 * proceeds.
 */
package com.huawei.hms.mlsdk.langdetect.cloud;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.ml.common.utils.KeepOriginal;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.ml.grs.GrsUtils;
import com.huawei.hms.ml.language.common.base.RestErrorResponse;
import com.huawei.hms.ml.language.common.utils.ErrorMessage;
import com.huawei.hms.ml.language.common.utils.ExceptionUtils;
import com.huawei.hms.ml.language.common.utils.ResultDomainList;
import com.huawei.hms.ml.language.common.utils.ResultsProcessingUtil;
import com.huawei.hms.ml.language.common.utils.RuleVerificationUtil;
import com.huawei.hms.mlsdk.common.AppSettingHolder;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.langdetect.MLDetectedLang;
import com.huawei.hms.mlsdk.langdetect.cloud.bo.Language;
import com.huawei.hms.mlsdk.langdetect.cloud.bo.RemoteDetectData;
import com.huawei.hms.mlsdk.langdetect.cloud.bo.RemoteDetectResult;
import com.huawei.hms.mlsdk.langdetect.cloud.bo.RemoteDetectResults;
import com.huawei.hms.mlsdk.langdetect.cloud.bo.RemoteLangDetectReqContent;
import com.huawei.hms.mlsdk.langdetect.cloud.bo.RemoteLangDetectRequest;
import com.huawei.hms.mlsdk.langdetect.emoji.AppInfoProvider;
import com.huawei.hms.mlsdk.langdetect.emoji.DetectApi;
import com.huawei.hms.mlsdk.langdetect.emoji.EventTracker;
import com.huawei.hms.mlsdk.langdetect.emoji.HeaderProvider;
import com.huawei.hms.mlsdk.langdetect.emoji.HttpClientFactory;
import com.huawei.hms.network.httpclient.Response;
import com.huawei.hms.network.httpclient.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class MLRemoteLangDetector {
    /**
     * Equal to the literal that detectFirstBest returns when no language reaches its threshold.
     */
    @KeepOriginal
    public static final String UNDETECTION_LANGUAGE_TRUSTED_THRESHOLD = "unknown";

    /**
     * Same value as the literal fallback detectProbabilities uses when the setting's threshold is
     * not above zero.
     */
    @KeepOriginal
    public static final float PROBABILITY_DETECTION_LANGUAGE_TRUSTED_THRESHOLD = 0.01f;

    /**
     * Same value as the literal fallback detectFirstBest uses when the setting's threshold is not
     * above zero.
     */
    @KeepOriginal
    public static final float FIRST_BEST_DETECTION_LANGUAGE_TRUSTED_THRESHOLD = 0.5f;

    /**
     * Keyed by the application's unique key plus the setting, so it relies on the setting's equals
     * and hashCode; getInstance fills it under the class lock and stop removes entries.
     */
    private static final Map<AppSettingHolder<MLRemoteLangDetectorSetting>, MLRemoteLangDetector> instances = new HashMap();

    /**
     * Filled in the static block; maps a cloud return code to the message used in the thrown
     * MLException.
     */
    private static Map<String, String> errorMessageMap = null;

    /**
     * Filled in the static block; maps a cloud return code to the MLException error code.
     */
    private static Map<String, Integer> errorCodeMap = null;

    /**
     * Index i of this array pairs with index i of cloudErrorCodeValues and errorMessages, so the
     * three arrays must stay the same length.
     */
    private static String[] cloudErrorCodes = {"4003", "4005", "4007"};

    private static Integer[] cloudErrorCodeValues = {9, 9, 9};

    private static String[] errorMessages = {ErrorMessage.ERROR_MESSAGE_MAXIMUM, ErrorMessage.ERROR_MESSAGE_QUOTA_UP, ErrorMessage.ERROR_MESSAGE_QUOTA_UP_ON};

    private MLApplication application;

    private MLRemoteLangDetectorSetting setting;

    private DetectApi langDetectApi;

    static {
        // The loop runs over cloudErrorCodes.length and indexes the other two arrays with the same
        // i, so a shorter companion array would throw during class loading.
        errorMessageMap = new HashMap();
        errorCodeMap = new HashMap();
        for (int i = 0; i < cloudErrorCodes.length; i++) {
            errorMessageMap.put(cloudErrorCodes[i], errorMessages[i]);
            errorCodeMap.put(cloudErrorCodes[i], cloudErrorCodeValues[i]);
        }
    }

    /**
     * Only getInstance calls this; langDetectApi stays unset until the first request.
     */
    private MLRemoteLangDetector(MLApplication application, MLRemoteLangDetectorSetting setting) {
        this.setting = setting;
        this.application = application;
        SmartLog.e("MLRemoteLangDetect", "MLRemoteLangDetector init ok, appName=" + this.application.getAppName());
    }

    /**
     * Runs detectFirstBest on a background thread, and its result or exception is delivered
     * through the returned Task.
     */
    @KeepOriginal
    public Task<String> firstBestDetect(final String text) {
        return Tasks.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                SmartLog.e("MLRemoteLangDetect", "first best detect");
                return MLRemoteLangDetector.this.detectFirstBest(text);
            }
        });
    }

    /**
     * Runs detectProbabilities in the background; each segment of the text is sent as a separate
     * request entry.
     */
    @KeepOriginal
    public Task<List<MLDetectedLang>> probabilityDetect(final String text) {
        return Tasks.callInBackground(new Callable<List<MLDetectedLang>>() {
            @Override
            public List<MLDetectedLang> call() throws Exception {
                return MLRemoteLangDetector.this.detectProbabilities(text);
            }
        });
    }

    /**
     * Rebuilds the cache key from the application key and the current setting, removes this
     * detector, then clears the setting so that a second call does nothing; a later getInstance
     * with an equal setting builds a new detector.
     */
    @KeepOriginal
    public void stop() {
        if (this.setting != null) {
            AppSettingHolder<MLRemoteLangDetectorSetting> key = AppSettingHolder.create(this.application.getUniqueKey(), this.setting);
            MLRemoteLangDetector detector = instances.get(key);
            instances.remove(key);
            this.setting = null;
        }
    }

    /**
     * Any exception, including IllegalArgumentException from a network or header failure, is
     * converted to an MLException by ExceptionUtils.
     */
    @KeepOriginal
    public String syncFirstBestDetect(String text) throws MLException {
        try {
            SmartLog.d("MLRemoteLangDetect", "first best detect");
            return detectFirstBest(text);
        } catch (Exception e) {
            SmartLog.e("MLRemoteLangDetect", "sync first best detect error");
            throw ExceptionUtils.getMlException(e);
        }
    }

    @KeepOriginal
    public List<MLDetectedLang> syncProbabilityDetect(String text) throws MLException {
        try {
            SmartLog.d("MLRemoteLangDetect", "sync probability detect");
            return detectProbabilities(text);
        } catch (Exception e) {
            SmartLog.e("MLRemoteLangDetect", "sync probability detect error");
            throw ExceptionUtils.getMlException(e);
        }
    }

    /**
     * Synchronized so that concurrent callers with equal keys get the same detector; for example,
     * two settings both created with threshold 0.7 compare equal and share one instance.
     */
    public static synchronized MLRemoteLangDetector getInstance(MLApplication application, MLRemoteLangDetectorSetting setting) {
        AppSettingHolder<MLRemoteLangDetectorSetting> key = AppSettingHolder.create(application.getUniqueKey(), setting);
        MLRemoteLangDetector detector = instances.get(key);
        if (detector == null) {
            detector = new MLRemoteLangDetector(application, setting);
            instances.put(key, detector);
        }
        return detector;
    }

    /**
     * Sends the whole text as a single entry and takes the first language of the parsed list,
     * which parseResponse has already filtered by the raw setting threshold. A null text fails at
     * text.length() before any request.
     */
    private String detectFirstBest(String text) throws MLException {
        EventTracker.getInstance().startEvent("TranslateEvent");
        EventTracker.getInstance().addEvent("TranslateEvent", 1, new Bundle());
        Bundle apiLength = new Bundle();
        apiLength.putInt("charNum", text.length());
        EventTracker.getInstance().addEvent("TranslateEvent", 0, apiLength);
        List<String> textList = new ArrayList<>();
        textList.add(text);
        RemoteLangDetectRequest cloudRequest = buildRequest(textList);
        List<MLDetectedLang> cloudResponse = requestCloudDetect(cloudRequest);
        if (cloudResponse != null && !cloudResponse.isEmpty()) {
            // For example, with a setting threshold of 0 the cutoff becomes 0.5, so a first result
            // of en at 0.42 yields "unknown" while one at 0.61 yields "en".
            float trustedThreshold = (this.setting.getTrustedThreshold() > 0.0f) ? this.setting.getTrustedThreshold() : 0.5f;
            MLDetectedLang mlDetectedLangResult = cloudResponse.get(0);
            if (mlDetectedLangResult != null) {
                String resultLangCode = mlDetectedLangResult.getLangCode();
                if (mlDetectedLangResult.getProbability() >= trustedThreshold) {
                    apiLength.putString("language", resultLangCode);
                    apiLength.putBoolean("result", true);
                    EventTracker.getInstance().addEvent("TranslateEvent", 0, apiLength);
                    EventTracker.getInstance().addEvent("TranslateEvent", 2, new Bundle());
                    EventTracker.getInstance().addEvent("TranslateEvent", 3, new Bundle());
                    EventTracker.getInstance().addEvent("TranslateEvent", 4, apiLength);
                    EventTracker.getInstance().endEvent("TranslateEvent");
                    return resultLangCode;
                }
            }
        }
        // Reached on an empty or null response, a null first entry or a first probability below
        // the cutoff; the same log line covers all three.
        SmartLog.e("MLRemoteLangDetect", "cloudResponse is empty");
        return "unknown";
    }

    private List<MLDetectedLang> detectProbabilities(String text) throws MLException {
        EventTracker.getInstance().startEvent("TranslateEvent");
        EventTracker.getInstance().addEvent("TranslateEvent", 1, new Bundle());
        Bundle apiLength = new Bundle();
        apiLength.putInt("charNum", text.length());
        EventTracker.getInstance().addEvent("TranslateEvent", 0, apiLength);
        // The text is split into segments at the platform file separator.
        List<String> list;
        String split_symbol = String.valueOf(File.separatorChar);
        if (split_symbol.equals("\\")) {
            // String.split takes a regex, so a backslash separator has to be escaped; other
            // separators such as '/' are passed as they are, so "hello/bonjour" becomes two
            // entries.
            list = Arrays.asList(text.split("\\\\"));
        } else {
            list = Arrays.asList(text.split(split_symbol));
        }
        RemoteLangDetectRequest cloudRequest = buildRequest(list);
        List<MLDetectedLang> cloudResponse = requestCloudDetect(cloudRequest);
        // For example, with the setting at 0 the cutoff is 0.01, so probabilities [0.9, 0.005]
        // become [0.9].
        float trustedThreshold = (this.setting.getTrustedThreshold() > 0.0f) ? this.setting.getTrustedThreshold() : 0.01f;
        // A null or empty list is returned as it is, without the closing tracking records.
        if (cloudResponse == null || cloudResponse.size() == 0) {
            return cloudResponse;
        }
        // Filters in place; the list comes from parseResponse as an ArrayList, so Iterator.remove
        // is supported.
        Iterator<MLDetectedLang> it = cloudResponse.iterator();
        while (it.hasNext()) {
            if (it.next().getProbability() < trustedThreshold) {
                it.remove();
            }
        }
        // If every entry was removed, the tracked language is recorded as an empty string.
        MLDetectedLang mlDetectedLangResult = cloudResponse.size() >= 1 ? cloudResponse.get(0) : null;
        apiLength.putString("language", mlDetectedLangResult == null ? "" : mlDetectedLangResult.getLangCode());
        apiLength.putBoolean("result", true);
        EventTracker.getInstance().addEvent("TranslateEvent", 0, apiLength);
        EventTracker.getInstance().addEvent("TranslateEvent", 2, new Bundle());
        EventTracker.getInstance().addEvent("TranslateEvent", 3, new Bundle());
        EventTracker.getInstance().addEvent("TranslateEvent", 4, apiLength);
        EventTracker.getInstance().endEvent("TranslateEvent");
        return cloudResponse;
    }

    private List<MLDetectedLang> requestCloudDetect(RemoteLangDetectRequest request) throws MLException {
        // The domain list gets https prefixes from GrsUtils; an empty list throws before any
        // tracking error is reported.
        List<String> urlList = GrsUtils.addHttpsHeaders(ResultDomainList.getDomainListUrl());
        if (urlList == null || urlList.isEmpty()) {
            throw new IllegalArgumentException("urlList is empty, fail to lang detect");
        }
        // The headers are built once from the app info and reused for every URL tried.
        HeaderProvider provide = (new HeaderProvider.HeaderBuilder(new AppInfoProvider(MLApplication.getInstance()))).build();
        Map<String, String> headerMap = provide.getHeaders();
        if (RuleVerificationUtil.isHeaderInvalidate(headerMap)) {
            throw new IllegalArgumentException("header param error, fail to lang detect");
        }
        Gson gson = new Gson();
        // The body is serialized once and sent unchanged to each domain.
        String body = gson.toJson(request);
        List<MLDetectedLang> resultList = null;
        int code = -1;
        Response response = null;
        // Try each domain in turn until one answers with HTTP 200.
        for (String url : urlList) {
            try {
                SmartLog.i("MLRemoteLangDetect", "request start, url = " + url, false);
                // A rest client is created for each URL and stored in langDetectApi, overwriting
                // the one from the previous attempt.
                this.langDetectApi = HttpClientFactory.getInstance().getRestClient(url).create(DetectApi.class);
                response = this.langDetectApi.detect("v1/translation/language/detect", headerMap, body).execute();
                // code becomes 1 on HTTP 200 and 0 on any other response; it stays -1 only if
                // every attempt threw IOException.
                if (response != null && response.getCode() == 200) {
                    code = 1;
                } else {
                    code = 0;
                }
                if (response != null) {
                    SmartLog.e("MLRemoteLangDetect", "response=" + response.toString());
                }
                if (code == 1) {
                    SmartLog.i("MLRemoteLangDetect", "response isSuccess");
                    // MLException and IllegalArgumentException from parseResponse are not
                    // IOException, so they leave this method at once instead of moving on to the
                    // next URL.
                    resultList = parseResponse(response);
                    SmartLog.i("MLRemoteLangDetect", "result isSuccess");
                    break;
                }
            } catch (IOException e) {
                // An IOException leaves response holding the previous attempt's value, so after
                // the loop it is the last response that actually came back.
                SmartLog.e("MLRemoteLangDetect", "Error===>" + e.getMessage());
            }
        }
        if (code == 1) {
            return resultList;
        }
        // "-1" is reported when no attempt returned a response; otherwise the last HTTP status is
        // used, for example "503".
        String resultCode = "-1";
        if (response != null) {
            resultCode = String.valueOf(response.getCode());
        }
        reportTranslationError(resultCode);
        if (response != null && response.getCode() == 401) {
            // Return code "001001" in the error body marks an invalid or expired token.
            boolean isToken = false;
            ResponseBody errorBody = response.getErrorBody();
            if (errorBody != null) {
                String errorOfBody = null;
                try {
                    // Decodes the error bytes with the platform default charset; a read failure
                    // leaves errorOfBody null, so the check below is skipped.
                    errorOfBody = new String(errorBody.bytes());
                } catch (IOException e) {
                    SmartLog.e("MLRemoteLangDetect", "detect isTokenInvalid io exception");
                }
                if (!TextUtils.isEmpty(errorOfBody)) {
                    try {
                        RestErrorResponse restError = gson.fromJson(errorOfBody, RestErrorResponse.class);
                        isToken = "001001".equals(restError.getRetCode());
                    } catch (JsonSyntaxException e2) {
                        // A malformed error body is treated as a generic authentication failure
                        // rather than a token failure.
                        isToken = false;
                    }
                }
            }
            if (isToken) {
                throw new MLException("Token is invalid or expired.", 19);
            }
            // Any 401 without the token return code ends here with error code 15.
            throw new MLException("Identity authentication required.", 15);
        }
        // Every other failure, including a run where all attempts threw IOException, ends with
        // this exception.
        throw new IllegalArgumentException("network error, failed to lang detect.");
    }

    /**
     * Records the failure code, adds tracking records 5, 2 and 4, then ends the event; both
     * requestCloudDetect and parseResponse call it before throwing.
     */
    private void reportTranslationError(String errCode) {
        Bundle apiResult = new Bundle();
        apiResult.putString("errMsg", errCode);
        apiResult.putBoolean("result", false);
        EventTracker.getInstance().addEvent("TranslateEvent", 5, apiResult);
        EventTracker.getInstance().addEvent("TranslateEvent", 2, new Bundle());
        EventTracker.getInstance().addEvent("TranslateEvent", 4, apiResult);
        EventTracker.getInstance().endEvent("TranslateEvent");
    }

    /**
     * Creates one content entry per string, in list order, each with an empty string as its first
     * constructor argument.
     */
    private RemoteLangDetectRequest buildRequest(List<String> textList) {
        RemoteLangDetectRequest request = new RemoteLangDetectRequest();
        ArrayList<RemoteLangDetectReqContent> content = new ArrayList<>();
        for (String text : textList) {
            RemoteLangDetectReqContent reqContent = new RemoteLangDetectReqContent("", text);
            content.add(reqContent);
        }
        request.setContents(content);
        return request;
    }

    /**
     * A return code of "0" means success; any other code is reported and turned into an exception.
     * Only the first detect result is read, so when several segments are sent, only the first
     * segment's languages are returned.
     */
    private List<MLDetectedLang> parseResponse(Response<String> response) throws MLException {
        List<MLDetectedLang> detectList = new ArrayList<>();
        String body = response.getBody();
        Gson gson = new Gson();
        RemoteDetectResults results = gson.fromJson(body, RemoteDetectResults.class);
        if (results == null) {
            throw new IllegalArgumentException("Cloud service return the empty result.");
        }
        String responseCode = results.getReturnCode();
        SmartLog.i("MLRemoteLangDetect", "detect responseCode : " + responseCode);
        if (!"0".equals(responseCode)) {
            reportTranslationError(responseCode);
            // "2002" throws an IllegalArgumentException whose message ResultsProcessingUtil
            // derives from the cloud's return message.
            if ("2002".equals(responseCode)) {
                throw new IllegalArgumentException(ResultsProcessingUtil.getMessage(results.getReturnMessage()));
            }
            // For example, "4003" maps to ERROR_MESSAGE_MAXIMUM with code 9, while an unmapped
            // code such as "1234" falls back to ERROR_MESSAGE_CLOUD_EMPTY with code 2.
            String errorMessage = (errorMessageMap.get(responseCode) == null) ? ErrorMessage.ERROR_MESSAGE_CLOUD_EMPTY : errorMessageMap.get(responseCode);
            int errorCode = (errorCodeMap.get(responseCode) == null) ? 2 : errorCodeMap.get(responseCode).intValue();
            throw new MLException(errorMessage, errorCode);
        }
        // The raw setting value is used here with no default, so a negative threshold turns this
        // filter off and a threshold of 0 drops only negative probabilities.
        float trustedThreshold = this.setting.getTrustedThreshold();
        RemoteDetectData data = results.getData();
        // Each missing level (data, results, first result, languages) yields an empty list, which
        // callers treat as no detection.
        if (data == null) {
            return detectList;
        }
        List<RemoteDetectResult> results1 = data.getDetectResults();
        if (results1 == null || results1.isEmpty()) {
            return detectList;
        }
        RemoteDetectResult result = results1.get(0);
        if (result == null) {
            return detectList;
        }
        List<Language> languages = result.getLanguages();
        if (languages == null || languages.isEmpty()) {
            return detectList;
        }
        for (Language language : languages) {
            if (language != null) {
                float value = language.getProbability();
                // For example, with threshold 0.3, languages [en 0.8, fr 0.2] give [en 0.8]; null
                // entries were skipped above.
                if (trustedThreshold >= 0.0f && value < trustedThreshold) {
                    continue;
                }
                String langCode = language.getLangCode();
                MLDetectedLang detectedLang = new MLDetectedLang(value, langCode);
                detectList.add(detectedLang);
            }
        }
        return detectList;
    }
}
