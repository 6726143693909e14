/*
 * Wraps the Play billing service in a small lifecycle: construct with the app's public key, call
 * startSetup and wait for its listener, then query, buy or consume, and finally call
 * disposeWhenFinished. mSetupDone is set only after the service reports in-app support, and each
 * operation first checks that the helper is not disposed and is set up. flagStartAsync and
 * flagEndAsync guard the single running operation: query and consume make their binder calls on a
 * new thread and post the result back through mMainHandler, while a purchase stays flagged from
 * launchPurchaseFlow until handleActivityResult. A disposal requested during an operation waits
 * for flagEndAsync.
 */
package com.symelor.justhack.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.symelor.justhack.helpers.Security;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service (API version 3, "inapp" items): setup, the
 * owned-items query, the purchase flow and consumption. One async operation runs at a time; the
 * listeners are called on the main thread. Purchases whose signature does not verify against
 * the app's public key are refused.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 mirror the billing service's own responses; the negative codes are this
     * helper's, so they do not collide with service values, which are not negative.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * Item type and bundle keys used by the version 3 billing calls below.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private static final String TAG = "IabHelper";

    /**
     * Application context, so the helper keeps no Activity alive.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Posting here also makes flagEndAsync run on the main thread for query and consume.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then disposes.
     */
    private boolean mDisposeAfterAsync = false;
    private boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used only in the in-progress error message and logs.
     */
    private String mAsyncOperation = "";
    /**
     * True only when bindService succeeded, so dispose unbinds only a live binding.
     */
    private boolean mBound = false;
    /**
     * Null until the service connects, and again after it disconnects or the helper is disposed.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the purchase in flight, set by launchPurchaseFlow and read by
     * handleActivityResult.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an async operation is started while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds to the billing service and checks that it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored and the listener is not
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        // Asks about version 3 support for "inapp" items; only an OK answer marks
                        // the helper set up.
                        int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            mSetupDone = true;
                            result = new IabResult(response, "Setup successful.");
                        } else {
                            result = new IabResult(response, "Error checking for billing v3 support.");
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                logDebug(result.toString());
                if (listener != null) listener.onIabSetupFinished(result);
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when no billing service can be bound; the listener is then
        // called right away, before startSetup returns.
        mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        if (!mBound && listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Releases the service now, or when the running async operation ends. */
    public void disposeWhenFinished() {
        // During an operation only the flag is set. flagEndAsync later disposes, and since query
        // and consume check mDisposed after it, their listeners are then skipped.
        if (mAsyncInProgress) {
            logDebug("Will dispose after async operation finishes.");
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    private void dispose() {
        logDebug("Disposing.");
        // Clearing mSetupDone and setting mDisposed makes later setup, query, purchase and consume
        // calls throw IllegalStateException.
        mSetupDone = false;
        // unbindService throws for a connection that was never bound, hence the check.
        if (mBound) {
            mContext.unbindService(mServiceConn);
            mBound = false;
        }
        mDisposed = true;
        mService = null;
        mServiceConn = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the billing service for a buy intent and starts it; the result comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // Checks run in this order, so a disposed helper throws IllegalStateException before the
        // busy check can throw IabAsyncInProgressException.
        flagStartAsync("launchPurchaseFlow");
        IabResult fail;
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                // Stored only on success, for handleActivityResult; the async flag stays set until
                // that result arrives.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            fail = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            fail = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            fail = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        logError(fail.toString());
        // On failure the flag is cleared before the listener runs, so the listener may start
        // another operation; the purchase passed is null.
        flagEndAsync();
        if (listener != null) listener.onIabPurchaseFinished(fail, null);
    }

    /**
     * Handles the purchase screen's result. Returns false when requestCode is not the one the
     * purchase flow was launched with.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns before any check, so the host can pass every activity result here and handle the
        // rest itself.
        if (requestCode != mRequestCode) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // Ended before the listener runs so it can start consumeAsync; if a disposal was pending,
        // dispose clears mPurchaseListener and no listener is called.
        flagEndAsync();
        Purchase purchase = null;
        IabResult result;
        // A missing RESPONSE_CODE counts as OK and missing extras as a bad response; see
        // getResponseCode.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            // Starts as a verification failure and is replaced only when the data is present and
            // the signature verifies, so a null or unverified purchase reports -1003 with a null
            // Purchase.
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            try {
                if (purchaseData != null && verify(purchaseData, dataSignature)) {
                    purchase = new Purchase(purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase result: " + result);
        if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Queries the owned items on a background thread; only verified purchases are listed. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Binder calls can block, so they run on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    queryPurchases(inv);
                } catch (IabException e) {
                    // On error inv may still hold purchases from earlier pages, and it goes to the
                    // listener along with the error result.
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        // Checked after flagEndAsync, which may itself dispose a helper whose
                        // disposal was pending.
                        if (!mDisposed && listener != null) listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /** Consumes the purchase on a background thread, so its item can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Default success result, replaced by the exception's result on any failure.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                try {
                    consume(purchase);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    private void queryPurchases(Inventory inv) throws IabException {
        // Null asks for the first page; each reply's token fetches the next page until none is
        // returned.
        String continueToken = null;
        try {
            do {
                logDebug("Calling getPurchases with continuation token: " + continueToken);
                Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                // The item list is not read but must be present like the other two, or the whole
                // query fails.
                if (owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST) == null || dataList == null || signatureList == null) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                for (int i = 0; i < dataList.size(); i++) {
                    // Data and signature lists are read at the same index; a purchase that fails
                    // verification is logged and left out.
                    if (verify(dataList.get(i), signatureList.get(i))) {
                        inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                    } else {
                        logError("Purchase signature verification FAILED, not adding item.");
                    }
                }
                continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    private void consume(Purchase purchase) throws IabException {
        String token = purchase.getToken();
        // Consuming needs the purchase token; without one the service is never called.
        if (TextUtils.isEmpty(token)) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            logDebug("Consuming sku: " + purchase.getSku());
            int response = mService.consumePurchase(3, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // Any non-OK service code becomes the IabException's result code.
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku(), e);
        }
    }

    private boolean verify(String signedData, String signature) {
        try {
            return Security.verifyPurchase(mSignatureBase64, signedData, signature);
        } catch (IOException e) {
            logError("Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    private static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        // Trace: a null bundle gives -1002, a bundle without the key gives 0, an Integer or Long
        // gives its value, and any other type gives -1002.
        if (o == null) return b == null ? IABHELPER_BAD_RESPONSE : BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) (long) (Long) o;
        return IABHELPER_BAD_RESPONSE;
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Only one operation runs at a time; a second start throws with both operation names in
        // the message.
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
        // A pending disposeWhenFinished completes here, at the end of the operation it waited for.
        if (mDisposeAfterAsync) dispose();
    }

    private void logDebug(String msg) {
        // Debug lines print only after enableDebugLogging(true); logError has no such check.
        if (mDebugLog) Logger.debug(TAG, msg);
    }

    private void logError(String msg) {
        Logger.error(TAG, "In-app billing error: " + msg);
    }
}
