// Stand-in for the Play Billing library's SkuDetails (billing service, not rebuilt): a product's details as JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getTitle() {
        return json.optString("title");
    }
}
