package com.welvotor.listen.english.story.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Callbacks from OcBilling, on the main thread.
 */
public interface PurchaseOkListener {
    void onSetupFinish(List<SkuDetails> skuDetailsList);

    void onPurchasesOk();

    void onPurchasesFalse();

    void onSetupFinishSetPrice(String price);
}
