package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the store's In-app Billing service (the store is a host, not rebuilt here). It answers
 * unpaid: a buy request gets the "user canceled" response and no buy intent. Only a test's own call to
 * setPaid(true) makes it hand out a buy intent, the store's purchase screen, whose answer the test gives.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private final Context mContext;
    private boolean mPaid = false;

    public BillingServiceStandIn(Context context) {
        mContext = context;
    }

    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always supported, whatever version or type is asked, unlike the store's service, which
        // can refuse.
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!mPaid) {
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return answer;
        }
        Intent purchaseScreen = new Intent(ACTION_PURCHASE)
                .putExtra("packageName", packageName)
                .putExtra("productId", sku)
                .putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }
}
