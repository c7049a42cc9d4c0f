/*
 * Stand-in for the Play Store's billing service (a billing service, not rebuilt). It holds the
 * products a test or try adds and answers unpaid: nothing is owned until a test's own call adds a
 * purchase. It holds no signing key, so its signatures are empty.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
    static final int OK = 0;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;
    private static final int PURCHASES_PER_PAGE = 2;

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    /** Owned purchases by their token. */
    private final Map<String, JSONObject> purchases = new LinkedHashMap<String, JSONObject>();
    private int lastToken = 0;

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** Test input: a product the store sells. */
    public synchronized void addProduct(String productId, long priceMicros, String currencyCode) throws JSONException {
        // Details here hold only the id, micros and currency code; Play's SKU details also carry
        // fields such as the formatted price, title and type.
        products.put(productId, new JSONObject().put("productId", productId)
                .put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode));
    }

    /** Test input: a purchase the user owns. Gives its token. */
    public synchronized String addPurchase(String productId) throws JSONException {
        String token = "token-" + (++lastToken);
        purchases.put(token, new JSONObject().put("productId", productId).put("purchaseToken", token)
                .put("packageName", context.getPackageName()));
        return token;
    }

    private boolean owns(String productId) {
        for (JSONObject purchase : purchases.values()) {
            if (purchase.optString("productId").equals(productId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(id)) {
                details.add(products.get(id).toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        if (!products.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (owns(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku)
                    .putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    /** Owned purchases, a page at a time; the continuation token is where the next page starts. */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<JSONObject> owned = new ArrayList<JSONObject>(purchases.values());
        // The continuation token here is a plain start index into the list, where Play's is an
        // opaque string.
        int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        int end = Math.min(start + PURCHASES_PER_PAGE, owned.size());
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : owned.subList(start, end)) {
            items.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (end < owned.size()) {
            answer.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(end));
        }
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
