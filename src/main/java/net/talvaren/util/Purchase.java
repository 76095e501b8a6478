package net.talvaren.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store returned it: its JSON and the store's signature of it.
 */
public class Purchase {
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // Only well-formed purchase data is taken; the server checks the signature.
        new JSONObject(jsonPurchaseInfo);
        // The string is kept exactly as the store sent it, not rebuilt from the parsed object.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
