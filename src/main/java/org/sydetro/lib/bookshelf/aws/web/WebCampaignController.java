/*
 * Fetches campaign data from the web service and caches successful answers in the local DB layer.
 * getCampaignList hands GetCampaignListTask to scanTableFromDB, while getCampaignDetails reads one
 * campaign by id through getItemFromDB. Both tasks parse the response as JSON and cache it only
 * when it reports success and m_bypassCache is false. On a parse error they return a failure
 * response built by JSONUtils instead of throwing.
 */
package org.sydetro.lib.bookshelf.aws.web;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.sydetro.lib.bookshelf.aws.db.DBCache;
import org.sydetro.lib.util.aws.JSONUtils;

public class WebCampaignController extends WebServiceController {
    private static final String TAG = "DBInterface.WebCampaignController";

    private static final String K_GET_CAMPAIGN_LIST_URL = "campaign/getCampaignList";
    private static final String K_GET_CAMPAIGN_DETAILS_URL = "campaign/getCampaignDetails";

    public static final String K_CAMPAIGN_TABLE_NAME = "ProductCampaign";
    public static final String K_CAMPAIGN_DETAILS_TABLE_NAME = "CampaignDetails";

    /**
     * Hash key under which detail rows are cached and looked up.
     */
    public static final String K_CAMPAIGN_DETAILS_HASH_KEY = "campaignId";

    public static final String K_CAMPAIGN_LIST_DTO_NAME = "campaignDTOList";

    public static JSONObject getCampaignList() {
        return scanTableFromDB(K_CAMPAIGN_TABLE_NAME, K_CAMPAIGN_LIST_DTO_NAME, new GetCampaignListTask());
    }

    public static JSONObject getCampaignDetails(String p_campaignId) {
        return getItemFromDB(K_CAMPAIGN_DETAILS_TABLE_NAME, K_CAMPAIGN_DETAILS_HASH_KEY, p_campaignId);
    }

    public static class GetCampaignListTask extends WebServiceDBTask {
        @Override
        protected JSONObject doInBackground(String... params) {
            // The list request is sent with no parameters.
            String v_jsonStr = WebServiceController.get(K_GET_CAMPAIGN_LIST_URL, null, null);
            // This empty object is replaced either by the parsed response or, on error, by a
            // failure response.
            JSONObject v_jsonObject = new JSONObject();
            try {
                v_jsonObject = new JSONObject(v_jsonStr);

                if(!m_bypassCache && JSONUtils.getSuccess(v_jsonObject)) {
                    cacheScannedTable(v_jsonObject, K_CAMPAIGN_TABLE_NAME);
                }
            } catch (JSONException e) {
                Log.d(TAG, "Failed to execute GetCampaignListTask.");
                v_jsonObject = JSONUtils.createResponseJSON("", "", false);
            }
            return v_jsonObject;
        }
    }

    public static class GetCampaignDetailsTask extends WebServiceDBTask {
        @Override
        protected JSONObject doInBackground(String... params) {
            // params[0] must hold the campaign id; a call with no arguments throws
            // ArrayIndexOutOfBoundsException here, outside the try.
            String p_hashKey = params[0];

            Map<String, String> p_parameters = new HashMap<>();
            p_parameters.put("CampaignId", p_hashKey);
            String v_jsonStr = WebServiceController.get(K_GET_CAMPAIGN_DETAILS_URL, p_parameters, null);
            JSONObject v_jsonObject = new JSONObject();
            try {
                v_jsonObject = new JSONObject(v_jsonStr);

                if(!m_bypassCache && JSONUtils.getSuccess(v_jsonObject)) {
                    // Only the "content" string is cached, under the details table and campaignId
                    // key; optString yields an empty string when content is absent.
                    DBCache.sharedInstance().cacheGetResponse(v_jsonObject.optString("content"), K_CAMPAIGN_DETAILS_TABLE_NAME, K_CAMPAIGN_DETAILS_HASH_KEY, "");
                }
            } catch (JSONException e) {
                Log.d(TAG, "Failed to execute GetProductDetailsTask.");
                v_jsonObject = JSONUtils.createResponseJSON("", "", false);
            } catch(Exception e) {
                Log.d(TAG, e.getMessage());
                v_jsonObject = JSONUtils.createResponseJSON("", "", false);
            }

            return v_jsonObject;
        }
    }
}
