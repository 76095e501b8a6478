/*
 * Starts in-app purchases through the application's billing helper and sends purchase data to a
 * server. buyItem builds a developer payload and request id and hands them to the helper, together
 * with the main activity's purchase-finished listener. verifyDeveloperPayload runs
 * MakePostToServer, an AsyncTask that posts the purchase's original JSON and signature as the
 * fields signed_data and signature. testVerifyDeveloperPayload posts a fixed signed-data and
 * signature pair the same way and logs the response.
 */
package net.talvaren;

import android.os.AsyncTask;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import net.talvaren.util.IabHelper;
import net.talvaren.util.Purchase;

public class PzBilling {
    private PzApplication  app;

    public PzBilling(PzApplication _app) {
        app = _app;
    }

    /**
     * amount and idx are joined with an underscore to form the payload, so amount "100" and idx 3
     * give "100_3". itemid serves as the request code and, as text, as the request id.
     */
    public void buyItem(String amount, int idx, int itemid) {
        String request_id = String.valueOf(itemid);
        String payload = amount+"_"+idx;

        Log.d("Talvaren", "Launching purchase flow for " + payload + ", Order id: " + itemid);

        if (true) {
            // The cast throws ClassCastException if app.activity is not a MainActivity.
            MainActivity activity = (MainActivity) app.activity;
            try {
                app.mHelper.launchPurchaseFlow(activity, payload, itemid, activity.mPurchaseFinishedListener, request_id);
            } catch (IabHelper.IabAsyncInProgressException e) {
                // The helper runs one async operation at a time. A second launch is logged and
                // dropped, with no retry and no alert to the user.
                Log.e("Talvaren", "Error launching purchase flow. Another async operation in progress.");
            }
        } else {
            app.alert(app.getResources().getString(R.string.purchases_not_available));
        }
    }

    public boolean verifyDeveloperPayload(Purchase p) {
        // An AsyncTask instance can be executed only once, so each verification creates a new one.
        MakePostToServer p1 = new MakePostToServer();
        p1.execute(p);

        return true;
    }

    /**
     * Exceptions from the post are printed and swallowed, and the method returns true either way.
     */
    public boolean testVerifyDeveloperPayload() {
        Log.d("Talvaren", "----- test verifyDeveloperPayload -----");
        String t_signed_data = "{\"packageName\":\"net.puziri\",\"productId\":\"ruby\",\"purchaseTime\":1472040635850,\"purchaseState\":0,\"developerPayload\":\"303\",\"purchaseToken\":\"PURCHASE_TOKEN\"}";
        String t_signature = "bzvJQTm1Aw/dkzbFsjRgwT+Jsoa55h2LinUDB7y1rk1ZXKhRYeS5uI85vavR2WtrXn0EtVcRnETZM3YVNF991h8EyY3jtOVmQcIPdwHFHnCK7SedFb2WWg7fMQl+ytSxNPfVuXix90oFzi8lrtU4T6leIIm/KwIfBTaj3QcJzbooRd/sAm8BI+OBmPxMZKsA8+BJkrbZR7hzMjvv9IJIcSl2dOu1pihyH4CDyguVx5wqSBl4uBXP1xb1G1fM6mClmRmzimAlDOVz9dNp99/kcmVngkf29B2OcKjWRn5CFGIIrXYkHbTG0LAsB8kG+Q7SwUH11X5Qmj4fRu846qjxvA==";

        Log.d("Talvaren", "----- test signed_data: " + t_signed_data );
        Log.d("Talvaren", "----- test signature: " + t_signature );

        String url = "https://dev.game.example/gmarket";
        String responseBody = "";
        // LinkedHashMap keeps insertion order, so iterating it yields signed_data before
        // signature.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("signed_data", t_signed_data);
        data.put("signature", t_signature);

        try {
            responseBody = NetworkUtil.postRequest(url, data, "");
            Log.e("Talvaren", "----- test Post result: " + responseBody);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * As a non-static inner class, each task keeps a reference to its enclosing PzBilling.
     */
    class MakePostToServer extends AsyncTask<Purchase, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Purchase... params) {
            String url = "https://www.game.example/android/0/billing";

            Map<String, Object> data = new LinkedHashMap<>();
            // Only the first Purchase passed to execute is used. Calling execute with none throws
            // ArrayIndexOutOfBoundsException on the background thread.
            data.put("signed_data", params[0].getOriginalJson());
            data.put("signature", params[0].getSignature());

            try {
                // The server response is discarded, and failures are only printed.
                NetworkUtil.postRequest(url, data, "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
        }
    }

    public void destroy() { }
}
