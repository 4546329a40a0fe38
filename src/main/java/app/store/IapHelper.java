/*
 * Wraps the in-app purchase client in static helpers, each of which starts an asynchronous task
 * and reacts in its success and failure listeners. The main path is queryPurchasesIfReady, then
 * queryOwnedPurchases, then processPurchase. It checks the purchase environment, pages through
 * owned purchases, verifies each purchase's signature against the bundled public key, grants the
 * matching benefit and, for consumables only, consumes the purchase. Results reach the
 * ProtocolChangeListener as one boolean, and some failures end without any listener call. No state
 * is kept between calls; everything flows through parameters and task callbacks.
 */
package app.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.elbelix.myreader.common.ModeHolder;
import com.elbelix.myreader.common.ProtocolChangeListener;
import com.elbelix.myreader.ui.settings.HuaweiInAppPurchaseActivity;

import org.json.JSONException;

public class IapHelper {
    /**
     * Builds a text report of the sandbox state, or of the failure code, inside the listeners.
     */
    public static void checkSandboxActivated(Context context) {
        Task<IsSandboxActivatedResult> task = Iap.getIapClient(context).isSandboxActivated(new IsSandboxActivatedReq());
        task.addOnSuccessListener(new OnSuccessListener<IsSandboxActivatedResult>() {
            @Override
            public void onSuccess(IsSandboxActivatedResult isSandboxActivatedResult) {
                StringBuilder result = new StringBuilder();
                result.append("errMsg: ").append(isSandboxActivatedResult.getErrMsg()).append('\n');
                result.append("match version limit : ").append(isSandboxActivatedResult.getIsSandboxApk()).append('\n');
                result.append("match user limit : ").append(isSandboxActivatedResult.getIsSandboxUser());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only an IapApiException carries a status code; other exceptions are ignored
                // here.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    int returnCode = apiException.getStatusCode();
                    String errMsg = apiException.getMessage();
                    StringBuilder result = new StringBuilder();
                    result.append("returnCode: ").append(returnCode).append(", errMsg: ").append(errMsg);
                }
            }
        });
    }

    // purchaseToken: Obtained from an InAppPurchaseData object. Specifies the token of a product to consume.
    public static void consumePurchase(Context context, String purchaseToken) {
        // The request carries only the token; on success the status code is read only when both
        // the result and its status are non-null.
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);
        Task<ConsumeOwnedPurchaseResult> task = Iap.getIapClient(context).consumeOwnedPurchase(req);
        task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                // Consume success
                if(result != null && result.getStatus() != null){
                    int statusCode = result.getStatus().getStatusCode();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Consume fail
                String errorMsg = e.getMessage();
                StringBuilder msg = new StringBuilder();
                msg.append("consumePurchase fail, exception: ").append(errorMsg);
            }
        });
    }

    // Queries the owned non-consumable purchases once the IAP environment is ready.
    public static void queryPurchasesIfReady(Activity activity, ProtocolChangeListener listener) {
        // The environment check must succeed before owned purchases are queried.
        Task<IsEnvReadyResult> isEnvReadyTask = Iap.getIapClient(activity).isEnvReady();
        isEnvReadyTask.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                // A return code of 0 means ready. The first page is requested with an empty
                // continuation token and price type 1, so processPurchase grants these purchases
                // but never consumes them.
                if(result.getReturnCode() == 0) {
                    queryOwnedPurchases(activity, "", 1, listener);
                }else{
                    if(listener != null) {
                        listener.onProtocolChanged(false);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            // Any failure, whatever the exception type, reports false to the listener.
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    int returnCode = apiException.getStatusCode();
                    String errMsg = apiException.getMessage();
                    StringBuilder result = new StringBuilder();
                    result.append("returnCode: ").append(returnCode).append(", errMsg: ").append(errMsg);
                }
                if(listener != null) {
                    listener.onProtocolChanged(false);
                }
            }
        });
    }


    /**
     * priceType is passed through to processPurchase, where 0 marks consumables. An empty
     * continuation token asks for the first page.
     */
    public static void queryOwnedPurchases(Context context, String continuationToken, int priceType, ProtocolChangeListener listener) {
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(priceType);
        ownedPurchasesReq.setContinuationToken(continuationToken);
        Task<OwnedPurchasesResult> task = Iap.getIapClient(context).obtainOwnedPurchases(ownedPurchasesReq);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                // A null result, a null status or a non-zero status code ends the query with no
                // listener call.
                if (result != null && result.getStatus() != null && result.getStatus().getStatusCode() == 0) {
                    boolean hasAvailable = false;
                    if (result.getInAppPurchaseDataList() != null) {
                        int size = result.getInAppPurchaseDataList().size();
                        // The data list and the signature list are read at the same index, so each
                        // signature must line up with its purchase.
                        for (int i = 0; i < size; i++) {
                            // Verify whether the returned purchase data is valid.
                            if (SignatureVerifier.verify(result.getInAppPurchaseDataList().get(i), result.getInAppSignature().get(i),
                                    PublicKeyHolder.getPublicKey())) {
                                // Purchases that fail verification are skipped without notice.
                                hasAvailable = true;
                                processPurchase(context, result.getInAppPurchaseDataList().get(i), priceType);
                            }
                        }
                        // The listener is called once for each page that has a data list. Example:
                        // if page one holds a verified purchase and page two does not, it receives
                        // true and then false.
                        if(hasAvailable){
                            if(listener != null) {
                                listener.onProtocolChanged(true);
                            }
                        }else{
                            if(listener != null) {
                                listener.onProtocolChanged(false);
                            }
                        }
                    }
                    // Each further page starts a new task through recursion. Paging stops when the
                    // token is null or empty.
                    if (!TextUtils.isEmpty(result.getContinuationToken())) {
                        // If more records exist, query again with the continuation token.
                        queryOwnedPurchases(context, result.getContinuationToken(), priceType, listener);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            // A failed page notifies no listener, so the caller gets no result for it.
            @Override
            public void onFailure(Exception e) {
                // Callback when the API fails to be called.
                String errorMsg = e.getMessage();
                StringBuilder builder = new StringBuilder();
                builder.append("getPurchase exception: ").append(errorMsg);
            }
        });
    }
    /**
     * Parses the purchase JSON, grants the benefit, then consumes the purchase when priceType is
     * 0.
     */
    public static void processPurchase(Context context, String purchasedData, int priceType) {
        InAppPurchaseData inAppPurchaseData;
        // Convert InAppPurchaseData in JSON format to an InAppPurchaseData object.
        try {
            inAppPurchaseData = new InAppPurchaseData(purchasedData);
        } catch (JSONException e){
            // Malformed purchase data is dropped without a grant or a consume.
            return;
        }

        // Grant the product benefit to the user.
        grantProductBenefit(context, inAppPurchaseData);
        // The grant always comes before the consume, so the benefit is set even if the consume
        // task later fails.
        if (priceType == 0) {
            // Consume the consumable.
            consumePurchase(context, inAppPurchaseData.getPurchaseToken());
        }
    }

    private static void grantProductBenefit(Context context, InAppPurchaseData purchaseData) {
        String productId = purchaseData.getProductId();
        // A string switch on a null product id throws a NullPointerException.
        switch (productId){
            // This is the only product id that maps to a mode; every other id grants nothing.
            case "member_pro_001": {
                int mode = ModeHolder.proMock2;
                ModeHolder.setMode(context, mode);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns an explicit intent for the purchase screen; the caller must start it.
     */
    public static Intent createPurchaseIntent(Context context){
        Intent intent = new Intent(context, HuaweiInAppPurchaseActivity.class);
        return intent;
    }
}
