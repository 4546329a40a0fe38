/*
 * A ServiceClient built on an MLApplication; its constructor is private, so instances come only
 * from the nested factory's create, which RestClientCache calls on every getClient.
 */
package com.huawei.hms.mlsdk.translate.engine;

import com.huawei.hms.mlsdk.common.MLApplication;

/**
 * ApplicationRestClient
 */
public class ApplicationRestClient extends ServiceClient {
    private ApplicationRestClient(MLApplication mLApplication) {
        super(mLApplication);
    }

    /**
     * factory
     */
    public static class ApplicationRestClientFactory {
        public static ApplicationRestClient create(MLApplication mLApplication) {
            return new ApplicationRestClient(mLApplication);
        }
    }
}
