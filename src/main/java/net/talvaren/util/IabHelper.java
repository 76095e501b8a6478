/*
 * Wraps the store's In-app Billing service in three steps that must run in order. startSetup binds
 * the service and sets mSetupDone only when inapp billing is supported. launchPurchaseFlow asks
 * for a buy intent and starts it. handleActivityResult turns the activity result into an IabResult
 * and a Purchase for the listener given at launch. mAsyncInProgress, mRequestCode and
 * mPurchaseListener carry the one pending purchase between the last two steps, so only one
 * purchase can be pending at a time. disposeWhenFinished unbinds the service and clears the setup
 * state.
 */
package net.talvaren.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * Talks to the store's In-app Billing service (API 3): binds it, launches a purchase flow and reads
 * the store's answer. Signatures are not checked here; the game's server verifies each purchase.
 */
public class IabHelper {
    /**
     * Non-negative codes are the store's own responses. The negative ones come from this helper,
     * for failures that never reached the store or for a reply it could not read.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final int API_VERSION = 3;

    /**
     * Holds the application context taken in the constructor, so the binding does not keep a
     * reference to the activity that created the helper.
     */
    Context mContext;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    boolean mSetupDone = false;
    /**
     * Set from the buy-intent request until handleActivityResult consumes the matching result, or
     * cleared again by a failure along the way.
     */
    boolean mAsyncInProgress = false;
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** Binds the store's billing service; the listener hears whether in-app billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Both callbacks arrive on the main thread after bindService returns, so mService stays
        // null until then.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A lost connection sets mService to null but leaves mSetupDone as it was, which
                // is why launchPurchaseFlow checks both.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        // Any non-OK answer leaves mSetupDone false, so later purchases are
                        // refused with billing unavailable.
                        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                if (listener != null) listener.onIabSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires for service
        // intents on newer Android versions.
        serviceIntent.setPackage("com.android.vending");
        // When binding is refused, no connection callback will come, so the listener is told here,
        // synchronously.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            if (listener != null)
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Unbinds the billing service; nothing is called on the helper afterwards. */
    public void disposeWhenFinished() {
        // unbindService is called only when a connection object was created, because it throws for
        // a connection that was never registered.
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    /**
     * Asks the store for a buy intent for sku, with extraData as the developer payload, and starts it for
     * requestCode; the answer comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // A second launch is refused by an exception rather than through the listener, because the
        // pending flow still owns mPurchaseListener.
        if (mAsyncInProgress)
            throw new IabAsyncInProgressException("Can't start async operation (launchPurchaseFlow) because another async operation is in progress.");

        // The listener runs synchronously here with a null purchase; no flow starts and no state
        // changes.
        if (!mSetupDone || mService == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
            return;
        }

        // This is set before the remote call so that a re-entrant launch is refused; each failure
        // path below clears it again.
        mAsyncInProgress = true;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // A missing RESPONSE_CODE counts as OK, so a missing buy intent has to be checked on
            // its own.
            if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                mAsyncInProgress = false;
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            // These are stored before the intent starts, so handleActivityResult can match the
            // result and find the listener.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The empty Intent and the zero flags add nothing to the buy intent. The store's
            // screen returns through the activity's onActivityResult with requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mAsyncInProgress = false;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            mAsyncInProgress = false;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /** Reads the store's answer to a purchase flow; false when the result is not this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False leaves the result to the caller's other handlers. True means the result belonged
        // to this helper and is used up, even when no listener remains.
        if (!mAsyncInProgress || requestCode != mRequestCode)
            return false;
        // State is cleared before any listener call, so the listener may start the next purchase.
        mAsyncInProgress = false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener == null)
            return true;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // getExtras() may be null; getResponseCodeFromBundle then treats the missing code as OK.
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Example: RESULT_OK with RESPONSE_CODE 7 takes the second branch and reports 7.
        // RESULT_CANCELED reports IABHELPER_USER_CANCELLED whatever the bundle says.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                // Purchase only checks that the JSON parses; the signature is kept, unchecked, for
                // the server.
                Purchase purchase = new Purchase(purchaseData, dataSignature);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                Log.e("Talvaren", "Failed to parse purchase data.", e);
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    static int getResponseCodeFromBundle(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        // A bundle without RESPONSE_CODE, or no bundle at all, reads as OK. A Long is narrowed to
        // int, and any other type reads as a bad response.
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Gives IabResult the readable name it adds to each message; for example, 3 becomes Billing
     * Unavailable.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing Unavailable";
            case IABHELPER_REMOTE_EXCEPTION: return "Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "Bad response received";
            case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            default: return "Unknown response " + code;
        }
    }
}
