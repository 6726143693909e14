// Stand-in for the Play Store's in-app billing service. It answers unpaid: billing supported,
// nothing owned, and every purchase flow ends "user cancelled". Only a test's call to
// answerNextBuyWithPurchase() makes the next buy return a purchase; its signature is made up
// (the stand-in cannot sign with the app's key), so the app's signature check refuses it.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.util.ArrayList;

public class BillingServiceStandIn extends Service {
    private static boolean sBuyAnswersPurchase = false;

    /** For tests only: the next buy answers a purchase with a made-up signature. */
    public static void answerNextBuyWithPurchase() {
        sBuyAnswersPurchase = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each binding starts unpaid; only a later call of answerNextBuyWithPurchase changes that.
        sBuyAnswersPurchase = false;
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = new Bundle();
                owned.putInt("RESPONSE_CODE", 0);
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return owned;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Intent answer = new Intent(BillingServiceStandIn.this, BuyActivity.class);
                if (sBuyAnswersPurchase) {
                    sBuyAnswersPurchase = false;
                    long now = System.currentTimeMillis();
                    answer.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"standin." + now + "\",\"packageName\":\"" + packageName
                            + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + now + ",\"purchaseState\":0,\"developerPayload\":\""
                            + developerPayload + "\",\"purchaseToken\":\"standin-token-" + now + "\"}");
                    answer.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString("not signed by the store".getBytes(), Base64.NO_WRAP));
                }
                Bundle buy = new Bundle();
                buy.putInt("RESPONSE_CODE", 0);
                buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, answer,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));
                return buy;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return 8; // item not owned: nothing is ever owned here
            }
        };
    }

    /** The purchase screen: returns the purchase it was given, else "user cancelled" (1). */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent answer = getIntent();
            if (answer.hasExtra("INAPP_PURCHASE_DATA")) {
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtras(answer));
            } else {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            }
            finish();
        }
    }
}
