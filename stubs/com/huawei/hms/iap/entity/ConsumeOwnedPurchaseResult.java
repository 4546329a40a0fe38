// Stand-in for Huawei HMS IAP's ConsumeOwnedPurchaseResult (not served by any registry here): the status of a consume call.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class ConsumeOwnedPurchaseResult {
    private final Status status;

    public ConsumeOwnedPurchaseResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
