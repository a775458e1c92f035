/*
 * Wraps the in-app billing service binder. startSetup binds and keeps the service only when it
 * supports version 3 for in-app items, and only after that can queryInventoryAsync or
 * launchPurchaseFlow start. Both of those claim one shared busy flag through flagStartAsync and
 * release it through flagEndAsync. A query releases it on the main thread after its worker thread
 * finishes. A purchase releases it in endPurchase, either at once when the buy intent cannot be
 * started or later when the activity forwards its result to handleActivityResult. Owned items and
 * new purchases are both signature-checked before they reach a listener.
 */
package org.sydetro.lib.util.inAppPurchase;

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
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API v3) for one-time products: setup, inventory
 * queries, purchases. One async operation runs at a time: starting another, or any before setup
 * succeeded, throws IllegalStateException. Every purchase must verify (SHA1withRSA over its JSON)
 * against the base64 X.509 public key given here, or it is not reported.
 */
public class IabHelper
{
    /**
     * Sent with every service call; setup succeeds only if the service supports this version for
     * the item type below.
     */
    private static final int    K_API_VERSION = 3;
    private static final String K_ITEM_TYPE_INAPP = "inapp";
    /**
     * querySkuDetails sends the SKU list in chunks of this size: 45 SKUs become calls with 20, 20
     * and 5.
     */
    private static final int    K_SKUS_PER_DETAILS_QUERY = 20;

    private static final int K_OK = 0;
    private static final int K_BILLING_UNAVAILABLE = 3;
    /**
     * The negative codes are set only by this class, for failures on this side of the binder; 0
     * and 3 are compared with the service's own responses.
     */
    private static final int K_REMOTE_EXCEPTION = -1001;
    private static final int K_BAD_RESPONSE = -1002;
    private static final int K_VERIFICATION_FAILED = -1003;
    private static final int K_SEND_INTENT_FAILED = -1004;
    private static final int K_USER_CANCELLED = -1005;
    private static final int K_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult p_result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult p_result, Inventory p_inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult p_result, Purchase p_purchase);
    }

    private final Context  m_context;
    private final String   m_publicKey;
    /**
     * Carries query results back to the main thread, where flagEndAsync and the listener run.
     */
    private final Handler  m_handler = new Handler(Looper.getMainLooper());

    private boolean        m_debug;
    private String         m_tag = "IabHelper";

    /**
     * Kept so dispose can unbind; null when binding failed or after dispose.
     */
    private ServiceConnection    m_connection;
    /**
     * Non-null only after a successful support check and before a disconnect or dispose;
     * flagStartAsync uses it as the set-up test.
     */
    private IInAppBillingService m_service;
    private boolean              m_disposed;

    /**
     * One flag for every operation: set in flagStartAsync, cleared in flagEndAsync.
     */
    private boolean        m_asyncInProgress;
    private String         m_asyncOperation = "";

    /**
     * Request code and listener of the purchase in flight; handleActivityResult matches both, and
     * endPurchase clears the listener so a result is reported once.
     */
    private int                           m_requestCode;
    private OnIabPurchaseFinishedListener m_purchaseListener;

    public IabHelper(Context p_context, String p_base64PublicKey) {
        // The application context is used to bind and unbind, so the helper does not hold the
        // activity it was created from.
        m_context = p_context.getApplicationContext();
        m_publicKey = p_base64PublicKey;
    }

    public void enableDebugLogging(boolean p_enable, String p_tag) {
        m_debug = p_enable;
        m_tag = p_tag;
    }

    /**
     * Binds to the billing service. The listener hears success once the service is connected and
     * supports API v3 in-app items; the helper can be used only after that.
     */
    public void startSetup(final OnIabSetupFinishedListener p_listener) {
        // The service is kept only if it answers OK. Otherwise m_service stays null and every
        // later operation throws in flagStartAsync. The listener hears the outcome either way.
        m_connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName p_name, IBinder p_binder) {
                IInAppBillingService v_service = IInAppBillingService.Stub.asInterface(p_binder);
                int v_response;
                try {
                    v_response = v_service.isBillingSupported(K_API_VERSION, m_context.getPackageName(), K_ITEM_TYPE_INAPP);
                } catch (RemoteException p_e) {
                    // A binder failure maps to the local remote-exception code, which is not OK,
                    // so setup reports failure.
                    v_response = K_REMOTE_EXCEPTION;
                }
                if (v_response == K_OK) {
                    m_service = v_service;
                }
                logDebug("Billing service connected, response " + v_response);
                p_listener.onIabSetupFinished(new IabResult(v_response, v_response == K_OK ? "Setup successful." : "In-app billing v3 not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName p_name) {
                logDebug("Billing service disconnected.");
                // With m_service null, later operations throw until the service connects again; a
                // reconnect reruns onServiceConnected and calls the setup listener again.
                m_service = null;
            }
        };
        Intent v_intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to this package means only that app's service can be bound.
        v_intent.setPackage("com.android.vending");
        // bindService returns false when nothing can be bound; the listener then hears failure at
        // once, on the calling thread.
        if (!m_context.bindService(v_intent, m_connection, Context.BIND_AUTO_CREATE)) {
            m_connection = null;
            p_listener.onIabSetupFinished(new IabResult(K_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        if (m_connection != null) {
            // A second dispose skips the unbind, since m_connection is null by then.
            m_context.unbindService(m_connection);
        }
        m_connection = null;
        m_service = null;
        m_purchaseListener = null;
        // Blocks query results still in flight. A purchase result after dispose finds no listener,
        // so handleActivityResult returns false.
        m_disposed = true;
    }

    /**
     * Queries owned items, and with p_querySkuDetails the details of p_moreSkus, on a background
     * thread. The listener runs on the main thread after the operation has ended.
     */
    public void queryInventoryAsync(final boolean p_querySkuDetails, final List<String> p_moreSkus, final QueryInventoryFinishedListener p_listener) {
        // Throws before the thread starts, and before setting the flag, so a refused start leaves
        // the flag as it was.
        flagStartAsync("refresh inventory");
        // Captured here, so the worker thread does not read fields that dispose or a disconnect
        // can set to null.
        final IInAppBillingService v_service = m_service;
        final String v_package = m_context.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                final Inventory v_inventory = new Inventory();
                IabResult v_result;
                try {
                    // Owned items come first; details are asked for only if that succeeded and
                    // details were requested.
                    int v_response = queryPurchases(v_service, v_package, v_inventory);
                    if (v_response == K_OK && p_querySkuDetails) {
                        v_response = querySkuDetails(v_service, v_package, v_inventory, p_moreSkus);
                    }
                    v_result = new IabResult(v_response, v_response == K_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException p_e) {
                    v_result = new IabResult(K_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException p_e) {
                    v_result = new IabResult(K_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult v_finalResult = v_result;
                m_handler.post(new Runnable() {
                    public void run() {
                        // Runs even after dispose, so the flag is always cleared; only the
                        // listener call is skipped.
                        flagEndAsync();
                        if (!m_disposed) {
                            p_listener.onQueryInventoryFinished(v_finalResult, v_inventory);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the service for a buy intent and starts it. The result comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity p_activity, String p_sku, int p_requestCode, OnIabPurchaseFinishedListener p_listener, String p_extraData) {
        // Throws when not set up or already busy; nothing below runs then.
        flagStartAsync("launchPurchaseFlow");
        // Stored before any call that can fail, so endPurchase finds the listener on every error
        // path.
        m_requestCode = p_requestCode;
        m_purchaseListener = p_listener;
        try {
            Bundle v_buy = m_service.getBuyIntent(K_API_VERSION, m_context.getPackageName(), p_sku, K_ITEM_TYPE_INAPP, p_extraData);
            int v_response = getResponse(v_buy);
            if (v_response != K_OK) {
                // The listener is called synchronously here, before launchPurchaseFlow returns.
                endPurchase(new IabResult(v_response, "Unable to buy item."), null);
                return;
            }
            PendingIntent v_intent = v_buy.getParcelable("BUY_INTENT");
            logDebug("Launching buy intent for " + p_sku + ", request code " + p_requestCode);
            // From here the operation stays open until the activity passes its result to
            // handleActivityResult; until then, other operations throw.
            p_activity.startIntentSenderForResult(v_intent.getIntentSender(), p_requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException p_e) {
            endPurchase(new IabResult(K_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException p_e) {
            endPurchase(new IabResult(K_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Returns false when the result is not for the pending purchase; otherwise ends the purchase
     * and tells its listener.
     */
    public boolean handleActivityResult(int p_requestCode, int p_resultCode, Intent p_data) {
        // A null listener means no purchase is pending, for example after endPurchase or dispose,
        // so even a matching request code is passed on.
        if (p_requestCode != m_requestCode || m_purchaseListener == null) {
            return false;
        }
        // Missing data or extras become an empty bundle; its absent RESPONSE_CODE reads as OK, and
        // the later checks decide.
        Bundle v_extras = p_data == null || p_data.getExtras() == null ? new Bundle() : p_data.getExtras();
        int v_response = getResponse(v_extras);
        // The activity result code is checked before the service code, so a cancel is reported as
        // a cancel even if the bundle carries an error.
        if (p_resultCode == Activity.RESULT_CANCELED) {
            endPurchase(new IabResult(K_USER_CANCELLED, "User cancelled."), null);
        } else if (p_resultCode != Activity.RESULT_OK) {
            endPurchase(new IabResult(K_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        } else if (v_response != K_OK) {
            endPurchase(new IabResult(v_response, "Problem purchasing item."), null);
        } else {
            String v_data = v_extras.getString("INAPP_PURCHASE_DATA");
            // With no purchase JSON, getBytes throws inside verifyPurchase, which returns false,
            // so this is reported as a verification failure.
            if (!verifyPurchase(v_data, v_extras.getString("INAPP_DATA_SIGNATURE"))) {
                endPurchase(new IabResult(K_VERIFICATION_FAILED, "Signature verification failed."), null);
            } else {
                try {
                    Purchase v_purchase = new Purchase(v_data);
                    endPurchase(new IabResult(K_OK, "Success."), v_purchase);
                } catch (JSONException p_e) {
                    endPurchase(new IabResult(K_BAD_RESPONSE, "Failed to parse purchase data."), null);
                }
            }
        }
        // True for every matched request code, whatever the outcome, so the caller stops offering
        // the result elsewhere.
        return true;
    }

    public void flagEndAsync() {
        // Does not check that an operation was running; called while idle, it just logs an empty
        // name.
        logDebug("Ending async operation: " + m_asyncOperation);
        m_asyncOperation = "";
        m_asyncInProgress = false;
    }

    private void flagStartAsync(String p_operation) {
        // Checked before the busy flag, so a helper that is not set up throws this message even
        // when nothing is running.
        if (m_service == null) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + p_operation);
        }
        if (m_asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + p_operation + ") because another async operation (" + m_asyncOperation + ") is in progress.");
        }
        m_asyncOperation = p_operation;
        m_asyncInProgress = true;
        logDebug("Starting async operation: " + p_operation);
    }

    private void endPurchase(IabResult p_result, Purchase p_purchase) {
        // The listener is read and cleared before flagEndAsync and the callback. A listener that
        // starts a new purchase from its callback therefore finds the helper free, and its own
        // listener stays in place.
        OnIabPurchaseFinishedListener v_listener = m_purchaseListener;
        m_purchaseListener = null;
        flagEndAsync();
        logDebug("Purchase finished: " + p_result);
        v_listener.onIabPurchaseFinished(p_result, p_purchase);
    }

    /**
     * Adds every owned item whose signature verifies, page by page; items that do not verify are
     * left out.
     */
    private int queryPurchases(IInAppBillingService p_service, String p_package, Inventory p_inventory) throws RemoteException, JSONException {
        // A null token asks for the first page. Each response's continuation token asks for the
        // next, until the token is empty or missing.
        String v_token = null;
        do {
            Bundle v_owned = p_service.getPurchases(K_API_VERSION, p_package, K_ITEM_TYPE_INAPP, v_token);
            int v_response = getResponse(v_owned);
            if (v_response != K_OK) {
                return v_response;
            }
            ArrayList<String> v_data = v_owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> v_signatures = v_owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are read in parallel: signature i belongs to data i.
            for (int v_i = 0; v_i < v_data.size(); v_i++) {
                if (verifyPurchase(v_data.get(v_i), v_signatures.get(v_i))) {
                    Purchase v_purchase = new Purchase(v_data.get(v_i));
                    // Keyed by SKU, so a later item with the same SKU replaces the earlier one.
                    p_inventory.m_purchases.put(v_purchase.getSku(), v_purchase);
                } else {
                    Log.w(m_tag, "Purchase signature verification failed, not adding item: " + v_data.get(v_i));
                }
            }
            v_token = v_owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(v_token));
        return K_OK;
    }

    private int querySkuDetails(IInAppBillingService p_service, String p_package, Inventory p_inventory, List<String> p_skus) throws RemoteException, JSONException {
        // A null list runs the loop zero times and returns OK. For 45 SKUs the ranges are 0–20,
        // 20–40 and 40–45, with Math.min capping the last at the size.
        for (int v_i = 0; p_skus != null && v_i < p_skus.size(); v_i += K_SKUS_PER_DETAILS_QUERY) {
            Bundle v_query = new Bundle();
            // subList is a view of the caller's list; it is copied because putStringArrayList
            // takes an ArrayList.
            v_query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(p_skus.subList(v_i, Math.min(v_i + K_SKUS_PER_DETAILS_QUERY, p_skus.size()))));
            Bundle v_details = p_service.getSkuDetails(K_API_VERSION, p_package, K_ITEM_TYPE_INAPP, v_query);
            int v_response = getResponse(v_details);
            // A failing chunk stops the loop; details from earlier chunks stay in the inventory.
            if (v_response != K_OK) {
                return v_response;
            }
            for (String v_json : v_details.getStringArrayList("DETAILS_LIST")) {
                SkuDetails v_sku = new SkuDetails(v_json);
                p_inventory.m_details.put(v_sku.getSku(), v_sku);
            }
        }
        return K_OK;
    }

    /**
     * RESPONSE_CODE may come as an int or a long; a missing code means OK.
     */
    private static int getResponse(Bundle p_bundle) {
        Object v_code = p_bundle.get("RESPONSE_CODE");
        // A value that is not a Number throws ClassCastException to the caller.
        return v_code == null ? K_OK : ((Number) v_code).intValue();
    }

    /**
     * True only if p_signature is a valid SHA1withRSA signature of p_data under m_publicKey. A key
     * or signature that does not decode, or missing data, fails.
     */
    private boolean verifyPurchase(String p_data, String p_signature) {
        try {
            Signature v_verifier = Signature.getInstance("SHA1withRSA");
            // The key is decoded and parsed on every call; a key that does not decode throws into
            // the catch, so no purchase verifies.
            v_verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_publicKey, Base64.DEFAULT))));
            // The signature covers these exact UTF-8 bytes, so it is checked against the JSON text
            // as received, before any parsing.
            v_verifier.update(p_data.getBytes("UTF-8"));
            return v_verifier.verify(Base64.decode(p_signature, Base64.DEFAULT));
        } catch (Exception p_e) {
            Log.e(m_tag, "Signature verification failed: " + p_e);
            return false;
        }
    }

    private void logDebug(String p_message) {
        if (m_debug) {
            Log.d(m_tag, p_message);
        }
    }
}
