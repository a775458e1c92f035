/*
 * Caches table responses as JSON text in the activity's private preferences, with one string per
 * table name. A scan response overwrites that string whole, while each get response is merged into
 * the stored JSON array, replacing any item with the same hash and range key values. Get lookups
 * search that same array, so scan and get data for a table share one entry. The singleton holds
 * the preferences handle, which only setContext assigns, so setContext must be called with an
 * Activity before any read or write.
 */
package org.sydetro.lib.bookshelf.aws.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBCache {

    private static final String TAG = "DBInterface." + DBCache.class.getSimpleName();
    /**
     * Created on the first sharedInstance call and reused afterwards.
     */
    private static DBCache m_instance = null;

    private SharedPreferences m_prefs;

    public static DBCache sharedInstance() {
        if(m_instance == null) { m_instance = new DBCache(); }
        return m_instance;
    }

    /**
     * Returns null when the table has no entry or when its text does not parse as a JSON array.
     */
    public JSONArray getScanResponseFromCache(String tableName) {
        Log.d(TAG, "Getting cached scan for table " + tableName);
        String storedStr = m_prefs.getString(tableName,"");
        JSONArray ret = null;
        if(!storedStr.isEmpty()) {
            try {
                ret = new JSONArray(storedStr);
            } catch (Exception e) {
                Log.e(TAG, "Failed to create json object from cached string.");
            }
        }
        return ret;
    }

    /**
     * Returns the first item, in array order, whose hash value matches and, unless rangeKeyName is
     * empty, whose range value also matches; with hash id=7 and an empty range name, the first
     * item with id 7 is returned.
     */
    public JSONObject getGetResponseFromCache(String tableName, String hashKeyName, String hashKeyValue, String rangeKeyName, String rangeKeyValue)  {
        Log.d(TAG, "Getting cached response for item on table " + tableName);
        String storedStr = m_prefs.getString(tableName,"");
        JSONObject ret = null;
        if(!storedStr.isEmpty()) {
            try {
                JSONArray data = new JSONArray(storedStr);
                for (int i = 0; i < data.length(); i++) {
                    // An element that is not an object, or an item missing a key name, throws;
                    // that ends the search and yields null.
                    ret = (JSONObject) data.get(i);
                    if(ret.getString(hashKeyName).equals(hashKeyValue)) {
                        if(rangeKeyName.isEmpty() || ret.getString(rangeKeyName).equals(rangeKeyValue))
                        { return ret; }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to create json object from cached string.");
            }
            // Clears the last item examined, so a miss returns null rather than that item.
            ret = null;
        }
        return ret;
    }

    /**
     * A response that does not parse returns early and leaves the stored entry unchanged.
     */
    public void cacheGetResponse(String response, String tableName, String hashKeyName, String rangeKeyName) {
        Log.d(TAG, "Caching get response for table " + tableName);
        SharedPreferences.Editor editor = m_prefs.edit();
        JSONObject jsonRespone = null;
        try {
            jsonRespone = new JSONObject(response);
        } catch (JSONException e) {
            Log.e(TAG, String.format("Failed to store getResponse (%s,%s) for table %s",hashKeyName,rangeKeyName,tableName));
            return;
        }
        JSONArray data = null;
        String storedStr = m_prefs.getString(tableName, "");
        if(storedStr.isEmpty()) {
            data = new JSONArray();
            data.put(jsonRespone);
        } else {
            try {
                data = new JSONArray(storedStr);
                // Removing and then appending moves a replaced item to the end of the array.
                int objIndex = alreadyInCache(data, jsonRespone, hashKeyName, rangeKeyName);
                if(objIndex > -1) { data = removeObjectAtIndex(data, objIndex); }
                data.put(jsonRespone);
            } catch (Exception e) {
                Log.d(TAG, "Failed to create JSONArray from stored string.");
            }
        }
        // data is null only when the stored text failed to parse, and in that case the old entry
        // is kept.
        if(data != null) {
            editor.putString(tableName, data.toString());
        }
        editor.apply();
    }

    /**
     * Stores the text unchecked and replaces the table's whole entry, including any get responses
     * merged in earlier.
     */
    public  void cacheScanResponse(String response, String tableName) {
        Log.d(TAG, "Caching scan response for table " + tableName);
        SharedPreferences.Editor editor = m_prefs.edit();
        editor.putString(tableName, response);
        editor.apply();
    }

    /**
     * @return array index if object is in cache, -1 if object not in cache
     */
    private int alreadyInCache(JSONArray data, JSONObject jsonRespone, String hashKeyName, String rangeKeyName) {
        // An exception while reading items ends the search and reports -1, so the caller appends
        // without removing anything.
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject cacheItem = data.getJSONObject(i);
                if(equalToItemAlreadyInCache(cacheItem, jsonRespone, hashKeyName, rangeKeyName)) {
                    return i;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to find object at array");
        }
        return -1;
    }

    private boolean equalToItemAlreadyInCache(JSONObject cacheItem, JSONObject jsonRespone, String hashKeyName, String rangeKeyName) throws JSONException {
        return cacheItem.getString(hashKeyName).equals(jsonRespone.getString(hashKeyName)) &&
                (rangeKeyName.isEmpty() || cacheItem.getString(rangeKeyName).equals(jsonRespone.getString(rangeKeyName)));
    }

    private JSONArray removeObjectAtIndex(JSONArray array, int objIndex) {
        JSONArray ret = new JSONArray();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject cacheItem = array.getJSONObject(i);
                if(i != objIndex) { ret.put(cacheItem); }
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to find object at array");
        }
        return ret;
    }

    public void setContext(Context context) {
        // Activity.getPreferences uses a file tied to that activity, so a cache filled from one
        // activity is not seen from another.
        m_prefs = ((Activity)context).getPreferences(Context.MODE_PRIVATE);
    }
}
