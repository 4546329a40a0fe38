/*
 * Runs one purchase of the pro membership for each new instance. onCreate asks the IAP client for
 * a purchase intent, and the store's payment screen answers in onActivityResult. An "already
 * owned" answer on either path switches to paging through the owned purchases. Every grant goes
 * through grantIfVerified, which checks the signature and the product id before recording the
 * purchase. finishPaid and finishUnpaid then set the activity result once and finish. The result
 * starts as cancelled, so leaving the activity in any other way reports no purchase.
 */
package com.elbelix.myreader.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;

import java.util.List;

import app.store.IapHelper;
import app.store.PublicKeyHolder;
import app.store.SignatureVerifier;

/**
 * Started by the Upgrade-to-Pro row (IapHelper.createPurchaseIntent, request code 5001). Runs the
 * purchase of the pro membership through the IAP client; when the store says the product is
 * already owned, it restores the owned purchases instead. Membership is granted only for purchase
 * data whose signature verifies against PublicKeyHolder's key; then the result is 1, which
 * SettingsFragment.onActivityResult waits for. Every other outcome ends with RESULT_CANCELED.
 */
public class HuaweiInAppPurchaseActivity extends Activity {
    /**
     * grantIfVerified compares this id with the product id parsed from the signed purchase data,
     * so a valid signature for some other product grants nothing.
     */
    public static final String PRODUCT_ID = "member_pro_001";
    // Non-consumable, the price type IapHelper queries.
    private static final int PRICE_TYPE = 1;
    /**
     * onActivityResult ignores any other request code, so only the payment screen's answer is
     * handled.
     */
    private static final int REQUEST_CODE_BUY = 4002;
    // SettingsFragment checks resultCode == 1 (RESULT_FIRST_USER), not RESULT_OK.
    public static final int RESULT_PURCHASED = RESULT_FIRST_USER;

    /**
     * Set in onCreate before any request is made; startPurchase, onActivityResult and
     * restoreOwnedPurchases all need it.
     */
    private IapClient iapClient;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any asynchronous work, so closing the activity before an answer arrives still
        // reports no purchase.
        setResult(RESULT_CANCELED);
        iapClient = Iap.getIapClient(this);
        // A recreated instance does not request a second purchase intent.
        if (savedInstanceState == null) {
            startPurchase();
        }
    }

    private void startPurchase() {
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(PRODUCT_ID);
        req.setPriceType(PRICE_TYPE);
        iapClient.createPurchaseIntent(req).addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                // A null result, a null status, or a status without a resolution all end in
                // finishUnpaid below.
                Status status = result == null ? null : result.getStatus();
                if (status != null && status.hasResolution()) {
                    try {
                        // Opens the store's payment screen; its answer comes to onActivityResult.
                        status.startResolutionForResult(HuaweiInAppPurchaseActivity.this, REQUEST_CODE_BUY);
                        return;
                    } catch (IntentSender.SendIntentException e) {
                        // falls through to unpaid
                    }
                }
                finishUnpaid();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The store refuses to sell a product the user already has. In that case the owned
                // purchases are read from the first page (null token), and the membership is
                // granted from those.
                if (e instanceof IapApiException
                        && ((IapApiException) e).getStatusCode() == OrderStatusCode.ORDER_PRODUCT_OWNED) {
                    restoreOwnedPurchases(null);
                } else {
                    finishUnpaid();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_BUY) {
            return;
        }
        // A null parse result ends unpaid at once, so the switch below always has a
        // PurchaseResultInfo to read.
        PurchaseResultInfo info = iapClient.parsePurchaseResultInfoFromIntent(data);
        if (info == null) {
            finishUnpaid();
            return;
        }
        // Success grants only after verification. "Already owned" switches to restoring. Any other
        // code, such as a cancel, ends unpaid.
        switch (info.getReturnCode()) {
            case OrderStatusCode.ORDER_STATE_SUCCESS:
                if (grantIfVerified(info.getInAppPurchaseData(), info.getInAppDataSignature())) {
                    finishPaid();
                } else {
                    finishUnpaid();
                }
                break;
            case OrderStatusCode.ORDER_PRODUCT_OWNED:
                restoreOwnedPurchases(null);
                break;
            default:
                finishUnpaid();
                break;
        }
    }

    /**
     * Pages through the owned purchases and stops at the first one that verifies.
     */
    private void restoreOwnedPurchases(String continuationToken) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(PRICE_TYPE);
        req.setContinuationToken(continuationToken);
        iapClient.obtainOwnedPurchases(req).addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                // A missing result or status, or any status code other than success, ends the
                // whole restore, even when earlier pages were read.
                if (result == null || result.getStatus() == null
                        || result.getStatus().getStatusCode() != OrderStatusCode.ORDER_STATE_SUCCESS) {
                    finishUnpaid();
                    return;
                }
                List<String> dataList = result.getInAppPurchaseDataList();
                List<String> signatures = result.getInAppSignature();
                if (dataList != null && signatures != null) {
                    // Data and signatures are paired by index, and the shorter list bounds the
                    // loop. For example, with 3 data entries and 2 signatures, only the first two
                    // entries are checked.
                    for (int i = 0; i < dataList.size() && i < signatures.size(); i++) {
                        if (grantIfVerified(dataList.get(i), signatures.get(i))) {
                            finishPaid();
                            return;
                        }
                    }
                }
                // Each further page is a new request that carries the store's continuation token.
                // A null or empty token means no page is left, so the restore ends unpaid.
                if (!TextUtils.isEmpty(result.getContinuationToken())) {
                    restoreOwnedPurchases(result.getContinuationToken());
                } else {
                    finishUnpaid();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                finishUnpaid();
            }
        });
    }

    /**
     * Grants the membership (IapHelper.processPurchase) only for data of this product whose
     * signature verifies against the app's public key.
     */
    private boolean grantIfVerified(String purchaseData, String signature) {
        // The signature is checked before the data is parsed, so data that fails verification
        // never reaches processPurchase.
        if (!SignatureVerifier.verify(purchaseData, signature, PublicKeyHolder.getPublicKey())) {
            return false;
        }
        try {
            // Data that cannot be parsed as purchase JSON counts as unverified rather than
            // throwing.
            if (!PRODUCT_ID.equals(new InAppPurchaseData(purchaseData).getProductId())) {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
        // Reached only after both the signature check and the product check pass; the caller then
        // ends the activity with finishPaid.
        IapHelper.processPurchase(this, purchaseData, PRICE_TYPE);
        return true;
    }

    private void finishPaid() {
        // Once finish has run, later callbacks cannot change the result. For example, a failure
        // arriving after a success leaves the result at 1.
        if (isFinishing()) {
            return;
        }
        setResult(RESULT_PURCHASED);
        finish();
    }

    private void finishUnpaid() {
        if (isFinishing()) {
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
