/*
 * Buys one yearly subscription through the Android billing client library and shows the outcome on
 * its own screen. onCreate reads which caller started it and sets up the layout.
 * initBillingClient2 then builds a client that reports back to this activity and connects, and
 * after a successful setup startBilling queries the product and launches the billing flow. The
 * library answers through onPurchasesUpdated, which sets premium flags on the app object, logs
 * analytics events, acknowledges new purchases and swaps the waiting view for a done or failed
 * view. finishPurchaseSuccess and finishPurchaseFailed end the activity with RESULT_OK or
 * RESULT_CANCELED and an empty intent.
 */
package com.zenratro.secnotes;

import app.notes.data.AnalyticsEvents;
import app.notes.list.BaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;
import com.zenratro.secnotes.utils.AppLog;

import java.util.List;
import java.util.Objects;

public class PurchaseActivity extends BaseActivity implements PurchasesUpdatedListener
{
    // 1 = started for backup, 2 = started for premium
    private int purchaseContext=2;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing PURCHASE_CONTEXT extra falls back to 2. With any value other than 1 or 2, a
        // successful purchase leaves the waiting view up and shows no done view.
        purchaseContext = intent.getIntExtra("PURCHASE_CONTEXT",2);
        // The layout must be set before billing starts, because onPurchasesUpdated looks up
        // waitPurch and the result views with findViewById.
        setContentView(R.layout.purchase_screen);
        initBillingClient2();
    }

    public void initBillingClient2()
    {
        AppLog.addLogMessage("From initBillingClient");
        // Pending purchases are allowed for one-time products and prepaid plans. A purchase that
        // is still pending reaches onPurchasesUpdated with a state other than 1 and so takes the
        // failed branch.
        PendingPurchasesParams pendingParams=PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build();
        // setListener(this) makes the library deliver every purchase result to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(pendingParams)
                .setListener(this)
                .build();
        // The connection is asynchronous, so billing can only start from the setup callback, not
        // right after this call.
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult result)
            {
                AppLog.addLogMessage("Got billing result - "+result.getResponseCode());
                // On any other setup code nothing further happens, and the waiting view stays on
                // screen.
                if(result.getResponseCode()==0)//OK
                {
                    AppLog.addLogMessage("Not already premium, starting billing.");
                    startBilling();
                }
            }
            @Override
            public void onBillingServiceDisconnected()
            {
                // Only logged; no reconnection is attempted.
                AppLog.addLogMessage("Billing service disconnected.");
            }
        });

    }

    protected void startBilling()
    {
        AppLog.addLogMessage("From startBilling");

        // If the client is not ready the method returns without querying or showing anything.
        if (billingClient.isReady())
        {
            AppLog.addLogMessage("Client is ready");

            List<QueryProductDetailsParams.Product> productList;
            // Only one product is queried, premium_yearly_sub, with "subs" as its type, the
            // library's subscription product type.
            productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("premium_yearly_sub")
                    .setProductType("subs").build());

            QueryProductDetailsParams productQueryParams =  QueryProductDetailsParams.newBuilder().setProductList(productList).build();

            PurchaseActivity currActivity=this;
            billingClient.queryProductDetailsAsync(productQueryParams, (billingResult, queryProductDetailsResult) ->
            {
                // The list is read before the response code is checked, but it is only used when
                // the code is 0.
                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                AppLog.addLogMessage("billing client query response code for product details - "+billingResult.getResponseCode());

                if(billingResult.getResponseCode() == 0)//OK
                {
                    AppLog.addLogMessage("Got product count - " + productDetailsList.size());
                    // A billing flow is launched for each product that comes back.
                    for (ProductDetails productDetails : productDetailsList)
                    {
                        AppLog.addLogMessage("Adding "+productDetails.getProductId());

                        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails
                                .getSubscriptionOfferDetails();
                        // The first subscription offer's token is used. requireNonNull throws
                        // NullPointerException when the product has no offer list, and get(0)
                        // throws on an empty one.
                        String offerToken = Objects.requireNonNull(offers).get(0).getOfferToken();
                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .setOfferToken(offerToken)
                                                .build()
                                );
                        AppLog.addLogMessage("Launching purchase flow for products");
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();
                        // This shows the purchase UI; its result arrives later in
                        // onPurchasesUpdated, not here.
                        billingClient.launchBillingFlow(currActivity,billingFlowParams);
                    }
                }
                else
                {
                    AppLog.addLogMessage("Got billing result - " + billingResult.getResponseCode());
                }
            });
        }
    }


    public void finishPurchaseFailed(View view)
    {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    public void finishPurchaseSuccess(View view)
    {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        AppLog.addLogMessage("From onPurchasesUpdated");

        // Every product id of every purchase is checked on its own, so one purchase holding
        // several ids can show both the done and the failed view.
        if(billingResult.getResponseCode() == 0 && purchases!=null)//OK
        {
            for (Purchase purchase : purchases)
            {
                for(String sku:purchase.getProducts())
                {
                    // Success needs both the subscription id and purchase state 1, the library's
                    // PURCHASED value. The same product while pending (state 2), or any other
                    // product id, shows the failed view.
                    if(sku.equals("premium_yearly_sub") && purchase.getPurchaseState() == 1)
                    {
                            AppLog.addLogMessage("Purchase successful");
                            // Both premium flags are set together, each followed by its own
                            // analytics event.
                            app.setFullPremium(true);
                            AnalyticsEvents.logEvent(this,
                                    AnalyticsEvents.PURCHASE_SUCCESS);
                            app.setSecPremium(true);
                            AnalyticsEvents.logEvent(this,AnalyticsEvents.PREMIUM_ACTIVE);
                            if(purchaseContext==1)//backup
                            {
                                findViewById(R.id.waitPurch).setVisibility(View.GONE);
                                findViewById(R.id.purchaseDone).setVisibility(View.VISIBLE);
                            }
                            else if(purchaseContext==2)//premium
                            {
                                findViewById(R.id.waitPurch).setVisibility(View.GONE);
                                findViewById(R.id.purchaseDone2).setVisibility(View.VISIBLE);
                            }

                            AppLog.addLogMessage("Purchase successful");
                            // Only purchases not yet acknowledged are acknowledged. The callback
                            // logs the same message whatever result code it receives.
                            if(!purchase.isAcknowledged())
                            {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                        billingResult1 -> AppLog.addLogMessage("Acknowledged purchase"));
                            }
                    }
                    else
                    {
                        AppLog.addLogMessage("Purchase failed");
                        findViewById(R.id.waitPurch).setVisibility(View.GONE);
                        findViewById(R.id.purchaseFailed).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else if(billingResult.getResponseCode() == 7)//already owned
        {
            AppLog.addLogMessage("User already purchased");
            // Handled like a success but with no purchase list, so nothing is acknowledged here.
            app.setFullPremium(true);
            AnalyticsEvents.logEvent(this,
                    AnalyticsEvents.PURCHASE_SUCCESS);
            app.setSecPremium(true);
            AnalyticsEvents.logEvent(this,AnalyticsEvents.PREMIUM_ACTIVE);
            AppLog.addLogMessage("purchaseContext - "+purchaseContext);
            if(purchaseContext==1)//backup
            {
                AppLog.addLogMessage("Showing proceed to backup");
                findViewById(R.id.waitPurch).setVisibility(View.GONE);
                findViewById(R.id.purchaseDone).setVisibility(View.VISIBLE);
            }
            else if(purchaseContext==2)//premium
            {
                AppLog.addLogMessage("Showing thank you");
                findViewById(R.id.waitPurch).setVisibility(View.GONE);
                findViewById(R.id.purchaseDone2).setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // The two branches show the same failed view and differ only in what they log.
            if(billingResult.getResponseCode() == 1)//user canceled
            {
                AppLog.addLogMessage("Purchase cancelled");
                findViewById(R.id.waitPurch).setVisibility(View.GONE);
                findViewById(R.id.purchaseFailed).setVisibility(View.VISIBLE);
            }
            else
            {
                AppLog.addLogMessage("Error during purchase - "+billingResult.getResponseCode());
                findViewById(R.id.waitPurch).setVisibility(View.GONE);
                findViewById(R.id.purchaseFailed).setVisibility(View.VISIBLE);
            }
        }
    }
}
