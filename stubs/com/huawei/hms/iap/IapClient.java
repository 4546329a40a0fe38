// Stand-in for Huawei HMS IAP's IapClient (not served by any registry here): billing answers unpaid. The environment is ready, nothing is owned, and a purchase attempt ends as cancelled; only a test's own call (setOwnedPurchaseForTest) may put an owned purchase here.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class IapClient {
    // Owned purchases (data JSON, signature) set only by tests; empty in every real run.
    private static final List<String> ownedData = new ArrayList<>();
    private static final List<String> ownedSignatures = new ArrayList<>();

    private final Context context;

    IapClient(Context context) {
        this.context = context;
    }

    /**
     * For tests only: makes the store report one owned purchase (purchase data JSON and its
     * signature); null data clears it.
     */
    public static synchronized void setOwnedPurchaseForTest(String inAppPurchaseData, String inAppSignature) {
        ownedData.clear();
        ownedSignatures.clear();
        if (inAppPurchaseData != null) {
            ownedData.add(inAppPurchaseData);
            ownedSignatures.add(inAppSignature);
        }
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        // This stub always reports a ready environment. The real client fails with an
        // IapApiException when no HUAWEI ID is signed in or the account's region does not support
        // IAP.
        return Task.succeeded(new IsEnvReadyResult(OrderStatusCode.ORDER_STATE_SUCCESS));
    }

    public Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req) {
        return Task.succeeded(new IsSandboxActivatedResult("success", false, false));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        synchronized (IapClient.class) {
            return Task.succeeded(new OwnedPurchasesResult(new Status(OrderStatusCode.ORDER_STATE_SUCCESS),
                    new ArrayList<>(ownedData), new ArrayList<>(ownedSignatures), null));
        }
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        synchronized (IapClient.class) {
            for (int i = 0; i < ownedData.size(); i++) {
                try {
                    String token = new InAppPurchaseData(ownedData.get(i)).getPurchaseToken();
                    if (token != null && token.equals(req.getPurchaseToken())) {
                        ownedData.remove(i);
                        ownedSignatures.remove(i);
                        return Task.succeeded(new ConsumeOwnedPurchaseResult(new Status(OrderStatusCode.ORDER_STATE_SUCCESS)));
                    }
                } catch (JSONException e) {
                    // not a match
                }
            }
        }
        return Task.failed(new IapApiException(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, "product not owned"));
    }

    /**
     * No payment can be made here: an already owned product fails with ORDER_PRODUCT_OWNED, any
     * other attempt ends as cancelled by the user (unpaid).
     */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        boolean owned;
        synchronized (IapClient.class) {
            owned = !ownedData.isEmpty();
        }
        if (owned) {
            return Task.failed(new IapApiException(OrderStatusCode.ORDER_PRODUCT_OWNED, "product already owned"));
        }
        return Task.failed(new IapApiException(OrderStatusCode.ORDER_STATE_CANCEL, "purchase cancelled"));
    }

    /**
     * Reads the payment screen's answer from its result intent; a missing intent or code reads as
     * cancelled.
     */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        if (data == null) {
            return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, null, null);
        }
        return new PurchaseResultInfo(data.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_CANCEL),
                data.getStringExtra("inAppPurchaseData"), data.getStringExtra("inAppDataSignature"));
    }
}
