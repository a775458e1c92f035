/*
 * Fetches the server's list of table versions and defines the table name and column names that
 * WebServiceController uses to cache that list and to compare versions.
 */
package org.sydetro.lib.bookshelf.aws.web;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WebTableVersionController
{
	public static final String K_TABLE_VERSION_TABLE_NAME	= "TableVersion";

	public static final String K_TABLE_NAME_COLUMN			= "tableName";
	public static final String K_VERSION_COLUMN				= "version";

    private static final String K_GET_TABLE_VERSION_LIST_URL = "tableVersion/getTableVersionList";

	private static final String TAG = "DBInterface.WebTableVersionController";
    
    /**
     * Sends a GET with no parameters and returns the parsed response; an empty or invalid response
     * yields an empty JSONObject after logging an error.
     */
    public static JSONObject getTableVersionList()
    {
        JSONObject v_jsonObject = new JSONObject();
        
        try
        {
            String v_jsonStr = WebServiceController.get(K_GET_TABLE_VERSION_LIST_URL, null, null);
            
            v_jsonObject = new JSONObject(v_jsonStr);
        }
        catch (JSONException e)
        {
        	Log.e(TAG, "Failed to get tableVersion list.");
        }
        
        return v_jsonObject;
    }
}
