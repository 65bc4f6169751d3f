/*
 * Wraps one Play Billing client for a single subscription product. Creating the object starts the
 * connection at once; when setup succeeds the product details are fetched, and the first result is
 * kept in skuDetails and handed to the listener together with its price. queryPurchases then
 * either accepts an already owned subscription or opens the purchase screen from skuDetails, whose
 * outcome arrives in onPurchasesUpdated. Accepted purchases go through handlePurchase, which
 * stores PRO_PURCHASED = 1 through the helper, and refusals go to purchasesFalse; listener calls
 * are posted to the activity's UI thread.
 */
package com.welvotor.listen.english.story.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welvotor.listen.english.story.helper.TrungstormsixHelper;

import java.util.Collections;
import java.util.List;

/**
 * The "remove ads" subscription through Play Billing. It connects when created, looks up the
 * subscription once connected, and records a confirmed purchase for helper.isProVersion().
 */
public class OcBilling implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Product id requested during setup and matched against owned purchases in queryPurchases.
     */
    public static final String SUBSCRIPTION_ID = "remove_ads_subscription";
    /**
     * Preference key under which handlePurchase writes 1.
     */
    public static final String PRO_PURCHASED = "proPurchased";

    private final TrungstormsixHelper helper;
    private final Activity activity;
    private final BillingClient billingClient;
    /**
     * May be null or set late; a listener attached after the details reply has arrived never
     * receives onSetupFinish or onSetupFinishSetPrice.
     */
    private PurchaseOkListener listener;
    /**
     * Null until the details query succeeds; written and read only inside runnables on the UI
     * thread, and while it is null queryPurchases reports failure instead of opening the purchase
     * flow.
     */
    private SkuDetails skuDetails;

    public OcBilling(TrungstormsixHelper helper, Activity activity) {
        this.helper = helper;
        this.activity = activity;
        // The client reports purchase changes back to this object's onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // Connecting from the constructor means setup callbacks can arrive before
        // setOnPurchaseOkListener is called.
        billingClient.startConnection(this);
    }

    public void setOnPurchaseOkListener(PurchaseOkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // A failed setup leaves skuDetails null, so later purchase attempts end in purchasesFalse.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SUBSCRIPTION_ID))
                .setType(BillingClient.SkuType.SUBS).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, final List<SkuDetails> list) {
                // An error code, a null list or an empty list leaves everything unchanged; only
                // the first entry is kept, since a single id was requested.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null || list.isEmpty()) {
                    return;
                }
                // Posting to the UI thread keeps skuDetails and the listener calls on the same
                // thread where queryPurchases later reads skuDetails.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        skuDetails = list.get(0);
                        if (listener != null) {
                            listener.onSetupFinish(list);
                            listener.onSetupFinishSetPrice(skuDetails.getPrice());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    public boolean areSubscriptionsSupported() {
        // Before the connection is ready this returns false without asking the client about the
        // feature.
        return billingClient.isReady() && billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                .getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * An owned subscription is taken as it is; otherwise the purchase flow starts, and its answer
     * comes to onPurchasesUpdated.
     */
    public void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                // Only a purchase that includes SUBSCRIPTION_ID and is in the PURCHASED state
                // counts; pending purchases fall through to the purchase flow.
                for (Purchase purchase : purchases) {
                    if (purchase.getSkus().contains(SUBSCRIPTION_ID) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(purchase);
                        return;
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (skuDetails == null) {
                            purchasesFalse();
                            return;
                        }
                        // The result of the purchase screen comes to onPurchasesUpdated, not to
                        // this callback.
                        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A non-OK code such as a user cancel, a null list, or a list holding only pending
        // purchases all fall through to purchasesFalse.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    handlePurchase(purchase);
                    return;
                }
            }
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                purchasesFalse();
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        // Acknowledgement is sent only when the purchase is not yet acknowledged; its reply is not
        // checked, so the flag below is set either way.
        if (!purchase.isAcknowledged()) {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result) {
                }
            });
        }
        // Written before the listener is notified, so code run from onPurchasesOk already sees the
        // stored 1.
        helper.setIntPref(PRO_PURCHASED, 1);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onPurchasesOk();
                }
            }
        });
    }

    private void purchasesFalse() {
        if (listener != null) {
            listener.onPurchasesFalse();
        }
    }
}
