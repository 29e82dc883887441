package com.zenratro.secnotes;

import app.notes.data.AnalyticsEvents;
import app.notes.list.BaseActivity;

import billing.AcknowledgePurchaseParams;
import billing.BillingClientStateListener;
import billing.PurchasesUpdatedListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import collect.ImmutableList;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.zenratro.secnotes.utils.Logger;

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
        purchaseContext = intent.getIntExtra("PURCHASE_CONTEXT",2);
        setContentView(R.layout.purchase_screen);
        initBillingClient2();
    }

    public void initBillingClient2()
    {
        Logger.addLogMessage("From initBillingClient");
        PendingPurchasesParams pendingParams=PendingPurchasesParams.newBuilder().c().b().build();
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(pendingParams)
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult result)
            {
                Logger.addLogMessage("Got billing result - "+result.c());
                if(result.c()==0)//OK
                {
                    Logger.addLogMessage("Not already premium, starting billing.");
                    startBilling();
                }
            }
            @Override
            public void onBillingServiceDisconnected()
            {
                Logger.addLogMessage("Billing service disconnected.");
            }
        });

    }

    protected void startBilling()
    {
        Logger.addLogMessage("From startBilling");

        if (billingClient.isReady())
        {
            Logger.addLogMessage("Client is ready");

            List<QueryProductDetailsParams.Product> productList;
            productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                    .b("premium_yearly_sub")
                    .c("subs").build());

            QueryProductDetailsParams productQueryParams =  QueryProductDetailsParams.newBuilder().setProductList(productList).build();

            PurchaseActivity currActivity=this;
            billingClient.queryProductDetailsAsync(productQueryParams, (billingResult, queryProductDetailsResult) ->
            {
                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                Logger.addLogMessage("billing client query response code for product details - "+billingResult.c());

                if(billingResult.c() == 0)//OK
                {
                    Logger.addLogMessage("Got product count - " + productDetailsList.size());
                    for (ProductDetails productDetails : productDetailsList)
                    {
                        Logger.addLogMessage("Adding "+productDetails.a());

                        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails
                                .getSubscriptionOfferDetails();
                        String offerToken = Objects.requireNonNull(offers).get(0).a();
                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .setOfferToken(offerToken)
                                                .build()
                                );
                        Logger.addLogMessage("Launching purchase flow for products");
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();
                        billingClient.launchBillingFlow(currActivity,billingFlowParams);
                    }
                }
                else
                {
                    Logger.addLogMessage("Got billing result - " + billingResult.c());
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
        purchaseTracker.markSuccess();
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        Logger.addLogMessage("From onPurchasesUpdated");

        if(billingResult.c() == 0 && purchases!=null)//OK
        {
            for (Purchase purchase : purchases)
            {
                for(String sku:purchase.getProducts())
                {
                    if(sku.equals("premium_yearly_sub") && purchase.c() == 1)
                    {
                            Logger.addLogMessage("Purchase successful");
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

                            Logger.addLogMessage("Purchase successful");
                            if(!purchase.g())
                            {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.e())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                        billingResult1 -> Logger.addLogMessage("Acknowledged purchase"));
                            }
                    }
                    else
                    {
                        Logger.addLogMessage("Purchase failed");
                        findViewById(R.id.waitPurch).setVisibility(View.GONE);
                        findViewById(R.id.purchaseFailed).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else if(billingResult.c() == 7)//already owned
        {
            Logger.addLogMessage("User already purchased");
            app.setFullPremium(true);
            AnalyticsEvents.logEvent(this,
                    AnalyticsEvents.PURCHASE_SUCCESS);
            app.setSecPremium(true);
            AnalyticsEvents.logEvent(this,AnalyticsEvents.PREMIUM_ACTIVE);
            Logger.addLogMessage("purchaseContext - "+purchaseContext);
            if(purchaseContext==1)//backup
            {
                Logger.addLogMessage("Showing proceed to backup");
                findViewById(R.id.waitPurch).setVisibility(View.GONE);
                findViewById(R.id.purchaseDone).setVisibility(View.VISIBLE);
            }
            else if(purchaseContext==2)//premium
            {
                Logger.addLogMessage("Showing thank you");
                findViewById(R.id.waitPurch).setVisibility(View.GONE);
                findViewById(R.id.purchaseDone2).setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(billingResult.c() == 1)//user canceled
            {
                Logger.addLogMessage("Purchase cancelled");
                findViewById(R.id.waitPurch).setVisibility(View.GONE);
                findViewById(R.id.purchaseFailed).setVisibility(View.VISIBLE);
            }
            else
            {
                Logger.addLogMessage("Error during purchase - "+billingResult.c());
                findViewById(R.id.waitPurch).setVisibility(View.GONE);
                findViewById(R.id.purchaseFailed).setVisibility(View.VISIBLE);
            }
        }
    }
}
