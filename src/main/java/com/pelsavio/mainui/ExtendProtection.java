package com.pelsavio.mainui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.pelsavio.Login.LoginConsts;
import com.pelsavio.Login.LoginOIDC;
import com.pelsavio.billing.BillingAgent;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchase page, opened when there is no usable licence. It asks the licence server for the SKUs
 * on sale (GetAllSKUs), asks Google Play through BillingAgent for the store details of their
 * channel SKU ids, and lists what Play returns; with no store answering the list stays empty. The
 * SKU the user picks is kept in userSelectedSku, which the purchase and account events read.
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

    private final List<ProductDetails> mSkus = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mEmptyView;
    private BroadcastReceiver mSkuReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extend_protection);
        setTitle(R.string.extend_protection_title);

        // "oot" is set when the user has no licence of their own yet (first launch, trial).
        boolean isOOT = getIntent().getBooleanExtra(LoginConsts.OOT, false);
        ((TextView) findViewById(R.id.tv_sku_hint)).setText(isOOT ? R.string.extend_protection_hint_start : R.string.extend_protection_hint_extend);
        // Such a user may already have an account: the sign-in entry (LoginConsts.FROM_OOT).
        if (isOOT) {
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
        mEmptyView.setText(R.string.extend_protection_loading);
        listView.setEmptyView(mEmptyView);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        listView.setAdapter(mAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                userSelectedSku = mSkus.get(position);
                Log.d(TAG, "selected sku: " + userSelectedSku.getProductId());
            }
        });

        // BillingAgent's queries need its client; an existing one is kept.
        BillingAgent.initIAP(false, false);

        mSkuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JobResult<?> jobResult = JobResult.getJobResult(intent.getExtras());
                List<String> productIds = new ArrayList<>();
                if (GET_ALL_SKUS_SUCC.equals(intent.getAction()) && jobResult != null
                        && jobResult.result instanceof NetworkJobManager.skuObject[]) {
                    for (NetworkJobManager.skuObject sku : (NetworkJobManager.skuObject[]) jobResult.result) {
                        if (sku != null && !TextUtils.isEmpty(sku.channel_sku_id) && !productIds.contains(sku.channel_sku_id)) {
                            productIds.add(sku.channel_sku_id);
                        }
                    }
                }
                Log.d(TAG, "SKUs on sale: " + productIds);
                // An empty list is answered at once with an error and no details.
                BillingAgent.queryProductDetails(productIds, true, (billingResult, productDetailsList) -> runOnUiThread(() -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        showSkus(productDetailsList);
                    } else {
                        Log.d(TAG, "no SKU details: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                        showSkus(new ArrayList<ProductDetails>());
                    }
                }));
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(GET_ALL_SKUS_SUCC);
        filter.addAction(GET_ALL_SKUS_ERRO);
        filter.addCategory(getPackageName());
        // Job results come from this app only.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mSkuReceiver, filter, false);
        NetworkJobManager.getInstance(this).startGetAllSKUs(false);
    }

    private void showSkus(List<ProductDetails> productDetailsList) {
        if (isDestroyed()) {
            return;
        }
        mSkus.clear();
        mAdapter.clear();
        for (ProductDetails details : productDetailsList) {
            mSkus.add(details);
            mAdapter.add(details.getTitle() + "\n" + priceOf(details));
        }
        mAdapter.notifyDataSetChanged();
        mEmptyView.setText(R.string.extend_protection_no_sku);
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
