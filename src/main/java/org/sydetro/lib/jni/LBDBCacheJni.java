package org.sydetro.lib.jni;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sydetro.lib.bookshelf.aws.db.DBCache;
import org.sydetro.lib.util.aws.JSONUtils;

/**
 * init hands the Context to the shared DBCache. The other calls forward to it; a scan response
 * is stored as its content's list, as DBCache reads it back.
 */
public class LBDBCacheJni {

	public static void init(final Context p_context)
	{
		DBCache.sharedInstance().setContext(p_context);
	}

	/**
	 * The response is passed on as JSON text. The key names tell DBCache which fields identify the
	 * cached item.
	 */
	public static void cacheGetResponse(JSONObject p_response, String p_tableName, String p_hashKeyName, String p_rangeKeyName)
	{
		DBCache.sharedInstance().cacheGetResponse(p_response.toString(), p_tableName, p_hashKeyName, p_rangeKeyName);
	}

	public static JSONObject getGetResponseFromCache(String p_tableName, String p_hashKeyName, String p_hashKeyValue, String p_rangeKeyName, String p_rangeKeyValue)
	{
		return DBCache.sharedInstance().getGetResponseFromCache(p_tableName, p_hashKeyName, p_hashKeyValue, p_rangeKeyName, p_rangeKeyValue);
	}

	public static void cacheScanResponse(JSONObject p_response, String p_tableName)
	{
		DBCache.sharedInstance().cacheScanResponse(JSONUtils.extractContentFromResponse(p_response), p_tableName);
	}

	public static JSONArray getScanResponseFromCache(String p_tableName)
	{
		return DBCache.sharedInstance().getScanResponseFromCache(p_tableName);
	}

}
