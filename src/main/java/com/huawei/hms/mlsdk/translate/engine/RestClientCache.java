/*
 * Keeps one RestClient per service client class and key, in a static map shared by the lazily
 * created singleton. getClient builds a new ApplicationRestClient on each call but uses it only to
 * form the cache key and, on a miss, to create the client, which is then stored. Creation failures
 * are logged and rethrown as an MLException through ExceptionUtils.
 */
package com.huawei.hms.mlsdk.translate.engine;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.ml.language.common.utils.ExceptionUtils;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLException;

import java.util.HashMap;
import java.util.Map;

/**
 * rest client cache
 */
public class RestClientCache {
    private static final String TAG = "l";

    private static RestClientCache INSTANCE = null;

    private static Map<String, RestClient> mRestClientCache = new HashMap<>();

    private RestClientCache() {
    }

    /**
     * get instance
     *
     * @return RestClientCache
     */
    public static RestClientCache getInstance() {
        synchronized (RestClientCache.class) {
            if (INSTANCE == null) {
                INSTANCE = new RestClientCache();
            }
            return INSTANCE;
        }
    }

    /**
     * get rest client
     *
     * @param str client key
     * @return RestClient
     * @throws MLException MLException
     */
    public RestClient getClient(String str) throws MLException {
        return getOrCreateClient(ApplicationRestClient.ApplicationRestClientFactory.create(MLApplication.getInstance()),
            str);
    }

    private RestClient getOrCreateClient(ServiceClient serviceClient, String str) throws MLException {
        RestClient restClient;
        // For key "translate" the cache key is
        // "com.huawei.hms.mlsdk.translate.engine.ApplicationRestClient.translate"; the class name
        // keeps entries of different service client classes apart.
        String str2 = serviceClient.getClass().getName() + "." + str;
        Map<String, RestClient> map = mRestClientCache;
        // A hit returns the stored client without calling createClient again.
        if (map.containsKey(str2)) {
            return map.get(str2);
        }
        try {
            restClient = serviceClient.createClient(str);
            cacheClient(str2, restClient);
        } catch (MLException e) {
            SmartLog.e(TAG, "Failure to get rest client");
            throw ExceptionUtils.getMlException(e);
        }
        return restClient;
    }

    private void cacheClient(String str, RestClient restClient) {
        synchronized (mRestClientCache) {
            mRestClientCache.remove(str);
            mRestClientCache.put(str, restClient);
        }
    }
}
