/*
 * Fetches the pack list from the web service by handing scanTableFromDB a GetPackListTask together
 * with the Pack table name and the packDTOList key.
 */
package org.sydetro.lib.bookshelf.aws.web;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.sydetro.lib.util.aws.JSONUtils;

public class WebPackController extends WebServiceController {
    private static final String TAG = "DBInterface.WebPackController";

    private static final String K_GET_PACK_LIST_URL = "pack/getPackList";

    public static final String K_PACK_TABLE_NAME = "Pack";

    public static final String K_PACK_LIST_DTO_NAME = "packDTOList";

    public static JSONObject getPackList() {
        return scanTableFromDB(K_PACK_TABLE_NAME, K_PACK_LIST_DTO_NAME, new GetPackListTask());
    }

    public static class GetPackListTask extends WebServiceDBTask {
        @Override
        protected JSONObject doInBackground(String... params) {
            // The list request is sent with no parameters.
            String v_jsonStr = WebServiceController.get(K_GET_PACK_LIST_URL, null, null);
            JSONObject v_jsonObject = new JSONObject();
            try {
                v_jsonObject = new JSONObject(v_jsonStr);

                // Caching happens only for a success response when the task is not set to bypass
                // the cache; a parse error returns a JSONUtils failure response instead of
                // throwing.
                if(!m_bypassCache && JSONUtils.getSuccess(v_jsonObject)) {
                    cacheScannedTable(v_jsonObject, K_PACK_TABLE_NAME);
                }
            } catch (JSONException e) {
                Log.d(TAG, "Failed to execute GetPackListTask.");
                v_jsonObject = JSONUtils.createResponseJSON("", "", false);
            }
            return v_jsonObject;
        }
    }
}
