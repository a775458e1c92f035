/*
 * Reads the subscription table through WebServiceController's cache-first scan.
 * getSubscriptionList passes a fresh GetSubscriptionListTask to scanTableFromDB, and
 * updateCachedTable also creates that task for background refreshes of the Subscription table.
 */
package org.sydetro.lib.bookshelf.aws.web;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.sydetro.lib.util.aws.JSONUtils;

public class WebSubscriptionController extends WebServiceController
{
	public static final String	K_SUBSCRIPTION_TABLE_NAME	= "Subscription";

    public static final String K_SUBSCRIPTION_LIST_DTO_NAME = "subscriptionDTOList";

    private static final String K_GET_SUBSCRIPTION_LIST_URL = "subscription/getSubscriptionList";

	private static final String 	TAG = "DBInterface.WebSubscriptionController";
    
    /**
     * Takes no arguments, so the task is executed with an empty argument list.
     */
    public static JSONObject getSubscriptionList()
    {
        return WebSubscriptionController.scanTableFromDB(K_SUBSCRIPTION_TABLE_NAME,
        		K_SUBSCRIPTION_LIST_DTO_NAME, new WebSubscriptionController.GetSubscriptionListTask());
    }
    
    /**
     * Fetches the full subscription list with a GET and caches it through cacheScannedTable when
     * the response reports success and caching isn't bypassed.
     */
    public static class GetSubscriptionListTask extends WebServiceDBTask
    {
        @Override
        protected JSONObject doInBackground(String... p_unused)
        {
            String v_jsonStr = WebServiceController.get(K_GET_SUBSCRIPTION_LIST_URL, null, null);

            JSONObject v_jsonObject = new JSONObject();

            try
            {
            	v_jsonObject = new JSONObject(v_jsonStr);
            	
            	if (!m_bypassCache && JSONUtils.getSuccess(v_jsonObject))
            	{
            		WebSubscriptionController.cacheScannedTable(v_jsonObject, K_SUBSCRIPTION_TABLE_NAME);
            	}
            }
            catch (JSONException e)
            {
            	Log.d(TAG, "Failed to execute GetSubscriptionListTask.");
            	// A response that isn't valid JSON, such as the empty string from failed retries,
            	// becomes a failure response instead of null.
            	v_jsonObject = JSONUtils.createResponseJSON("","", false);
            }
            
            return v_jsonObject;
        }
    }
}
