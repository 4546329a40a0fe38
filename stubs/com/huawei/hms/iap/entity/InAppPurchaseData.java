// Stand-in for Huawei HMS IAP's InAppPurchaseData (not served by any registry here): reads the purchase data JSON (productId, purchaseToken).
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final String productId;
    private final String purchaseToken;

    public InAppPurchaseData(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        // Only two fields are read here, while the HMS class also exposes others, such as the
        // purchase state.
        productId = json.optString("productId", null);
        purchaseToken = json.optString("purchaseToken", null);
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
