// Stand-in for the Play Store's billing service (billing is not rebuilt here). The run hands it
// to bindService, as the device's store would. It knows the three credit packs, and its buy
// intent leads to no payment: this store never answers paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StoreStandInService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final String[][] CATALOG = {
            {"5points", "US$0.99", "5 points credit pack", "Five points to spend on sound packs"},
            {"25points", "US$3.99", "25 points credit pack", "Twenty-five points to spend on sound packs"},
            {"50points", "US$6.99", "50 points credit pack", "Fifty points to spend on sound packs"},
    };

    private final Context mContext;

    public StoreStandInService(Context context) {
        mContext = context;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        try {
            for (String[] item : CATALOG) {
                if (asked != null && asked.contains(item[0])) {
                    details.add(new JSONObject().put("productId", item[0]).put("type", type)
                            .put("price", item[1]).put("title", item[2]).put("description", item[3]).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("packageName", packageName);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }
}
