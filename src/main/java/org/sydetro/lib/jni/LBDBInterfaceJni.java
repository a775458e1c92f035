/*
 * Static entry points for native code that delegate product, pack, subscription, campaign and
 * server-status queries to the web controllers and return their JSON results unchanged. Two
 * helpers turn JSON text into org.json objects, falling back to an empty or wrapped result instead
 * of throwing.
 */
package org.sydetro.lib.jni;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sydetro.lib.bookshelf.aws.web.WebCampaignController;
import org.sydetro.lib.bookshelf.aws.web.WebPackController;
import org.sydetro.lib.bookshelf.aws.web.WebProductController;
import org.sydetro.lib.bookshelf.aws.web.WebServiceController;
import org.sydetro.lib.bookshelf.aws.web.WebSubscriptionController;

public class LBDBInterfaceJni {

	public static JSONObject getProductResources(String p_productId) {
		return WebProductController.getProductResources(p_productId);
	}

	public static float getPriceFromTablePrice(final String p_productId) {
		return WebProductController.getPriceFromTablePrice(p_productId);
	}

	public static JSONObject getProductResourcesBypassCache(String p_productId) {
		return WebProductController.getProductResourcesBypassCache(p_productId);
	}

	public static void incrementVersionFromCache(String p_productId) {
		WebProductController.incrementVersionFromCache(p_productId);
	}

	public static boolean isServerAlive() {
		return WebServiceController.isServerAlive();
	}

	public static JSONObject getProductDetails(String p_productId,
			String p_language) {
		return null;
	}

	public static JSONObject getProductList(String p_Language) {
		return null;
	}

	public static JSONObject getPackList() {
		return WebPackController.getPackList();
	}

	public static JSONObject getSubscriptionList() {
		return WebSubscriptionController.getSubscriptionList();
	}

	public static void updateCachedProductResources(String p_productId) {
		WebProductController.updateCachedProductResources(p_productId);
	}

	/**
	 * Passes an empty range key name and value, so the check is made on the hash key alone.
	 */
	public static boolean shouldUpdate(String p_tableName, String p_hashKeyName, String p_hashKeyValue)
	{
		return WebServiceController.shouldUpdate(p_tableName, p_hashKeyName, p_hashKeyValue, "", "");
	}

	public static JSONObject getCampaignList() {
		return WebCampaignController.getCampaignList();
	}
	
	public static JSONObject getCampaignDetails(final String p_campaignId) {
		return WebCampaignController.getCampaignDetails(p_campaignId);
	}
	
	/**
	 * Starts from an empty object, so malformed text returns {} after the stack trace is printed.
	 */
	public static JSONObject toJsonObject(String p_jsonString) {
		JSONObject v_ret = new JSONObject();
		try {
			v_ret = new JSONObject(p_jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return v_ret;
	}
	
	public static JSONArray toJsonArray(String p_jsonString)
	{
		JSONArray v_ret = new JSONArray();
		try {
			v_ret = new JSONArray(p_jsonString);
		} catch (JSONException e) {
			// Text that is not a JSON array is kept as a single string element: "abc" gives
			// ["abc"] and "" gives an empty array, while "[1,2]" parses normally above.
			if(!p_jsonString.isEmpty())
			{
				v_ret.put(p_jsonString);
			}
		}
		return v_ret;
	}

}
