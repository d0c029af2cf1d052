/*
 * Connects to Play's billing service, checks in-app support, and then runs inventory queries,
 * purchases and consumption, each reported through a listener. startSetup binds the service and
 * sets mSetupDone. Every operation goes through startAsync, which refuses to start before setup or
 * while mAsyncOperation names another operation. Query and consume make their blocking service
 * calls on a new thread and hand results back through endAsync, which posts to the main looper; a
 * purchase instead holds its slot until handleActivityResult gets the activity result. Verified
 * purchases land in mInventory, and disposeWhenFinished unbinds at once or after the running
 * operation ends.
 */
package com.mirinor.pet.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

// In-app billing (Play billing version 3) through Play's IInAppBillingService: setup, inventory query,
// purchase flow with signature check, and consumption. One async operation runs at a time.
public class IabHelper {
    /**
     * Service response codes: 0 is the only value IabResult.isSuccess accepts, and 3 is also
     * reported locally when the service can't be bound.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Negative codes made by this helper itself, so a listener can tell a local failure from a
     * code the store returned, which is never negative here.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * Bundle keys and the item type exchanged with the billing service; they must match the
     * service's names exactly, since a wrong key only reads back as a default value.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, PetPurchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(PetPurchase purchase, IabResult result);
    }

    /**
     * Thrown by startAsync when another operation holds the slot; being checked, every caller of
     * the async methods has to handle the refusal.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    // the owned purchases and products' details of the last inventory query
    public Inventory mInventory;

    boolean mDebugLog = false;
    boolean mSetupDone = false;
    /**
     * Set when disposal is asked for while an operation runs; endAsync reads it right after
     * clearing the slot and disposes then.
     */
    boolean mDisposeAfterAsync = false;
    /**
     * Name of the running operation, or null when none; read and written under this object's lock
     * in startAsync, endAsync and disposeWhenFinished.
     */
    String mAsyncOperation = null;
    Context mContext;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    String mSignatureBase64;
    /**
     * These three are remembered by launchPurchaseFlow so handleActivityResult can match the
     * result and build the purchase; a non-null mPurchaseListener means a purchase awaits its
     * result.
     */
    int mRequestCode;
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Listener callbacks posted here run on the UI thread even when the work ran on a background
     * thread.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives any activity, so the helper can stay bound across
        // activity changes.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The listener hears of success only after the connection callback confirms in-app support for
     * API version 3; it is told at once if no service resolves or binding fails.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // A synchronous binder call made inside the connection callback; any non-zero
                    // answer ends setup with that code and leaves mSetupDone false.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                    return;
                }
                // Set before the listener runs, so the listener may start an async operation
                // straight from its callback.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // queryIntentServices is checked first so bindService is never tried when nothing matches;
        // either failure clears mServiceConn so dispose won't unbind a connection that was never
        // made.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * The lock makes the busy check and the flag set one step against endAsync clearing the slot,
     * so the disposal is either deferred or done now, never lost.
     */
    public void disposeWhenFinished() {
        synchronized (this) {
            if (mAsyncOperation != null) {
                mDisposeAfterAsync = true;
                return;
            }
        }
        dispose();
    }

    /**
     * Clearing mSetupDone makes later async calls throw IllegalStateException; unbinding happens
     * only when a connection was bound.
     */
    private void dispose() {
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mService = null;
        mServiceConn = null;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("refresh inventory", new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread started by startAsync; the listener later gets the
                // result on the main thread, after the slot is freed.
                final IabResult result = queryInventory();
                endAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result);
                    }
                });
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String itemType, String extraData) throws IabAsyncInProgressException {
        // Takes the slot with no background work: the buy intent is fetched on the calling thread,
        // and the slot stays held until handleActivityResult or a failure below frees it.
        startAsync("launchPurchaseFlow", null);
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
            // Bundle.getInt gives 0 when the key is missing, which here counts as OK.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Stored only once the flow really starts, so handleActivityResult ignores results
                // for purchases that never launched.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = itemType;
                // The purchase screen answers through the activity's onActivityResult, which has
                // to pass its arguments to handleActivityResult for the flow to finish.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path frees the slot and tells the listener synchronously, with no
        // purchase.
        mPurchaseListener = null;
        endAsync(null);
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Returns false for results that aren't this helper's pending purchase, so the caller can
     * handle them itself; clearing the listener first makes a repeated delivery of the same result
     * return false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        endAsync(null);

        IabResult result;
        PetPurchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // A missing code defaults to OK, so only an explicit non-zero code counts as a failed
            // purchase.
            int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // Parsed before verifying so the failure message can name the sku; the
                    // listener still receives this purchase object when verification fails.
                    purchase = new PetPurchase(mPurchasingItemType, purchaseData, dataSignature);
                    if (verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                        // Adds the verified purchase to the last inventory so hasPurchase sees it
                        // without a new query; with no earlier successful query there is nothing
                        // to update.
                        if (mInventory != null) {
                            mInventory.mPurchaseMap.put(purchase.getSku(), purchase);
                        }
                    } else {
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                    }
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes on a new thread; on success the sku is erased from mInventory on the main thread
     * just before the listener runs.
     */
    public void consumeAsync(final PetPurchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("consume", new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                endAsync(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess() && mInventory != null) {
                            mInventory.erasePurchase(purchase.getSku());
                        }
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        });
    }

    /**
     * A fresh Inventory is installed only if both steps succeed, so a failed refresh keeps the
     * previous one; e.g. purchases OK but details answering 6 returns code 6 with mInventory
     * unchanged.
     */
    IabResult queryInventory() {
        Inventory inv = new Inventory();
        try {
            int response = queryPurchases(inv);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                response = querySkuDetails(inv);
            }
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory.");
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        mInventory = inv;
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Pages through owned purchases: each call returns one page plus a continuation token, and the
     * loop ends when the token is null or empty. A purchase whose signature fails is logged and
     * left out instead of failing the query.
     */
    int queryPurchases(Inventory inv) throws JSONException, RemoteException {
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                // The two lists are paired by index: entry i of the signature list signs entry i
                // of the data list.
                String signature = signatureList.get(i);
                if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    PetPurchase purchase = new PetPurchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    inv.mPurchaseMap.put(purchase.getSku(), purchase);
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED, not adding item: " + purchaseData);
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks details only for owned skus; with nothing owned it succeeds without a service call and
     * mSkuMap stays empty.
     */
    int querySkuDetails(Inventory inv) throws RemoteException, JSONException {
        if (inv.mPurchaseMap.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(inv.mPurchaseMap.keySet()));
        Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (responseList == null) {
            // Without a list, a non-zero code is passed on as it is, while code 0 without a list
            // becomes a bad response.
            int response = skuDetails.getInt(RESPONSE_CODE);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : responseList) {
            PetSkuDetails d = new PetSkuDetails(ITEM_TYPE_INAPP, json);
            inv.mSkuMap.put(d.getSku(), d);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    IabResult consume(PetPurchase purchase) {
        String token = purchase.getToken();
        // A purchase without a token can't be consumed, so it fails before any service call.
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            int response = mService.consumePurchase(3, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
    }

    // Claims the one async slot and runs the work (if any) on a background thread.
    private synchronized void startAsync(String operation, Runnable work) throws IabAsyncInProgressException {
        // Setup is checked first: calling before setup or after dispose is an unchecked error,
        // while a busy slot is a checked refusal the caller can recover from.
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        logDebug("Starting async operation: " + operation);
        mAsyncOperation = operation;
        // launchPurchaseFlow passes null because it does its work on the caller's thread.
        if (work != null) {
            new Thread(work).start();
        }
    }

    // Frees the async slot, then hands the result to the main thread.
    private void endAsync(final Runnable deliver) {
        // With a delivery, the slot is freed on the main thread just before the listener runs, so
        // a listener may start the next operation from its callback.
        if (deliver != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    endAsync(null);
                    deliver.run();
                }
            });
            return;
        }
        boolean dispose;
        synchronized (this) {
            mAsyncOperation = null;
            dispose = mDisposeAfterAsync;
        }
        // Disposal runs outside the lock, after the slot is already cleared.
        if (dispose) {
            dispose();
        }
    }

    // RSA with SHA1: the purchase data must be signed by the key that Play holds for the app.
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key, data or signature never verifies.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            // The exact JSON string as received is verified, so the data must not be reformatted
            // before this check.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Signature verification failed", e);
            return false;
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
