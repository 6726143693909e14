package com.symelor.justhack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symelor.justhack.helpers.BillingAdapter;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.util.OnItemClickListener;
import com.symelor.justhack.helpers.Security;
import com.symelor.justhack.core.ApiRequestBuilder;
import com.symelor.justhack.core.AppUtils;
import com.symelor.justhack.core.ErrorData;
import com.symelor.justhack.core.VolleySingleton;
import com.symelor.justhack.db.UserDao;
import com.symelor.justhack.model.Billing;
import com.symelor.justhack.model.Token;
import com.symelor.justhack.model.User;
import com.symelor.justhack.util.IabBroadcastReceiver;
import com.symelor.justhack.util.IabHelper;
import com.symelor.justhack.util.IabResult;
import com.symelor.justhack.util.Inventory;
import com.symelor.justhack.util.Purchase;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends AppCompatActivity implements IabBroadcastReceiver.IabBroadcastListener {
    public static final String TAG = "MainActivity";

    // The request code used to launch the purchase flow
    static final int REQUEST_CODE_PURCHASE = 10001;

    static final String SKU_500_000 = "500.000";
    static final String SKU_3_000_000 = "3.000.000";
    static final String SKU_10_000_000 = "10.000.000";
    static final String SKU_50_000_000 = "50.000.000";
    static final String SKU_150_000_000 = "150.000.000";
    static final String SKU_350_000_000 = "350.000.000";
    static final String SKU_1_000_000_000 = "1.000.000.000";

    public static final String USER_ID_KEY = "user_id_key";

    IabHelper iabHelper;
    IabBroadcastReceiver broadcastReceiver;

    private ProgressDialog progressDialog;

    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmlv4fZt7pG4Ae82p+L7wAYb6nrKPdLYJtvRwhfJe7ukJQBV9CmB81mp7a1LUE/GSWL9c8L2eeIdcrddEYk4hsrgFw9+nxV2m3lU17bqobBz/zM9E1sBesVjxpGKdgTbsDO/TQAXy1WZ8YfEDt4ITA5ghkawT/oYcAPb7C6vre53azU9MFaZdaWPlscFxyTVzBMpzDVPS4+h6PWiWWKTzxUZutmFBrhmP1xAID8ZM3xJI7bEzLOt+HP6vHJIO6UckQA2aC/6KIVD57HUBWh3wJnmvdevLw9q7nFQJeH4wniJan3FvbrFyXm9nni3J+XoG80TKI5d69zKxu9mcn4CbbQIDAQAB";

    private List<Billing> billingList;
    private BillingAdapter billingAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Load the stored token
        Token token = loadToken();
        // Returning here skips setupBilling, so iabHelper and broadcastReceiver stay null for
        // onDestroy.
        if (!isTokenValid(token)) {
            Toast.makeText(BillingActivity.this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            navigateToLogout();
            return;
        }

        // Load the saved user
        UserDao userDao = new UserDao(this);
        final User user = userDao.getUser(token.getUserId());
        // Without a stored user for the token's id, there is no email for the payload, so the
        // screen closes.
        if (user == null) {
            finish();
            return;
        }

        // Set up the bills data
        billingList = new ArrayList<>();
        // The fourth argument must equal one of the SKU constants exactly, or the purchase result
        // matches no branch in purchaseFinishedListener. The bonus is always a tenth of the
        // amount, e.g. 500000 gives 50000.
        Billing sa = new Billing(500000f,50000f,0.99,"500.000");
        Billing sb = new Billing(3000000f,300000f,4.99,"3.000.000");
        Billing sc = new Billing(10000000f,1000000f,9.99,"10.000.000");
        Billing sd = new Billing(50000000f,5000000f,19.99,"50.000.000");
        Billing se = new Billing(150000000f,15000000f,49.99,"150.000.000");
        Billing sf = new Billing(350000000f,35000000f,99.99,"350.000.000");
        Billing sg = new Billing(1000000000f,100000000f,199.99,"1.000.000.000");
        billingList.add(sa);
        billingList.add(sb);
        billingList.add(sc);
        billingList.add(sd);
        billingList.add(se);
        billingList.add(sf);
        billingList.add(sg);

        // Set up the user interface
        RecyclerView recycler_view = (RecyclerView) findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        billingAdapter = new BillingAdapter(recycler_view, billingList, this);
        recycler_view.setAdapter(billingAdapter);

        // Set list item click listener
        billingAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                try {
                    // The returned values are discarded. An out-of-range position throws here and
                    // is caught below, showing the generic error toast.
                    billingList.get(position).getAmount();
                    billingList.get(position).getBonus();
                    billingList.get(position).getCost();
                    String sku = billingList.get(position).getSku();

                    Date today = new Date();
                    // The payload joins email, SKU and the current time in milliseconds, so two
                    // purchases of the same SKU by one user get different payloads.
                    String payload = user.getEmail() + sku + today.getTime();

                    // The token is checked again at click time because it can expire while this
                    // screen stays open.
                    Token currentToken = loadToken();
                    if (!isTokenValid(currentToken)) {
                        Toast.makeText(BillingActivity.this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
                        navigateToLogout();
                        return;
                    }

                    // Start the purchase for the item.
                    try {
                        iabHelper.launchPurchaseFlow(BillingActivity.this, sku, REQUEST_CODE_PURCHASE,
                                purchaseFinishedListener, payload);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        logError("Error launching purchase flow. Another async operation in progress.");
                    }
                } catch (Exception ex) {
                    Toast.makeText(BillingActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        setupBilling();
    }

    // ***************************************************
    // options menu hadling

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    // ***************************************************
    // navigation

    @Override
    public void onBackPressed() {
        // Closes the screen directly, same as the toolbar Up button.
        finish();
    }

    // ***************************************************

    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the application-wide visibility flag current; the dialog helpers read it before
        // showing anything.
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears the visibility flag, so dialogs requested from late network callbacks are not
        // shown while paused.
        MyApplication.activityPaused();
    }

    // Billing
    public void setupBilling() {
        // This key must stay identical to the one in verifySignature. The helper verifies with
        // this copy, while verifyPurchase uses the other.
        String base64EncodedPublicKey =
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmlv4fZt7pG4Ae82p+L7wAYb6nrKPdLYJtvRwhfJe7ukJQBV9CmB81mp7a1LUE/GSWL9c8L2eeIdcrddEYk4hsrgFw9+nxV2m3lU17bqobBz/zM9E1sBesVjxpGKdgTbsDO/TQAXy1WZ8YfEDt4ITA5ghkawT/oYcAPb7C6vre53azU9MFaZdaWPlscFxyTVzBMpzDVPS4+h6PWiWWKTzxUZutmFBrhmP1xAID8ZM3xJI7bEzLOt+HP6vHJIO6UckQA2aC/6KIVD57HUBWh3wJnmvdevLw9q7nFQJeH4wniJan3FvbrFyXm9nni3J+XoG80TKI5d69zKxu9mcn4CbbQIDAQAB";

        // Both guards throw at startup, so the screen crashes instead of running billing with the
        // sample placeholder key or package name.
        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
        }
        if (getPackageName().startsWith("com.example")) {
            throw new RuntimeException("Please change the sample's package name! See README.");
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        iabHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging
        iabHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    logError("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) return;

                // Register for broadcast messages about updated purchases.
                broadcastReceiver = new IabBroadcastReceiver(BillingActivity.this);
                // The receiver is registered only after setup succeeds, so receivedBroadcast never
                // runs before iabHelper is ready. onDestroy unregisters it before nulling
                // iabHelper.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(broadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                try {
                    iabHelper.queryInventoryAsync(queryInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    logError("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    IabHelper.QueryInventoryFinishedListener queryInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    Gson gson = new GsonBuilder().serializeNulls().create();
                    // Have we been disposed of in the meantime? If so, quit.
                    if (iabHelper == null) return;

                    if (result.isFailure()) {
                        logError("Failed to query inventory: " + result);
                        return;
                    }

                    // Consume the first owned item whose signature is valid.
                    Purchase purchase500_000 = inventory.getPurchase(SKU_500_000);
                    Purchase purchase3_000_000 = inventory.getPurchase(SKU_3_000_000);
                    Purchase purchase10_000_000 = inventory.getPurchase(SKU_10_000_000);
                    Purchase purchase50_000_000 = inventory.getPurchase(SKU_50_000_000);
                    Purchase purchase150_000_000 = inventory.getPurchase(SKU_150_000_000);
                    Purchase purchase350_000_000 = inventory.getPurchase(SKU_350_000_000);
                    Purchase purchase1_000_000_000 = inventory.getPurchase(SKU_1_000_000_000);
                    // At most one owned purchase is consumed per inventory result, checked from
                    // the cheapest SKU up; the early returns leave any others owned until a later
                    // query. This path consumes without calling requestPurchase first.
                    if (purchase500_000 != null && verifyPurchase(purchase500_000)) {
                        Logger.debug(TAG, "We have 500.000. Consuming it.");
                        try {
                            iabHelper.consumeAsync(inventory.getPurchase(SKU_500_000), consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 500.000. Another async operation in progress.");
                        }
                        return;
                    }
                    if (purchase3_000_000 != null && verifyPurchase(purchase3_000_000)) {
                        Logger.debug(TAG, "We have 3.000.000. Consuming it.");
                        try {
                            iabHelper.consumeAsync(inventory.getPurchase(SKU_3_000_000), consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 3.000.000. Another async operation in progress.");
                        }
                        return;
                    }
                    if (purchase10_000_000 != null && verifyPurchase(purchase10_000_000)) {
                        Logger.debug(TAG, "We have 10.000.000. Consuming it.");
                        try {
                            iabHelper.consumeAsync(inventory.getPurchase(SKU_10_000_000), consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 10.000.000. Another async operation in progress.");
                        }
                        return;
                    }
                    if (purchase50_000_000 != null && verifyPurchase(purchase50_000_000)) {
                        Logger.debug(TAG, "We have 50.000.000. Consuming it.");
                        try {
                            iabHelper.consumeAsync(inventory.getPurchase(SKU_50_000_000), consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 50.000.000. Another async operation in progress.");
                        }
                        return;
                    }
                    if (purchase150_000_000 != null && verifyPurchase(purchase150_000_000)) {
                        Logger.debug(TAG, "We have 150.000.000. Consuming it.");
                        try {
                            iabHelper.consumeAsync(inventory.getPurchase(SKU_150_000_000), consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 150.000.000. Another async operation in progress.");
                        }
                        return;
                    }
                    if (purchase350_000_000 != null && verifyPurchase(purchase350_000_000)) {
                        Logger.debug(TAG, "We have 350.000.000. Consuming it.");
                        try {
                            iabHelper.consumeAsync(inventory.getPurchase(SKU_350_000_000), consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 350.000.000. Another async operation in progress.");
                        }
                        return;
                    }
                    if (purchase1_000_000_000 != null && verifyPurchase(purchase1_000_000_000)) {
                        Logger.debug(TAG, "We have 1.000.000.000. Consuming it.");
                        try {
                            iabHelper.consumeAsync(inventory.getPurchase(SKU_1_000_000_000), consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 1.000.000.000. Another async operation in progress.");
                        }
                        return;
                    }
                }
            };

    IabHelper.OnConsumeFinishedListener consumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Gson gson = new GsonBuilder().serializeNulls().create();
                    // if we were disposed of in the meantime, quit.
                    if (iabHelper == null) return;

                    if (result.isSuccess()) {
                        Logger.debug(TAG, "Consumption successful. Provisioning.");

                    }
                    else {
                        logError("Error while consuming: " + result);
                    }
                }
            };

    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {// if we were disposed of in the meantime, quit.
                    Gson gson = new GsonBuilder().serializeNulls().create();
                    if (iabHelper == null) return;

                    if (result.isFailure()) {
                        logError("Error purchasing: " + result);
                        return;
                    }
                    if (!verifyPurchase(purchase)) {
                        logError("Error purchasing. Authenticity verification failed.");
                        return;
                    }

                    if (purchase.getSku().equals(SKU_500_000)) {
                        // bought 500.000. start consumption process.
                        Logger.debug(TAG, "Purchase is 500.000. Starting 500.000 consumption.");
                        try {
                            // The purchase token, not the developer payload, goes to
                            // requestPurchase as its payload argument. The server request is only
                            // queued here, and consumption starts right after without waiting for
                            // the server reply.
                            requestPurchase(purchase.getSku(), purchase.getToken());
                            iabHelper.consumeAsync(purchase, consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 500.000. Another async operation in progress.");
                        }

                    } else if (purchase.getSku().equals(SKU_3_000_000)) {
                        // bought 3.000.000. start consumption process.
                        Logger.debug(TAG, "Purchase is 3.000.000. Starting 3.000.000 consumption.");
                        try {
                            requestPurchase(purchase.getSku(), purchase.getToken());
                            iabHelper.consumeAsync(purchase, consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 3.000.000. Another async operation in progress.");
                        }

                    } else if (purchase.getSku().equals(SKU_10_000_000)) {
                        // bought 10.000.000. start consumption process.
                        Logger.debug(TAG, "Purchase is 10.000.000. Starting 10.000.000 consumption.");
                        try {
                            requestPurchase(purchase.getSku(), purchase.getToken());
                            iabHelper.consumeAsync(purchase, consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 10.000.000. Another async operation in progress.");
                        }

                    } else if (purchase.getSku().equals(SKU_50_000_000)) {
                        // bought 50.000.000. start consumption process.
                        Logger.debug(TAG, "Purchase is 50.000.000. Starting 50.000.000 consumption.");
                        try {
                            requestPurchase(purchase.getSku(), purchase.getToken());
                            iabHelper.consumeAsync(purchase, consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 50.000.000. Another async operation in progress.");
                        }

                    } else if (purchase.getSku().equals(SKU_150_000_000)) {
                        // bought 150.000.000. start consumption process.
                        Logger.debug(TAG, "Purchase is 150.000.000. Starting 150.000.000 consumption.");
                        try {
                            requestPurchase(purchase.getSku(), purchase.getToken());
                            iabHelper.consumeAsync(purchase, consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 150.000.000. Another async operation in progress.");
                        }

                    } else if (purchase.getSku().equals(SKU_350_000_000)) {
                        // bought 350.000.000. start consumption process.
                        Logger.debug(TAG, "Purchase is 350.000.000. Starting 350.000.000 consumption.");
                        try {
                            requestPurchase(purchase.getSku(), purchase.getToken());
                            iabHelper.consumeAsync(purchase, consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 350.000.000. Another async operation in progress.");
                        }

                    } else if (purchase.getSku().equals(SKU_1_000_000_000)) {
                        // bought 1.000.000.000. start consumption process.
                        Logger.debug(TAG, "Purchase is 1.000.000.000. Starting 1.000.000.000 consumption.");
                        try {
                            requestPurchase(purchase.getSku(), purchase.getToken());
                            iabHelper.consumeAsync(purchase, consumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            logError("Error consuming 1.000.000.000. Another async operation in progress.");
                        }
                    }
                }
            };

    // We're being destroyed. It's important to dispose of the iabHelper here!
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still in flight answers later; its dialog must not outlive this window.
        hideProgressDialog();
        // broadcastReceiver stays null when setup failed or onCreate returned early, and
        // unregistering a receiver that was never registered throws.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        Logger.debug(TAG, "Destroying helper.");
        if (iabHelper != null) {
            // disposeWhenFinished lets a pending async billing call complete before release.
            // Nulling the field is what the async listeners check, so callbacks arriving after
            // destruction return early.
            iabHelper.disposeWhenFinished();
            iabHelper = null;
        }
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Logger.debug(TAG, "Received broadcast notification. Querying inventory.");
        try {
            // iabHelper is non-null here because the receiver exists only after successful setup
            // and is unregistered before the helper is released.
            iabHelper.queryInventoryAsync(queryInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            logError("Error querying inventory. Another async operation in progress.");
        }
    }

    public void logError(String msg) {
        Logger.error(TAG, "**** TrivialDrive Error: " + msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result arriving after onDestroy has no helper to pass it to, so it is dropped.
        if (iabHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    boolean verifyPurchase(Purchase purchase) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        // Verification covers the raw JSON exactly as the store signed it; a re-serialized copy
        // would not match the signature.
        return verifySignature(purchase.getOriginalJson(), purchase.getSignature());
    }

    private boolean verifySignature(String signedData, String signature) {
        String base64EncodedPublicKey =
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmlv4fZt7pG4Ae82p+L7wAYb6nrKPdLYJtvRwhfJe7ukJQBV9CmB81mp7a1LUE/GSWL9c8L2eeIdcrddEYk4hsrgFw9+nxV2m3lU17bqobBz/zM9E1sBesVjxpGKdgTbsDO/TQAXy1WZ8YfEDt4ITA5ghkawT/oYcAPb7C6vre53azU9MFaZdaWPlscFxyTVzBMpzDVPS4+h6PWiWWKTzxUZutmFBrhmP1xAID8ZM3xJI7bEzLOt+HP6vHJIO6UckQA2aC/6KIVD57HUBWh3wJnmvdevLw9q7nFQJeH4wniJan3FvbrFyXm9nni3J+XoG80TKI5d69zKxu9mcn4CbbQIDAQAB";

            if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY");
        }

        boolean result = false;
        try {
            // An IOException counts as a failed verification, so purchases are never accepted on
            // error.
            result = Security.verifyPurchase(base64EncodedPublicKey, signedData, signature);
        } catch (IOException e) {
            Logger.error(TAG, "Got an exception trying to validate a purchase: " + e);
            result = false;
        }
        return result;
    }

    public void requestPurchase(final String sku, final String payload) {
        Logger.debug(TAG, "requestPurchase");
        Token token = loadToken();
        if (!isTokenValid(token)) {
            Toast.makeText(BillingActivity.this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            navigateToLogout();
            return;
        }

        // проверяем доступность интернет-соединения
        if (!isNetworkAvailable()) {
            showDialog(getResources().getString(R.string.error_message_internet), getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry reruns the whole method, including the token check, and can prompt
                    // again while the network stays down.
                    requestPurchase(sku, payload);
                }
            });
            return;
        }

        // Prepare parameters
        AppUtils appUtils = new AppUtils(getBaseContext());
        final JSONObject params = ApiRequestBuilder.buildPurchaseRequest("", sku, payload, token, appUtils.getDeviceUniqueID(), appUtils.getPlatform(), appUtils.getVersion());

        // run request
        String url = AppUtils.getApiUrl(this, "/api/purchase");
        showProgressDialog(getResources().getString(R.string.progress_dialog_loading));
        setPurchasing(true);

        Logger.debug(TAG, "users params ready");

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.debug(TAG, "onSuccess");
                Logger.debug(TAG, response.toString());
                // The dialog is hidden and the flag cleared before parsing, so every branch below,
                // including the exception handlers, leaves the screen idle.
                hideProgressDialog();
                setPurchasing(false);

                try {
                    if (response.has("status")) {
                        int status = response.getInt("status");
                        Logger.debug(TAG, response.toString());
                        Logger.debug(TAG, "status - " + status);

                        // Only status 0 and 1 are handled. Any other status value closes the
                        // progress dialog and shows nothing.
                        switch (status) {
                            // 0 - error
                            case 0:
                                // A status 0 reply without an "error" object throws JSONException
                                // and falls to the generic error dialog.
                                String error = response.getJSONObject("error").toString();
                                handleErrorResponse(error);
                                Logger.debug(TAG, "error - " + error);
                                break;

                            // 1 - success
                            case 1:
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    Gson gson = new GsonBuilder().serializeNulls().create();

                                    if (data.has("user") && !data.isNull("user")) {
                                        String user = data.getJSONObject("user").toString();
                                        User currentUser = gson.fromJson(user, User.class);

                                        Logger.debug(TAG, user);

                                        if (currentUser != null) {
                                            UserDao userDao = new UserDao(BillingActivity.this);
                                            // The local store holds exactly one user: the server's
                                            // copy replaces whatever was saved.
                                            userDao.deleteAllUsers();
                                            userDao.addUser(currentUser);
                                            showDialog(getResources().getString(R.string.purchase_message), getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Closing only after the user confirms keeps the
                                                    // success message visible.
                                                    finish();
                                                }
                                            });
                                        } else {
                                            showDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                        }
                                    } else {
                                        showDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                    }
                                } else {
                                    showDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                }
                                break;
                        }
                    } else {
                        showDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                    }
                } catch (JSONException ex) {
                    Logger.debug(TAG, "error - " + ex.getMessage());
                    showDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                } catch (Exception ex) {
                    Logger.debug(TAG, "error - " + ex.getMessage());
                    showDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                setPurchasing(false);

                showTitledDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.error_message_desc),
                        getResources().getString(R.string.dialog_ok), null);

                if (error != null) {
                    Logger.debug(TAG, "error - message=" + error.getMessage());
                    Logger.debug(TAG, "error - errorResponse=" + error.toString());
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                String user_agent = null;

                // get user_agent from params

                try {
                    // If params has no "user_agent", the exception is ignored and the header is
                    // sent with a null value.
                    user_agent = params.get("user_agent").toString();
                } catch (JSONException e) {
                }

                Logger.debug(TAG, "request - userAgent" + user_agent);

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("useragent", user_agent);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        // 30 s timeout, no retries
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    private boolean purchasing = false;

    public boolean isPurchasing() {
        return purchasing;
    }

    /**
     * Same flag as isPurchasing. It is set when the purchase request is sent and cleared on either
     * response path.
     */
    public boolean isBusy() {
        return purchasing;
    }

    public void setPurchasing(boolean purchasing) {
        this.purchasing = purchasing;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A connection still being set up counts as available, so the request may still fail and
        // reach the error listener.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public void showProgressDialog(String message) {
        // Skipped while the activity is hidden or finishing, since showing a window for a
        // finishing activity fails. One dialog is reused across calls.
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                // Non-cancelable, so the user cannot dismiss it while the purchase request is in
                // flight.
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(message);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    public void hideProgressDialog() {
        // Does nothing if no dialog was ever created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public final void showDialog(String message, String positiveButtonLabel, DialogInterface.OnClickListener positiveButtonListener) {
        // Dialogs are shown only while this activity is visible and not finishing; otherwise the
        // message is dropped.
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(positiveButtonLabel, positiveButtonListener);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public final void showTitledDialog(String title, String message, String positiveButtonLabel, DialogInterface.OnClickListener positiveButtonListener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveButtonLabel, positiveButtonListener);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public final void showConfirmDialog(String message, String confirmButtonLabel, String cancelButtonLabel, DialogInterface.OnClickListener confirmButtonListener, DialogInterface.OnClickListener cancelButtonListener) {
        // Not cancelable, so only the two buttons can close it.
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(confirmButtonLabel, confirmButtonListener)
                    .setNegativeButton(cancelButtonLabel, cancelButtonListener);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void handleErrorResponse(String sError) {
        Logger.debug(TAG, "onErrorResponse");
        if (sError != null) {
            try {
                Gson gson = new GsonBuilder().serializeNulls().create();
                ErrorData errorData = gson.fromJson(sError, ErrorData.class);
                if (errorData != null) {
                    String errorText;
                    String errors[] = getResources().getStringArray(R.array.errors);
                    // Server codes start at 1 while the array starts at 0. Code 1 maps to
                    // errors[0], and a code of 0, a negative code or a code past the array end
                    // gets the generic message.
                    int errorID = errorData.getCode() - 1;

                    if (errors != null && errorID >= 0 && errorID < errors.length && errors[errorID] != null) {
                        errorText = errors[errorID];
                    } else {
                        errorText = getResources().getString(R.string.error_message);
                    }

                    // Codes 307 and 308 end the session. 310 offers an update, and closing that
                    // dialog finishes the screen. 302 adds the server description as the body.
                    if (errorData.getCode() == 307 || errorData.getCode() == 308) {
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                        navigateToLogout();
                    } else if (errorData.getCode() == 310) {
                        showConfirmDialog(errorText, getResources().getString(R.string.dialog_update), getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openPlayStore();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    } else if (errorData.getCode() == 302) {
                        showTitledDialog(errorText, errorData.getDescription(), getResources().getString(R.string.dialog_ok), null);
                    } else {
                        showDialog(errorText, getResources().getString(R.string.dialog_ok), null);
                    }

                } else {
                    showDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                }
            }
            // code error (fatal error)
            catch (ClassCastException ex) {
                // gson cant handle error info
                showDialog(sError, getResources().getString(R.string.dialog_ok), null);

            } catch (Exception ex) {
                showDialog(sError, getResources().getString(R.string.dialog_ok), null);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    // корректное открытие Google Play для нашего приложения
    public void openPlayStore() {
        String appPackageName = this.getPackageName();
        try {
            // The market scheme needs a store app installed. Without one, the same page opens in a
            // browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void saveToken(Token currentToken) {
        SharedPreferences tokenData = getSharedPreferences("token_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor tokenEditor = tokenData.edit();
        tokenEditor.putString("token_data_json", new GsonBuilder().serializeNulls().create().toJson(currentToken));
        // apply writes in the background, so a loadToken immediately after sees the new value in
        // memory but the disk write may still be pending.
        tokenEditor.apply();
    }

    public void saveUser(User currentUser) {
        SharedPreferences userData = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor userEditor = userData.edit();
        userEditor.putString("user_data_json", new GsonBuilder().serializeNulls().create().toJson(currentUser));
        userEditor.apply();
    }

    public Token loadToken() {
        SharedPreferences tokenData = getSharedPreferences("token_data", Context.MODE_PRIVATE);
        String json = tokenData.getString("token_data_json", null);

        Gson gson = new GsonBuilder().serializeNulls().create();
        Logger.debug(TAG, "-------------------------------------------------------");
        Logger.debug(TAG, "token data " + (json == null ? "missing" : "loaded"));
        Logger.debug(TAG, "-------------------------------------------------------");

        // A missing token yields an empty Token rather than null, so callers can pass it straight
        // to isTokenValid.
        if (json == null) {
            return new Token();
        } else {
            return gson.fromJson(json, Token.class);
        }
    }

    private boolean isTokenValid(Token token) {
        Logger.debug(TAG, "isTokenValid");
        Logger.debug(TAG, "isTokenValid token.getExpires()=" + token.getExpires());

        Date now = new Date();
        boolean result = false;

        // A null or unparsable expiry counts as invalid. The expiry must be strictly later than
        // now; an equal instant is already expired.
        if (token.getExpires() != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Expiry strings are read as UTC in "yyyy-MM-dd HH:mm:ss" form, independent of the
            // device time zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date date = sdf.parse(token.getExpires());

                Logger.debug(TAG, "isTokenValid date=" + date.getTime());

                if (date.getTime() > now.getTime()) {
                    result = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void navigateToLogout() {
        Intent intent = new Intent(BillingActivity.this, LogoutActivity.class);

        startActivity(intent);
        // Finishing keeps Back from returning to this screen after logout.
        finish();
    }
}
