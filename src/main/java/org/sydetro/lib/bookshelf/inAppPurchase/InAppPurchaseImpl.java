/*
 * Connects a native layer to Google Play in-app billing through IabHelper: the native side
 * supplies SKUs and asks for inventory queries, restores and purchases, and results go back
 * through LBInAppPurchaseJni. setContext must be called first; it registers the activity-result
 * handler and creates the helper, whose setup starts on the UI thread. Each billing call is posted
 * as a Runnable through IAPHandler to the activity's UI thread, and each callback to native code
 * is posted to its GL thread, purchase results after a one-second delay. SKUs are stored
 * lowercased, and m_correctCaseMap restores the caller's spelling when results are reported.
 * Inventory queries that throw IllegalStateException are queued, and one queued query starts after
 * each successful query completes.
 */
package org.sydetro.lib.bookshelf.inAppPurchase;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.sydetro.lib.LBActivity;
import org.sydetro.lib.LBHelper;
import org.sydetro.lib.jni.LBInAppPurchaseJni;
import org.sydetro.lib.util.inAppPurchase.IabHelper;
import org.sydetro.lib.util.inAppPurchase.IabResult;
import org.sydetro.lib.util.inAppPurchase.Inventory;
import org.sydetro.lib.util.inAppPurchase.Purchase;
import org.sydetro.lib.util.inAppPurchase.SkuDetails;

public class InAppPurchaseImpl implements InAppPurchase.InAppPurchaseInterface
{
    private static final String TAG = "InAppPurchase.PlayStore";

    /**
     * Lowercased SKUs passed to setSKUList that are not yet confirmed on the store; confirmed ones
     * are removed after each successful query, so later queries ask only for the rest.
     */
    private Set<String>             m_productSKUList;
    /**
     * Lowercased SKUs treated as existing: restorePurchases adds them directly, and
     * getProductsDetails adds them once the store returns details. doLaunchPurchase refuses any
     * SKU not in this set.
     */
    private Set<String>             m_existingProductsList;
    /**
     * Store details keyed by lowercased SKU, filled by getProductsDetails.
     */
    private Map<String,SkuDetails>  m_details;

    private LBActivity            m_context;

    private String                  m_base64EncodedPublicKey;

    private Queue<AsyncQueryHelper> m_queue;
    /**
     * Maps a lowercased SKU to the last spelling the caller gave. For example, "Gold_Pack" stores
     * "gold_pack" -> "Gold_Pack", so callbacks report "Gold_Pack" back to native code.
     */
    private Map<String,String>      m_correctCaseMap;
    private Inventory               m_inventory;

    /**
     * Lowercased SKU of the last launched purchase flow; the already-owned branch reports it as
     * restored. An empty string means nothing is pending.
     */
    private String                  m_lastPurchaseRequest;

    /**
     * A deferred inventory query: a snapshot of the product SKU set taken when it is queued, plus
     * the listener that receives the result.
     */
    private class AsyncQueryHelper
    {
        public final Set<String> m_productSKUList;
        public final IabHelper.QueryInventoryFinishedListener m_listener;

        public AsyncQueryHelper(IabHelper.QueryInventoryFinishedListener p_listener){
            // Copied so that later setSKUList calls or the removeAll after a query do not change a
            // request that is already waiting.
            m_productSKUList = new HashSet<String>(InAppPurchaseImpl.this.m_productSKUList);
            m_listener = p_listener;
        }
    }

    /**
     * Null until setupInAppPurchase runs and again after dispose; the public billing methods do
     * nothing while it is null.
     */
    private IabHelper m_helper;

    InAppPurchaseImpl(){
        m_productSKUList = new HashSet<String>();
        m_existingProductsList = new HashSet<String>();
        m_details = new HashMap<String,SkuDetails>();

        m_base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        m_queue = new ArrayDeque<AsyncQueryHelper>();
        m_correctCaseMap = new HashMap<String,String>();

        m_lastPurchaseRequest = "";
    }

    @Override
    public void dispose()
    {
        // Unregisters the result handler, then releases the helper; once m_helper is null, the
        // public methods are no-ops until setupInAppPurchase runs again.
        m_context.unregisterActivityResultHandler(s_resultHandler);
        if(m_helper != null)
        {
            m_helper.dispose();
        }
        m_helper = null;
    }

    @Override
    public void setContext(Context p_Context){
        // The context must be an LBActivity, otherwise the cast throws ClassCastException. The
        // result handler is registered before setup so that purchase-flow results can reach the
        // helper.
        m_context = (LBActivity) p_Context;
        m_context.registerActivityResultHandler(s_resultHandler);
        setupInAppPurchase();
    }

    @Override
    public void setupInAppPurchase()
    {
        // Calling this again while a helper exists does nothing.
        if (m_helper == null)
        {
            m_helper = new IabHelper(m_context, m_base64EncodedPublicKey);
            m_helper.enableDebugLogging(true, TAG + ".IabHelper");
            sendMessage(K_MSG_RUN_ON_UI_THREAD, new Runnable() { public void run()
            {
                m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            Log.d(TAG, "Problem setting up In-app Billing.");
                        }else{
                            Log.d(TAG, "Setup successful.");
                            // On success, ends the helper's async marker so the first inventory
                            // query is not rejected as overlapping.
                            m_helper.flagEndAsync();
                        }
                    }
                });
            }});
        }
    }

    @Override
    public void setSKUList(List<String> p_SKUList){
        // Each non-empty id updates the case map and is then lowercased; it is added only if not
        // already known to exist. For ["Coins", "", "coins"], "Coins" adds "coins" and maps it to
        // "Coins", "" is skipped, and "coins" overwrites the map entry, so the last spelling wins.
        // The logged size counts the empty entries.
        for(String p_productId : p_SKUList){
            if(!p_productId.isEmpty()){
                m_correctCaseMap.put(p_productId.toLowerCase(), p_productId);
                p_productId = p_productId.toLowerCase();
                if(!m_existingProductsList.contains(p_productId)){
                    m_productSKUList.add(p_productId);
                }
            }
        }
        Log.d(TAG, "Product SKU List set: " + p_SKUList.size() + " elements.");
    }

    @Override
    public void doQueryInventoryAsync(){
        if(m_helper != null){
            Log.d(TAG, "Querying inventory asynchronously.");
            sendMessage(K_MSG_RUN_ON_UI_THREAD, new Runnable()
            {
                public void run()
                {
                    try{
                        // Runs on the UI thread and queries only the SKUs that are still
                        // unconfirmed.
                        m_helper.queryInventoryAsync(true, new ArrayList<String>(m_productSKUList), m_queryFinishedListener);
                    }catch(IllegalStateException p_e){
                        // The helper refused the call, so it is queued; executeNextQuery starts it
                        // after the next successful query.
                        m_queue.offer(new AsyncQueryHelper(m_queryFinishedListener));
                    }
                }
            });
        }
    }

    @Override
    public void restorePurchases(List<String> p_skus){
        if(m_helper != null){
            Log.d(TAG, "skus list size=" + p_skus.size()); 
            for(String p_productId : p_skus){
                Log.d(TAG, "sku=" + p_productId); 
                if(!p_productId.isEmpty()){
                    m_correctCaseMap.put(p_productId.toLowerCase(), p_productId);
                    // Restore SKUs go straight into the existing set, so they are queried for
                    // ownership without first confirming that details exist.
                    m_existingProductsList.add(p_productId.toLowerCase());
                }
            }
            Log.d(TAG, "existingProduct list size=" + p_skus.size()); 

            // The indicator is hidden by the restore listener, by the catch below, or by the timer
            // after 8000 ms, whichever comes first.
            LBHelper.showActivityIndicator();
            Log.d(TAG, "Querying inventory asynchronously(restore): skus="  + m_existingProductsList );
            sendMessage(K_MSG_RUN_ON_UI_THREAD, new Runnable()
            {
                public void run()
                {
                    try{
                    m_helper.queryInventoryAsync(true, new ArrayList<String>(m_existingProductsList), m_restoreListener);
                    }catch(IllegalStateException p_e){
                        m_queue.offer(new AsyncQueryHelper(m_restoreListener));
                    LBHelper.hideActivityIndicator();
                    }
                }
            });
            // Fallback so the indicator never stays up if the query never reports back.
            int v_activityIndicatorTimeOut = 8000;
            Timer v_timer = new Timer();
            v_timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        LBHelper.hideActivityIndicator();
                    }
                }, v_activityIndicatorTimeOut);
        }
    }

    @Override
    public void doLaunchPurchase(String p_sku, int p_requestCode, String p_payload){
        if(m_helper != null){

            // Lowercased to match m_existingProductsList; the values are final copies so the
            // posted Runnable can capture them.
            final String v_sku = p_sku.toLowerCase();
            final int v_requestCode = p_requestCode;
            final String v_payload = new String(p_payload);
            Log.d(TAG, "Launching purchase: " + v_sku);

            // Only SKUs known to exist are launched; any other SKU fails at once on the GL thread.
            if(m_existingProductsList.contains(v_sku)){
                sendMessage(K_MSG_RUN_ON_UI_THREAD, new Runnable()
                {
                    public void run()
                    {
                        try{
                            // Recorded before launching so that an already-owned response can
                            // report which SKU was restored.
                            m_lastPurchaseRequest = new String(v_sku);
                            m_helper.launchPurchaseFlow(m_context, v_sku, v_requestCode, m_purchaseFinishedListener, v_payload);
                        }catch(IllegalStateException p_e){
                            Log.e(TAG, "Error launching purchase flow.");
                            sendMessage(K_MSG_RUN_ON_GL_THREAD, new Runnable(){
                                public void run(){
                                    LBInAppPurchaseJni.onPurchaseFailed();
                                }
                            });
                        }
                    }
                });
            }else{
                Log.e(TAG, "Product not available on Google listing: " + v_sku);
                sendMessage(K_MSG_RUN_ON_GL_THREAD, new Runnable()
                {
                    public void run(){
                        LBInAppPurchaseJni.onPurchaseFailed();
                    }
                });
            }
        }
    }

    /**
     * Passes activity results to the helper, which matches them to the running purchase flow;
     * returns false when no helper exists.
     */
    private LBActivity.IActivityResultHandler s_resultHandler = new LBActivity.IActivityResultHandler()
    {
        @Override
        public boolean handleActivityResult(int p_requestCode, int p_resultCode, Intent p_data)
        {
            return m_helper != null ? m_helper.handleActivityResult(p_requestCode, p_resultCode, p_data) : false;
        }
    };

    /**
     * Shared logic of both inventory listeners. On success it stores the inventory, records
     * details, runs the subclass hook, drops confirmed SKUs, ends the async marker and starts one
     * queued query. On failure only onFailure runs, and the queue is not drained.
     */
    abstract private class QueryInventoryListener implements IabHelper.QueryInventoryFinishedListener{
        @Override
        public void onQueryInventoryFinished(IabResult p_result, Inventory p_inventory) {
            if(p_result.isFailure()){
                onFailure();
            }else{
                onInventorySuccesfullyQueried(p_result, p_inventory);
                m_helper.flagEndAsync();
                executeNextQuery();
            }
        }

        protected void onFailure(){
            Log.w(TAG, "Failed to query inventory.");
        }

        abstract protected void onProductSuccesfullyRequested(Inventory p_inventory);

        private void onInventorySuccesfullyQueried(IabResult p_result, Inventory p_inventory){
            Log.i(TAG, "Inventory queried successfully: " + p_result);
            m_inventory = p_inventory;
            getProductsDetails(p_inventory);
            onProductSuccesfullyRequested(p_inventory);
            // Runs after the hook so that hook already sees the newly confirmed SKUs in
            // m_existingProductsList.
            m_productSKUList.removeAll(m_existingProductsList);
        }

        private void getProductsDetails(Inventory p_inventory) {
            try{
                for(String v_sku : m_productSKUList){
                    // Checks the lowercased key, then the caller's spelling, because the store's
                    // SKU may differ in case; for example "coins" misses and "Coins" hits.
                    if( p_inventory.hasDetails(v_sku) || p_inventory.hasDetails(m_correctCaseMap.get(v_sku))){
                        Log.i(TAG, "Details for product " + v_sku + " found on google play.");
                        m_existingProductsList.add(v_sku);
                        SkuDetails v_details = p_inventory.getSkuDetails(v_sku);
                        if(v_details == null){
                            v_details = p_inventory.getSkuDetails(m_correctCaseMap.get(v_sku));
                        }
                        // Always stored under the lowercased key, whichever spelling matched.
                        m_details.put(v_sku, v_details);
                    }else {
                        Log.w(TAG,"Details for product " + v_sku + " not found on google play.");
                    }
                }
            }catch(ConcurrentModificationException e){
                Log.i(TAG, "ConcurrentModificationException " + e.getMessage() );
                getProductsDetails(p_inventory); 
            }
        }

        private void executeNextQuery(){
            // Each successful completion starts at most one queued query, so queued queries never
            // overlap.
            final AsyncQueryHelper v_nextQuery = m_queue.poll();
            if(v_nextQuery != null){
                sendMessage(K_MSG_RUN_ON_UI_THREAD, new Runnable()
                {
                    public void run()
                    {
                        m_helper.queryInventoryAsync(true, new ArrayList<String>(v_nextQuery.m_productSKUList), v_nextQuery.m_listener);
                    }
                });
            }
        }
    }

    /**
     * After a normal inventory query, reports each known SKU that has details to native code with
     * its price.
     */
    private IabHelper.QueryInventoryFinishedListener m_queryFinishedListener = new QueryInventoryListener(){
        protected void onProductSuccesfullyRequested(Inventory p_inventory){
            String v_restoredIds = "";
            SkuDetails v_details;
            for(String v_sku : m_existingProductsList){
                // Looks up by the lowercased key, then by the caller's spelling.
                if(m_details.containsKey(v_sku)){
                    v_details = m_details.get(v_sku);
                }else{
                    v_details = m_details.get(m_correctCaseMap.get(v_sku));
                }
                if(v_details != null){
                    onProductDetailsFound(v_details);
                }

                Purchase v_purchase = p_inventory.getPurchase(v_sku);
                if(v_purchase == null){
                    v_purchase = p_inventory.getPurchase(m_correctCaseMap.get(v_sku));
                }
                if(v_purchase != null) {
                    v_restoredIds = v_restoredIds.concat(m_correctCaseMap.get(v_sku)).concat(";");
                }
            }
        }

        private void onProductDetailsFound(SkuDetails p_details){
            // Removes the "SkuDetails:" prefix from toString to leave the JSON body. The price is
            // micros / 1,000,000; for example 1990000 becomes 1.99f. The id sent is the store's
            // SKU spelling from getSku.
            String v_json = p_details.toString().replaceFirst("SkuDetails:","");
            JSONObject v_jobj = null;
            try {
                v_jobj  = new JSONObject(v_json);
            } catch (JSONException e) {
                Log.e(TAG, "Error trying to parse price from response.");
            }
            float v_price =  (float)v_jobj.optLong("price_amount_micros") / 1000000;
            String v_appleId = p_details.getSku();
            LBInAppPurchaseJni.onProductRequested(v_appleId, v_price);
        }

    };

    /**
     * Restore listener: gathers the SKUs whose purchase state is 0, in the caller's spelling and
     * joined with ";" (for example "Coins;NoAds;"), and reports them with true on the GL thread.
     */
    final private IabHelper.QueryInventoryFinishedListener m_restoreListener = new QueryInventoryListener(){

        protected void onProductSuccesfullyRequested(Inventory p_inventory){
            // Stays empty when nothing qualifies, and an empty string is still reported with
            // success true.
            String v_restoredIds = "";

            Log.i(TAG, "existing product list size = " + m_existingProductsList.size());

            for(String v_sku : m_existingProductsList){
                Log.i(TAG, "sku: "+ v_sku );
                Purchase v_purchase = p_inventory.getPurchase(v_sku);
                if(v_purchase == null){
                    Log.i(TAG, "purchase = null");
                    // Retries with the caller's spelling when the lowercased SKU has no purchase.
                    v_purchase = p_inventory.getPurchase(m_correctCaseMap.get(v_sku));
                    Log.i(TAG, "sku correct case map" + m_correctCaseMap.get(v_sku));
                }

                if(v_purchase != null){
                    Log.i(TAG, "purchase state = " + v_purchase.getPurchaseState());
                }else{
                    Log.i(TAG, "purchase still null");
                }

                // Only purchase state 0 counts as restorable; any other state is logged and
                // skipped.
                if(v_purchase != null && v_purchase.getPurchaseState() == 0){
                    v_restoredIds = v_restoredIds.concat(m_correctCaseMap.get(v_purchase.getSku())).concat(";");
                }
            }

            Log.i(TAG, "Products restored: " + v_restoredIds);
            final String v_idsToRestore = v_restoredIds; 
            sendMessage(K_MSG_RUN_ON_GL_THREAD, new Runnable(){
                public void run(){
                    LBInAppPurchaseJni.onProductsRestored(v_idsToRestore, true);
                }
            });
            LBHelper.hideActivityIndicator();
        }

        @Override
        protected void onFailure(){
            Log.w(TAG, "Failed to restore products.");
            sendMessage(K_MSG_RUN_ON_GL_THREAD, new Runnable()
            {
                public void run()
                {
                    LBInAppPurchaseJni.onProductsRestored("", false);
                }
            });
            LBHelper.hideActivityIndicator();
        }
    };

    /**
     * Handles purchase results. The -1005 response, logged as a cancel, sends nothing to native
     * code. Response 7 reports m_lastPurchaseRequest as restored. Any other failure sends
     * onPurchaseFailed. On success, state 0 sends onPurchaseSuccess with the SKU, order id and the
     * original JSON as receipt, and any other state sends onPurchaseFailed.
     */
    private IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener  = new IabHelper.OnIabPurchaseFinishedListener(){
        public void onIabPurchaseFinished(IabResult p_result, Purchase p_purchase){
            if(p_result.isFailure()){
                if(p_result.getResponse() == -1005){
                    Log.v(TAG,"User cancelled purchase.");
                }else if(p_result.getResponse() == 7){
                    // Without a recorded SKU there is nothing to report, so only an error is
                    // logged.
                    if(m_lastPurchaseRequest != null && !m_lastPurchaseRequest.isEmpty()){
                        Log.i(TAG,"Item already owned: restoring");
                        Log.i(TAG, "Products restore: " + m_lastPurchaseRequest);
                        sendMessage(K_MSG_RUN_ON_GL_THREAD, K_GL_MSG_DELAY_MILISECONDS,new Runnable(){
                            public void run(){
                                LBInAppPurchaseJni.onProductsRestored(m_correctCaseMap.get(m_lastPurchaseRequest), true);
                            }
                        });
                    }else{
                        Log.e(TAG,"Item already owned error. No SKU!");
                    }

                }else{
                    Log.e(TAG,"Error purchasing: "+p_result);
                    sendMessage(K_MSG_RUN_ON_GL_THREAD, K_GL_MSG_DELAY_MILISECONDS, new Runnable()
                    {
                        public void run()
                        {
                            LBInAppPurchaseJni.onPurchaseFailed();
                        }
                    });
                }                
            }else{
                Log.d(TAG, "Purchase succesful: "+p_result);
                int v_state = p_purchase.getPurchaseState();
                if(v_state == 0){
                    String tmpProductId = p_purchase.getSku();
                    final String v_orderId = p_purchase.getOrderId();
                    final String v_receipt = p_purchase.getOriginalJson();
                    // The store's SKU is used as the key unchanged; if it is not a lowercased key,
                    // the store's spelling is reported.
                    if(m_correctCaseMap.containsKey(tmpProductId)){
                        tmpProductId = m_correctCaseMap.get(tmpProductId);
                    }
                    final String v_finalProductId = tmpProductId;

                    sendMessage(K_MSG_RUN_ON_GL_THREAD, K_GL_MSG_DELAY_MILISECONDS, new Runnable()
                    {
                        public void run()
                        {
                            LBInAppPurchaseJni.onPurchaseSuccess(v_finalProductId, v_orderId, v_receipt);
                        }
                    });
                }else{
                    sendMessage(K_MSG_RUN_ON_GL_THREAD, K_GL_MSG_DELAY_MILISECONDS,new Runnable()
                    {
                        public void run()
                        {
                            LBInAppPurchaseJni.onPurchaseFailed();
                        }
                    });
                }
                // Only a successful result clears the pending SKU and ends the async marker here.
                m_lastPurchaseRequest = "";
                m_helper.flagEndAsync();
            }
        }
    };

    /**
     * Message codes that IAPHandler switches on; the delay in milliseconds applies to posts to the
     * GL thread.
     */
    final private static int K_MSG_RUN_ON_UI_THREAD = 1;
    final private static int K_MSG_RUN_ON_GL_THREAD = 2;
    final private static int K_GL_MSG_DELAY_MILISECONDS = 1000;

    /**
     * Built during field initialization, so it is bound to the Looper of the thread that
     * constructs InAppPurchaseImpl, and that thread must have one. It moves each Runnable to the
     * activity's UI or GL thread. Any exception, including the one thrown for an unknown code, is
     * logged rather than thrown.
     */
    private class IAPHandler extends Handler {
        private WeakReference<InAppPurchaseImpl> m_reference; 

        public IAPHandler(InAppPurchaseImpl ref ) {
            m_reference = new WeakReference<InAppPurchaseImpl>(ref);
        }

        @Override
        public void handleMessage(Message msg){
            try{
                // Each message carries its work as a Runnable in obj, as set by sendMessage.
                Runnable v_runnable = (Runnable)(msg.obj);
                InAppPurchaseImpl fatherObj = m_reference.get();
                switch (msg.what){
                    case K_MSG_RUN_ON_UI_THREAD:
                        Log.v(TAG+".IapHandler","Handling message: UI_THREAD");
                        fatherObj.m_context.runOnUiThread(v_runnable);
                        break;                    
                    case K_MSG_RUN_ON_GL_THREAD:
                        Log.v(TAG+".IapHandler","Handling message: GL_THREAD");
                        fatherObj.m_context.runOnGLThread(v_runnable);
                        break;
                    default:
                        throw new RuntimeException("Unknown message to handle");
                }                
            }catch(Exception p_e){
                Log.e(TAG+".IapHandler","Error handling message",p_e);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Posts a Runnable for immediate dispatch with the given code.
     */
    private void sendMessage(int p_what, Runnable p_runnable){
        Message v_msg = new Message();
        v_msg.obj = p_runnable;
        v_msg.what = p_what;
        m_handler.sendMessage(v_msg);
    }

    /**
     * Same as above, but the Runnable is dispatched after p_delay milliseconds.
     */
    private void sendMessage(int p_what, int p_delay, Runnable p_runnable){
        Message v_msg = new Message();
        v_msg.obj = p_runnable;
        v_msg.what = p_what;
        m_handler.sendMessageDelayed(v_msg,p_delay);
    }

    /**
     * Declared last, but sendMessage is only called after construction, when this field is already
     * set.
     */
    private IAPHandler m_handler = new IAPHandler(this);
}
