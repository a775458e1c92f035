/*
 * Wraps the product details, product list, product resources and store price web-service
 * operations, and hands their results to native code or to the shared DBCache. Details and list
 * requests run as WebServiceTask subclasses, whose onPostExecute or onServerError forwards JSON to
 * LBWSProductJni on the GL thread. The resources and price tasks extend WebServiceDBTask and write
 * successful responses into DBCache under a table, a hash key and a range key. Price queries and
 * resource refreshes can also run on plain background threads. The synchronous readers pull stored
 * items through getItemFromDB, and the platform range key for price rows is fixed once, when the
 * class loads, from the device manufacturer.
 */
package org.sydetro.lib.bookshelf.aws.web;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.sydetro.lib.LBHelper;
import org.sydetro.lib.bookshelf.aws.db.DBCache;
import org.sydetro.lib.jni.LBWSProductJni;
import org.sydetro.lib.util.aws.JSONUtils;

public class WebProductController extends WebServiceController {

	private static final String TAG = "DBInterface.WebProductController";

	/**
	 * Set once by the static block below and used as the price table's range-key value in
	 * getPriceFromTablePrice; e.g. a manufacturer "Amazon" lowercases to "amazon" and selects
	 * "Amazon", while any other maker selects "Google".
	 */
	public static String K_PLATFORM;
	static{
		String v_platform = Build.MANUFACTURER;
		v_platform = v_platform.toLowerCase();
		if (v_platform.contains("amazon")){
			K_PLATFORM = "Amazon";
		}else{
			K_PLATFORM = "Google";
		}
	}

	// product service operations
	private static final String K_GET_PRODUCT_DETAILS_URL   = "product/getProductDetails";
	private static final String K_GET_PRODUCT_LIST_URL      = "product/getProductList";
	private static final String K_GET_PRODUCT_RESOURCES_URL = "product/getProductResources";

	// product details table keys
	public static final String K_PRODUCT_DETAILS_TABLE_NAME = "ProductDetails";
	public static final String K_PRODUCT_DETAILS_HASH_KEY   = "productId";
	public static final String K_PRODUCT_DETAILS_RANGE_KEY  = "language";

	// product list table keys
	public static final String K_PRODUCT_LIST_TABLE_NAME = "Product-";
	public static final String K_PRODUCT_LIST_DTO_NAME   = "productDTOList";

	// product resources table keys
	public static final String K_PRODUCT_RESOURCES_TABLE_NAME = "ProductResources";
	public static final String K_PRODUCT_RESOURCES_HASH_KEY   = "productId";

	// price service operations
	private static final String K_GET_PRICE_FROM_STORE_URL = "product/getPriceFromStore";

	// price table keys
	public static final String K_PRICE_TABLE_NAME = "Price";
	public static final String K_PRICE_HASH_KEY   = "productId";
	public static final String K_PRICE_RANGE_KEY  = "platform";


	// ---------------------------------
	// getProductDetails
	// ---------------------------------

	// wrapper
	public static void getProductDetails(String p_productId, boolean p_emit, boolean p_cache){
		// Returns at once without waiting; the result reaches native code only through
		// callbackGetProductDetails, called from the task.
		new GetProductDetailsTask(p_emit, p_cache).execute(p_productId);
	}
	
    // event callback
    private static void callbackGetProductDetails(final String p_json, final boolean p_emit, final boolean p_cache) {

    	// Native callbacks run on the GL thread, not on the thread that finished the request.
    	LBHelper.getMainActivity().runOnGLThread(new Runnable() {
    		 @Override
             public void run() {
                 LBWSProductJni.callbackGetProductDetails(p_json, p_emit, p_cache);
             }
         });
    }

    // async task class
    private static class GetProductDetailsTask extends WebServiceTask {

        private boolean m_emit;
        private boolean m_cache;

        public GetProductDetailsTask(boolean p_emit, boolean p_cache) {
        	m_url = K_GET_PRODUCT_DETAILS_URL;
        	m_method = WebServiceDBTask.httpMethod.GET;
        	m_emit = p_emit;
        	m_cache = p_cache;
        }

		@Override
		protected void onServerError() {
			// On a server error the caller's flags are replaced: emit is forced true and cache
			// false, so a failure response is always emitted and never cached.
			callbackGetProductDetails(getFailureResponse(), true, false);
		}

		@Override
		protected Map<String, String> getParameterMap(String... p_params) {

	        // set the parameter map
	    	Map<String, String> v_ret = new HashMap<String, String>(1);
	        v_ret.put(K_PRODUCT_DETAILS_HASH_KEY, p_params[0]);
	        return v_ret;
		}

		@Override
        protected void onPostExecute(JSONObject result) {
			// A null result sends no callback at all, so native code hears nothing back for that
			// request.
			if (result != null) {
				callbackGetProductDetails(result.toString(), m_emit, m_cache);
        	}
      	}
    }


	// ---------------------------------
	// getProductList
	// ---------------------------------

	// wrapper
	public static void getProductList(final String p_platform, 
										   final String p_country,
										   final String p_language,
										   final boolean p_emit,
										   final boolean p_cache){

        // The task is built and executed inside a Runnable posted to the main-looper handler, so
        // this wrapper can be called from any thread; the static handler field is already
        // initialised by the time any caller gets here.
        handler.post(new Runnable() {
				@Override
				public void run() {
					new GetProductListTask(p_emit, p_cache).execute(p_platform, p_country, p_language);
				}
			});
	}
	
    // event callback
    private static void callbackGetProductList(final String p_json, final boolean p_emit, final boolean p_cache) {

 	   LBHelper.getMainActivity().runOnGLThread(new Runnable() {
 		 @Override
          public void run() {
              LBWSProductJni.callbackGetProductList(p_json, p_emit, p_cache);
          }
      });
 }
	
    // async task class
    private static class GetProductListTask extends WebServiceTask {

        private boolean m_emit;
        private boolean m_cache;

        public GetProductListTask(boolean p_emit, boolean p_cache) {
        	m_url = K_GET_PRODUCT_LIST_URL;
        	m_method = WebServiceDBTask.httpMethod.GET;
        	m_emit = p_emit;
        	m_cache = p_cache;
        }

		@Override
		protected void onServerError() {
			// Unlike the details task, a server error here forces both emit and cache to true.
			callbackGetProductList(getFailureResponse(), true, true);
		}

		@Override
		protected Map<String, String> getParameterMap(String... p_params) {

	        // set the parameter map
	    	Map<String, String> v_ret = new HashMap<String, String>(3);
	        // Index order follows the execute call in getProductList: platform, then country, then
	        // language.
	        v_ret.put("platform", p_params[0]);
	        v_ret.put("country", p_params[1]);
	        v_ret.put("language", p_params[2]);
	        return v_ret;
		}

		@Override
        protected void onPostExecute(JSONObject result) {
			if (result != null) {
				callbackGetProductList(result.toString(), m_emit, m_cache);
        	}
      	}
    }


	// ---------------------------------
	// getProductResources
	// ---------------------------------

	// async task class
    public static class GetProductResourcesTask extends WebServiceDBTask {

        /**
         * Blocking resources query for params[0]; it returns the parsed body or, if the request or
         * parsing throws, a failure response, never null.
         */
        @Override
        protected JSONObject doInBackground(String ... params) {

            // set the first param as the hash key
            String p_hashKey = params[0];


            // -----------------------------
            // handle server call
            // -----------------------------

            // query the product resources service
            Map<String, String> p_parameters = new HashMap<String, String>();
            p_parameters.put(K_PRODUCT_RESOURCES_HASH_KEY, p_hashKey);
            String v_jsonStr = WebServiceController.get(K_GET_PRODUCT_RESOURCES_URL, p_parameters, null);
            JSONObject v_ret = new JSONObject();


            // parse the returned JSON
            try{
                v_ret = new JSONObject(v_jsonStr);


                // cache the successful responses
                if (!m_bypassCache && JSONUtils.getSuccess(v_ret) ){

	                DBCache.sharedInstance().cacheGetResponse(JSONUtils.extractContentFromResponse(v_ret), 
	                										   K_PRODUCT_RESOURCES_TABLE_NAME, 
	                										   K_PRODUCT_RESOURCES_HASH_KEY, 
	                										   "");
                }

            // catch any exceptions
            }catch(Exception e){

            	// Any exception, including a JSONException from a bad body, is swallowed here and
            	// turned into a failure response.
            	Log.d(TAG, "Failed to execute GetProductResourcesTask.");
            	v_ret = JSONUtils.createResponseJSON("", "", false);
            }


	        // return the response
            return v_ret;
        }
    }

    /**
     * Synchronous read of the stored resources row through getItemFromDB, with no network call, so
     * it sees only what a task or updateCachedProductResources has already cached.
     */
    public static JSONObject getProductResources(String p_productId){

    	Log.d(TAG, "getProductResources: " + p_productId);

    	return getItemFromDB(K_PRODUCT_RESOURCES_TABLE_NAME, K_PRODUCT_RESOURCES_HASH_KEY, p_productId);
    }
    
    
	// ---------------------------------
	// getPriceFromTablePrice
	// ---------------------------------

	// async task class
    public static class GetPriceTask extends WebServiceDBTask {

        /**
         * Blocking fetch of the store price of params[0]. It always returns a non-null object: the
         * parsed body, or a failure response if anything throws.
         */
        @Override
        protected JSONObject doInBackground(String ... params) {

            // query the price service with the first param as the hash key
            Map<String, String> p_parameters = new HashMap<String, String>();
            p_parameters.put(K_PRICE_HASH_KEY, params[0]);
            String v_jsonStr = WebServiceController.get(K_GET_PRICE_FROM_STORE_URL, p_parameters, null);
            JSONObject v_ret;

            try{
                v_ret = new JSONObject(v_jsonStr);

                // cache the successful responses under the hash and range keys
                if (!m_bypassCache && JSONUtils.getSuccess(v_ret)) {

                    // The range-key name "platform" is passed so the price row is cached by
                    // productId plus platform; getPriceFromTablePrice reads it back with
                    // K_PLATFORM as the platform value.
                    DBCache.sharedInstance().cacheGetResponse(JSONUtils.extractContentFromResponse(v_ret),
                                                               K_PRICE_TABLE_NAME,
                                                               K_PRICE_HASH_KEY,
                                                               K_PRICE_RANGE_KEY);
                }
            }catch(Exception e){

            	Log.d(TAG, "Failed to execute GetPriceTask.");
            	v_ret = JSONUtils.createResponseJSON("", "", false);
            }

            return v_ret;
        }
    }

     /**
      * Returns -1 when the lookup reports failure or anything throws. A missing price falls back
      * to "err", which Float.parseFloat rejects, so it also yields -1; a stored "2.99" yields
      * 2.99f.
      */
     public static float getPriceFromTablePrice(String p_productId) {
    	float v_price = -1;

   		try {
	   		JSONObject v_jsonObject  = getItemFromDB(K_PRICE_TABLE_NAME,
	  				  								 K_PRICE_HASH_KEY, p_productId,
	  				  								 K_PRICE_RANGE_KEY, K_PLATFORM);

			   		if (JSONUtils.getSuccess(v_jsonObject)) {
				   		JSONObject v_itemObject = new JSONObject(JSONUtils.extractContentFromResponse(v_jsonObject));
				   		v_price = Float.parseFloat(v_itemObject.optString("price", "err"));
			   		}
			} catch (Exception e) {
	
			}
		return v_price;
     }


	// ---------------------------------
	// getPriceFromStore
	// ---------------------------------

	public static void getPriceFromStore(String p_id){
		// The copy throws NullPointerException for a null id on the caller's thread, before any
		// background work starts.
		final String v_id = new String(p_id);
		queryPriceAsync(v_id);
	}

	/**
	 * Runs the store query on a new thread at background priority. A successful response with a
	 * numeric price calls callbackPriceFromStore. A failed response, a failed request, bad JSON or
	 * a non-numeric price (NumberFormatException) calls callbackPriceFromStoreNotFound.
	 */
	private static void queryPriceAsync(final String v_id){
		Thread priceThread = new Thread(new Runnable() {
         				public void run() {

         					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

         					Map<String, String> p_parameters = new HashMap<String, String>();
         					p_parameters.put(K_PRICE_HASH_KEY, v_id);
         					try {
         						JSONObject v_json = new JSONObject(get(K_GET_PRICE_FROM_STORE_URL,p_parameters, null));
         						if (JSONUtils.getSuccess(v_json)) {
         							JSONObject v_jsonInner = new JSONObject(JSONUtils.extractContentFromResponse(v_json));
         							// optString returns "" rather than null when the price key is
         							// absent.
         							String v_priceStr = v_jsonInner.optString("price");
         							if(v_priceStr != null && !v_priceStr.isEmpty()){
         								callbackPriceFromStore(v_id, Float.parseFloat(v_priceStr));
         							}
         						} else {
         							callbackPriceFromStoreNotFound(v_id);
         						}
         					} catch (Exception e) {
 								callbackPriceFromStoreNotFound(v_id);
         					}
         				}
					});
					priceThread.start();
	}

	/**
	 * Hops to the GL thread so native code gets the price on the same thread as the other product
	 * callbacks.
	 */
	private static void callbackPriceFromStore(final String p_id, final float p_price) {
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {
	         @Override
	         public void run() {
	             LBWSProductJni.callbackPriceFromStore(p_id, p_price);
	         }
	     });
	 }

	/**
	 * Reached both for a failed response and for any exception thrown during the query.
	 */
	private static void callbackPriceFromStoreNotFound(final String p_id) {
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {
	         @Override
	         public void run() {
	             LBWSProductJni.callbackPriceFromStoreNotFound(p_id);
	         }
	     });
	 }

 	
	// ---------------------------------
	// incrementVersionFromCache
	// ---------------------------------
    public static void incrementVersionFromCache(String p_productId) {

	    // get the product resources response from cache
	 	JSONObject v_response = getProductResources(p_productId);
	 	// Two reads: the DB item from getProductResources supplies the content, and the DBCache
	 	// entry (read with an empty range-key name and value, the same way resources are stored)
	 	// supplies the current version. Both must be present before anything is written.
	 	JSONObject v_cachedResources = DBCache.sharedInstance().getGetResponseFromCache(K_PRODUCT_RESOURCES_TABLE_NAME,
				K_PRODUCT_RESOURCES_HASH_KEY, p_productId,
				"", "");
	 	//increment version
	    if (JSONUtils.getSuccess(v_response) && v_cachedResources != null) {

	    	try {
	    		JSONObject v_content = new JSONObject(JSONUtils.extractContentFromResponse(v_response));
	    		// The new version comes from the cached entry, not the DB item, and is stored back
	    		// as a string: cached 3 becomes "4". A cached entry with no version throws
	    		// JSONException, which is logged, and nothing is written.
	    		int v_currentVersion = v_cachedResources.getInt("version");
	        	v_content.put("version", ""+ (v_currentVersion+1));
	        	DBCache.sharedInstance().cacheGetResponse(v_content.toString(),
	        											   K_PRODUCT_RESOURCES_TABLE_NAME,
	        											   K_PRODUCT_RESOURCES_HASH_KEY,
	        											   "");
	    	} catch (JSONException e) {
	    		Log.e(TAG, "Failed to increment version from cache");
	    	}
	    }
    }
    
	// ---------------------------------
	// getProductResourcesBypassCache
	// ---------------------------------
    public static JSONObject getProductResourcesBypassCache(String p_productId) {

    	// Blocking fetch that neither reads nor writes the cache; it returns the parsed body as
    	// is, even when that body reports failure, or a failure response if parsing throws.
    	JSONObject v_ret;

        // query the product resources service
        Map<String, String> p_parameters = new HashMap<String, String>();
        p_parameters.put(K_PRODUCT_RESOURCES_HASH_KEY, p_productId);
        String v_jsonStr = WebServiceController.get(K_GET_PRODUCT_RESOURCES_URL, p_parameters, null);

        // parse the returned JSON
        try{
        	v_ret = new JSONObject(v_jsonStr);
        }catch (Exception e) {
        	Log.d(TAG, "Failed to execute GetProductResourcesBypassCache.");
        	v_ret = JSONUtils.createResponseJSON("", "", false);
        }
        return v_ret;
    }
    
 // ---------------------------------
  	// updateCachedProductResources
  	// ---------------------------------
    public static void updateCachedProductResources(String p_productId) {
    	
        // The id and the parameter map are built on the caller's thread and captured as finals by
        // the worker thread.
        final String v_id = new String(p_productId);
    	final Map<String, String> p_parameters = new HashMap<String, String>();
        p_parameters.put(K_PRODUCT_RESOURCES_HASH_KEY, v_id);
        
        // Refreshes the cached resources row in the background and sends no callback; failures are
        // only logged, so callers can't tell whether the cache changed.
        Thread v_task = new Thread(new Runnable() {
							public void run() {
								android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
								JSONObject v_response;
								try {
									v_response = new JSONObject(get(K_GET_PRODUCT_RESOURCES_URL, p_parameters, null));
									
									if (JSONUtils.getSuccess(v_response)) {
										String v_content = JSONUtils.extractContentFromResponse(v_response).toString();
										DBCache.sharedInstance().cacheGetResponse(v_content,
																				   K_PRODUCT_RESOURCES_TABLE_NAME,
																				   K_PRODUCT_RESOURCES_HASH_KEY,
																				   "");
									}
								} catch(Exception e) {
									Log.d(TAG, "updateCachedProductResources(" + v_id + "). failed to execute");
								}
							}
						});
        // Lowers the Java thread priority before start, on top of the Android thread priority set
        // inside run.
        v_task.setPriority(Thread.MIN_PRIORITY);
        v_task.start();
    }

	// ---------------------------- members ----------------------------

	private static Handler handler = new Handler(Looper.getMainLooper());
}
