package com.pelsavio.mainui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.pelsavio.Login.LoginConsts;
import com.pelsavio.Login.LoginOIDC;
import com.pelsavio.Login.SetUpAccountPageActivity;
import com.pelsavio.billing.BillingAgent;
import com.pelsavio.billing.BillingReceiver;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchase page, opened when there is no usable licence. It lists the plans on sale that the
 * licence server names (GetAllSKUs), asks Google Play through BillingAgent for the store details of
 * their channel SKU ids, and shows the title and price of those Play returns. Picking a plan that
 * Play knows starts its purchase (BillingAgent.performPurchase, kept in userSelectedSku, which the
 * purchase and account events read); one that Play does not know ends there, unpaid, and the page
 * says that Play can not be reached, as BillingAgent does. A purchase that can not be bound to an
 * account yet (IAPUnCompleted) opens the sign-in prompt, SetUpAccountPageActivity.
 */
public class ExtendProtection extends AppCompatActivity {
    private static final String TAG = "ExtendProtection";
    private static final String GET_ALL_SKUS_SUCC = "com.pelsavio.GetAllSKUsRequest.succ";
    private static final String GET_ALL_SKUS_ERRO = "com.pelsavio.GetAllSKUsRequest.erro";

    /**
     * The SKU last picked on this page; null until the user picks one. It outlives the page so the
     * purchase result and account setup can report it.
     */
    public static ProductDetails userSelectedSku = null;

    /** How often this page was shown in this process, for the purchase events. */
    private static int sShowCount = 0;

    /** The plans on sale, in the order listed, and the Play details of those Play knows. */
    private final List<NetworkJobManager.skuObject> mSkus = new ArrayList<>();
    private final Map<String, ProductDetails> mDetails = new HashMap<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mEmptyView;
    private TextView mBillingStatus;
    private BroadcastReceiver mSkuReceiver;
    private boolean mIsOOT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extend_protection);
        setTitle(R.string.extend_protection_title);

        // "oot" is set when the user has no licence of their own yet (first launch, trial).
        mIsOOT = getIntent().getBooleanExtra(LoginConsts.OOT, false);
        sShowCount++;
        ((TextView) findViewById(R.id.tv_sku_hint)).setText(mIsOOT ? R.string.extend_protection_hint_start : R.string.extend_protection_hint_extend);
        // Such a user may already have an account: the sign-in entry (LoginConsts.FROM_OOT).
        if (mIsOOT) {
            View signIn = findViewById(R.id.btn_sign_in);
            signIn.setVisibility(View.VISIBLE);
            signIn.setOnClickListener(v -> new LoginOIDC.Builder(LoginConsts.FROM_OOT).setAutoAction(true)
                    .setIdTokens(SsoUtils.getOIDCTokenList(this)).setClientToken(SsoUtils.getClientToken(this))
                    .build(getSupportFragmentManager()));
        }

        // Opened from a PMAC in-app-buy notification: the stored click URL is reported once and
        // then cleared, as RenewActivity does for its notification.
        if (getIntent().getBooleanExtra("isPMAC", false)) {
            String clickUrl = SharedFileControl.getFeedbackClickUrl();
            if (!TextUtils.isEmpty(clickUrl)) {
                NetworkJobManager.getInstance(this).sendResponseUrl(clickUrl);
                SharedFileControl.setFeedbackClickUrl("");
            }
        }

        ListView listView = (ListView) findViewById(R.id.sku_list);
        mEmptyView = (TextView) findViewById(R.id.sku_empty);
        mBillingStatus = (TextView) findViewById(R.id.tv_billing_status);
        mEmptyView.setText(R.string.extend_protection_loading);
        listView.setEmptyView(mEmptyView);
        // A row's own click buys its plan.
        mAdapter = new ArrayAdapter<String>(this, R.layout.sku_item, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                row.setOnClickListener(v -> purchase(mSkus.get(position)));
                return row;
            }
        };
        listView.setAdapter(mAdapter);

        // BillingAgent's queries need its client; an existing one is kept.
        BillingAgent.initIAP(false, false);

        mSkuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BillingReceiver.IAP_NOT_COMPLETED_ACTION.equals(intent.getAction())) {
                    // Bought here but not bound to an account: ask the user to sign in. A purchase
                    // found by the inventory query was not made on this page.
                    if (!intent.getBooleanExtra(BillingReceiver.IAP_FROM_QUERY_FLAG, false)) {
                        startActivity(new Intent(ExtendProtection.this, SetUpAccountPageActivity.class));
                        finish();
                    }
                    return;
                }
                JobResult<?> jobResult = JobResult.getJobResult(intent.getExtras());
                List<NetworkJobManager.skuObject> skus = new ArrayList<>();
                List<String> productIds = new ArrayList<>();
                if (GET_ALL_SKUS_SUCC.equals(intent.getAction()) && jobResult != null
                        && jobResult.result instanceof NetworkJobManager.skuObject[]) {
                    for (NetworkJobManager.skuObject sku : (NetworkJobManager.skuObject[]) jobResult.result) {
                        if (sku != null && !TextUtils.isEmpty(sku.channel_sku_id) && !productIds.contains(sku.channel_sku_id)) {
                            skus.add(sku);
                            productIds.add(sku.channel_sku_id);
                        }
                    }
                }
                Log.d(TAG, "SKUs on sale: " + productIds);
                showSkus(skus);
                // An empty list is answered at once with an error and no details.
                BillingAgent.queryProductDetails(productIds, true, (billingResult, productDetailsList) -> runOnUiThread(() -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails details : productDetailsList) {
                            mDetails.put(details.getProductId(), details);
                        }
                        showSkus(new ArrayList<>(mSkus));
                    } else {
                        Log.d(TAG, "no SKU details: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    }
                }));
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(GET_ALL_SKUS_SUCC);
        filter.addAction(GET_ALL_SKUS_ERRO);
        filter.addAction(BillingReceiver.IAP_NOT_COMPLETED_ACTION);
        filter.addCategory(getPackageName());
        // Job results come from this app only.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mSkuReceiver, filter, false);
        NetworkJobManager.getInstance(this).startGetAllSKUs(false);
    }

    /** Lists the plans: by their Play title and price where Play knows them, else by their id. */
    private void showSkus(List<NetworkJobManager.skuObject> skus) {
        if (isDestroyed()) {
            return;
        }
        mSkus.clear();
        mAdapter.clear();
        for (NetworkJobManager.skuObject sku : skus) {
            ProductDetails details = mDetails.get(sku.channel_sku_id);
            mSkus.add(sku);
            mAdapter.add(details == null ? sku.channel_sku_id : details.getTitle() + "\n" + priceOf(details));
        }
        mAdapter.notifyDataSetChanged();
        mEmptyView.setText(R.string.extend_protection_no_sku);
    }

    /**
     * Buys the plan through Google Play. Without Play's details of it there is nothing to buy: the
     * page then says so as BillingAgent does when Play can not start a purchase, and the log gets
     * the billing set-up result that BillingAgent keeps.
     */
    private void purchase(NetworkJobManager.skuObject sku) {
        ProductDetails details = mDetails.get(sku.channel_sku_id);
        if (details != null) {
            mBillingStatus.setVisibility(View.GONE);
            userSelectedSku = details;
            Log.d(TAG, "selected sku: " + userSelectedSku.getProductId());
            BillingAgent.performPurchase(this, details, mIsOOT, sShowCount);
            return;
        }
        Log.d(TAG, "no Play details for " + sku.channel_sku_id + ", billing: "
                + BillingAgent.getGlobalBillingErrorCode() + " " + BillingAgent.getGlobalBillingErrorMsg());
        mBillingStatus.setText(R.string.in_app_billing_service_unreach_msg);
        mBillingStatus.setVisibility(View.VISIBLE);
    }

    /**
     * A one-time product shows its price; a subscription shows the last pricing phase of its first
     * offer (the one BillingAgent buys), which is the recurring price after any trial phase.
     */
    private static String priceOf(ProductDetails details) {
        ProductDetails.OneTimePurchaseOfferDetails oneTime = details.getOneTimePurchaseOfferDetails();
        if (oneTime != null) {
            return oneTime.getFormattedPrice();
        }
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty()) {
            List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
            if (!phases.isEmpty()) {
                return phases.get(phases.size() - 1).getFormattedPrice();
            }
        }
        return "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSkuReceiver != null) {
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mSkuReceiver);
            mSkuReceiver = null;
        }
    }
}
