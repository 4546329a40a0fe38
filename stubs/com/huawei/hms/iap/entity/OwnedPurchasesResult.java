// Stand-in for Huawei HMS IAP's OwnedPurchasesResult (not served by any registry here): one page of owned purchases, data and signatures index by index.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

import java.util.List;

public class OwnedPurchasesResult {
    private final Status status;
    private final List<String> inAppPurchaseDataList;
    private final List<String> inAppSignature;
    private final String continuationToken;

    public OwnedPurchasesResult(Status status, List<String> inAppPurchaseDataList, List<String> inAppSignature, String continuationToken) {
        this.status = status;
        this.inAppPurchaseDataList = inAppPurchaseDataList;
        this.inAppSignature = inAppSignature;
        this.continuationToken = continuationToken;
    }

    public Status getStatus() {
        return status;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }

    public String getContinuationToken() {
        return continuationToken;
    }
}
