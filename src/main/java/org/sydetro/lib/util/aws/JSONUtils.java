/*
 * Builds and reads a response envelope of the form {"success": "true"|"false", "content": ...},
 * with small JSON conversion helpers. createResponseJSON wraps either raw text or a named array.
 * extractContentFromResponse reverses that: it returns the first array found in the content, or
 * else the whole content object. The two private helpers find and fetch that array.
 */
package org.sydetro.lib.util.aws;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	public static final String K_CONTENT_FIELD_NAME = "content";
	public static final String K_SUCCESS_FIELD_NAME = "success";
	
	private static final String TAG = "JSONUtils";

	public static JSONObject createResponseJSON(String p_content, String p_listFieldName, boolean p_success) {
		JSONObject v_ret = null;

		try {
			v_ret = new JSONObject();
			// Success is stored as the text "true" or "false"; getSuccess reads it back with
			// Boolean.parseBoolean.
			v_ret.put(K_SUCCESS_FIELD_NAME, (p_success ? "true" : "false"));
			
			if (p_listFieldName.isEmpty()) {
				v_ret.put(K_CONTENT_FIELD_NAME, p_content);
			} else {
				// If p_content is not a JSON array, the JSONException leaves an object that has
				// success but no content field. For example, "[1,2]" with "items" gives content
				// {"items":[1,2]}.
				JSONArray v_jsonArray = new JSONArray(p_content);
				
				JSONObject v_jsonContent = new JSONObject();
				v_jsonContent.put(p_listFieldName, v_jsonArray);
				
				v_ret.put(K_CONTENT_FIELD_NAME, v_jsonContent);
			}
		} catch (JSONException e) {
			Log.d(TAG, "Failed to create response JSON.");
		}

		return v_ret;
	}

	public static String extractContentFromResponse(JSONObject p_response) {
		String v_result = "";

		try {
			// The content is parsed again from its text. A missing field, or plain text that is
			// not a JSON object, therefore fails and gives null.
			JSONObject v_content = new JSONObject(p_response.get(K_CONTENT_FIELD_NAME).toString());
			int v_index = indexOfJSONArray(v_content);
			
			if (v_index != -1) {
				// For {"items":[1,2]} this returns "[1,2]", the array text without its field name.
				v_result = getJSONArrayAtIndex(v_content, v_index).toString();
			} else {
				v_result = v_content.toString();
			}
		} catch (JSONException e) {	
			Log.d(TAG, "Failed to extract content from response.");
			v_result = null;
		}

		return v_result;
	}
	
	public static JSONObject string2json(String p_str) {
		JSONObject v_ret;
		
		try {
			v_ret = new JSONObject(p_str);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to turn String into JSONObject.");
			// Bad input gives an empty object instead of null, so callers can chain opt calls.
			v_ret = new JSONObject();
		}
		
		return v_ret;
	}	
	
	public static String jsonArray2String(JSONArray p_jarray) {
		String v_ret = "";
		final int v_length = p_jarray.length();
		for (int i = 0; i < v_length; i++) {
			final String v_element = p_jarray.optString(i, "");
			if (!v_element.isEmpty()) {
				// Each non-empty element gets a trailing ';', so ["a","","b"] gives "a;b;".
				v_ret = v_ret.concat(v_element + ";");
			}
		}
		
		return v_ret;
	}
	
	/**
	 * Returns the position, in names() order, of the first value that is a JSONArray, or -1.
	 */
	private static int indexOfJSONArray(JSONObject p_content) {
		JSONArray v_names = p_content.names();
		// An empty object has no names
		if (v_names == null) {
			return -1;
		}
		int i = 0;
		try {
			while (i < v_names.length()) {				
				if (p_content.get(v_names.getString(i)) instanceof JSONArray) {
					break;
				}
				i++;
			}
		} catch (JSONException e) {
			Log.d(TAG, "Failed to determine if JSONObject has JSONArray.");
			i = -1;
		}
		
		// After a break, i is below the length. A full scan leaves i equal to the length, and an
		// exception sets -1; both give -1.
		return ((i < v_names.length()) ? i : -1);
	}
	
	private static JSONArray getJSONArrayAtIndex(JSONObject p_content, int p_index) {
		JSONArray v_jsonArray = null;
		
		try {
			// The name is looked up again at the same index indexOfJSONArray returned, so both
			// must use the same names() order.
			v_jsonArray = p_content.getJSONArray(p_content.names().getString(p_index));
		} catch (JSONException e) {
			Log.d(TAG, "Failed to get JSONArray at index " + p_index + " of JSONObject.");
		}
		
		return v_jsonArray;
	}
	
	public static boolean getSuccess(JSONObject p_jsonObject) {
		final String v_success = p_jsonObject.optString(K_SUCCESS_FIELD_NAME);
		// A missing field gives "", which parses as false.
		return Boolean.parseBoolean(v_success);
	}
	
	public static Map<String, String> json2map(JSONObject p_jsonObject) {
		final Map<String, String> v_map = new HashMap<String, String>(p_jsonObject.length());
		final Iterator<String> v_keys = p_jsonObject.keys();
		while (v_keys.hasNext()) {
			final String v_key = v_keys.next();
			// Values that are not strings, such as nested objects or numbers, become their JSON
			// text.
			final String v_value = p_jsonObject.optString(v_key);
			v_map.put(v_key, v_value);
		}
		return v_map;
	}
}
