/*
 * Typed key/value access over a BaseKeyValuePairPersistence store, plus "maps": JSON objects saved
 * as strings under one key, each holding named int, float, bool, string or string-list values. Map
 * reads parse the stored string and return the caller's default when the map, the key or valid
 * JSON is missing. Map writes read the whole JSON string, change one entry and write the whole
 * string back. A subclass must assign m_prefs in init before any other call. The class also
 * converts between separator-joined strings and sets.
 */
package org.sydetro.lib.bookshelf.user;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sydetro.lib.persistence.BaseKeyValuePairPersistence;
import org.sydetro.lib.util.aws.JSONUtils;

public abstract class BasePreferencesController{
	private final static String TAG = "BasePreferencesController";
	
	/**
	 * Null until a subclass's init assigns it, so every accessor throws NullPointerException
	 * before then.
	 */
	protected BaseKeyValuePairPersistence m_prefs;
	
	public abstract void init(Context p_context);
	
    public boolean getBoolForKey(String p_key, boolean p_default){
    	return m_prefs.getBoolForKey(p_key, p_default);
    }

    public void setBoolForKey(String p_key, boolean p_value){
    	m_prefs.setBoolForKey(p_key, p_value);
    }

    public int getIntForKey(String p_key, int p_default){
    	return m_prefs.getIntForKey(p_key, p_default);
    }

    public void setIntForKey(String p_key, int p_value){
    	m_prefs.setIntForKey(p_key, p_value);
    }

    public String getStringForKey(final String p_name, final String p_default){
    	return m_prefs.getStringForKey(p_name, p_default);
    }

    public void setStringForKey(String p_name, String p_value){
    	m_prefs.setStringForKey(p_name, p_value);
    }
    
	public int getIntFromMap(String p_map, String p_key, int p_default){
		JSONObject v_jsonObject = null;
		String v_mapJson = null;

		try{
			// An exception from the store read is logged and handled like a missing map, so
			// p_default is returned.
			v_mapJson = getStringForKey(p_map, null);
		} catch (Exception e) {
			Log.e(TAG, TAG+"::getIntFromMap - Unable to create json from string.");
		}

		if(v_mapJson != null){
			try {
				v_jsonObject = new JSONObject(v_mapJson);
			} catch (JSONException e) {
				Log.e(TAG, TAG+"::getIntFromMap - Unable to create json from string.");
			}

			if(v_jsonObject != null){
				// optInt also returns p_default when the stored value cannot be read as an int.
				p_default = v_jsonObject.optInt(p_key, p_default);
			}
		}
		return p_default;
	}

	/**
	 * If the stored string is not valid JSON, nothing is written, so the map's other entries are
	 * not lost.
	 */
	public void saveIntToMap(String p_map, String p_key, int p_value){
		String v_mapJson = getStringForKey(p_map, null);
		JSONObject v_jsonObject = null;

		if(v_mapJson == null){
			v_jsonObject = new JSONObject();
		}
		else{
			try {
				v_jsonObject = new JSONObject(v_mapJson);
			} catch (JSONException e) {
				Log.e(TAG, TAG+"::saveIntToMap - Unable to create json from string in SharedPreferences.");
				return;
			}
		}
		try {
			v_jsonObject.put(p_key, p_value);

			String v_jsonStr = v_jsonObject.toString();
			setStringForKey(p_map, v_jsonStr);
		} catch (JSONException e) {
			Log.e(TAG, String.format(TAG+"::saveIntToMap - Unable to put value %d into json for key %s.", p_value, p_key));
		}
	}
	
	public String getStringFromMap(String p_map, String p_key, String p_default){
        String v_mapJson = getStringForKey(p_map, null);
        JSONObject v_jsonObject = null;
        
        if(v_mapJson != null){
        	try {
				v_jsonObject = new JSONObject(v_mapJson);
			} catch (JSONException e) {
				Log.e(TAG, TAG+"::getStringFromMap - Unable to create json from string in SharedPreferences.");
			}
			
			if(v_jsonObject != null){
				// optString returns a non-string value in its string form rather than the default.
				p_default = v_jsonObject.optString(p_key, p_default);
			}
        }
        return p_default;
	}
	
	/**
	 * This method and setStringListToMap are synchronized, so concurrent calls to either on one
	 * instance cannot interleave their read-modify-write and drop an update; the other save
	 * methods are not synchronized.
	 */
	public synchronized void saveStringToMap(String p_map, String p_key, String p_value){
        String v_mapJson = getStringForKey(p_map, null);
        JSONObject v_jsonObject = null;
        
        if(v_mapJson == null){
        	v_jsonObject = new JSONObject();
        }
        else{
        	try {
				v_jsonObject = new JSONObject(v_mapJson);
			} catch (JSONException e) {
				Log.e(TAG, TAG+"::saveStringToMap - Unable to create json from string in SharedPreferences.");
				// Unlike the int, float and bool savers, invalid stored JSON is replaced by a new
				// object, which discards the map's other entries.
				v_jsonObject = new JSONObject();
			}
        }

		try {
			v_jsonObject.put(p_key, p_value);

			String v_jsonStr = v_jsonObject.toString();
			setStringForKey(p_map, v_jsonStr);
		} catch (JSONException e) {
			Log.e(TAG, String.format(TAG+"::saveStringToMap - Unable to put value %s into json for key %s.", p_value, p_key));
		}
	}
	
	public Map<String, String> getMapForKey(String p_key){
		Map<String, String> v_map = new HashMap<String, String>();
		try
		{
			// This read goes through the UserPreferencesController singleton, not m_prefs,
			// whatever the subclass. A missing key returns the default, which JSONObject cannot
			// parse, and any exception leaves the empty map.
			String v_mapStr = UserPreferencesController.sharedInstance().getStringForKey(p_key, "");
			JSONObject v_jsonMap = new JSONObject(v_mapStr);
			v_map = JSONUtils.json2map(v_jsonMap);
		}
		catch (Exception e)
		{
			Log.e(TAG, TAG+"::getMapForKey - Failed to create Map from stored string");
		}
		return v_map;
	}
	
	public float getFloatFromMap(String p_map, String p_key, float p_default){
        String v_mapJson = getStringForKey(p_map, null);
		JSONObject v_jsonObject = null;

		if(v_mapJson != null){
			try {
				v_jsonObject = new JSONObject(v_mapJson);
			} catch (JSONException e) {
				Log.e(TAG, TAG+"::getFloatFromMap - Unable to create json from string in SharedPreferences.");
			}

			if(v_jsonObject != null){
				// optDouble returns a double that is narrowed to float; the float default is
				// widened for the call.
				p_default = (float)v_jsonObject.optDouble(p_key, p_default);
			}
		}
		return p_default;
	}
	
	public void saveFloatToMap(String p_map, String p_key, float p_value){
		String v_mapJson = getStringForKey(p_map, null);
		JSONObject v_jsonObject = null;

		if(v_mapJson == null){
			v_jsonObject = new JSONObject();
		}
		else{
			try {
				v_jsonObject = new JSONObject(v_mapJson);
			} catch (JSONException e) {
				Log.e(TAG, TAG+"::saveFloatToMap - Unable to create json from string in SharedPreferences.");
				return;
			}
		}

		try {
			// Widening keeps the float's exact binary value, so 0.1f is written as
			// 0.10000000149011612. NaN or infinite values make put throw, and then nothing is
			// saved.
			double v_valueInDouble = p_value;
			v_jsonObject.put(p_key, v_valueInDouble);
			
			String v_jsonStr = v_jsonObject.toString();
			setStringForKey(p_map, v_jsonStr);
		} catch (JSONException e) {
			Log.e(TAG, String.format(TAG+"::saveFloatToMap - Unable to put value %f into json for key %s.", p_value, p_key));
		}
	}
	
	public boolean getBoolFromMap(String p_map, String p_key, boolean p_default){
		JSONObject v_jsonObject = null;
		String v_mapJson = getStringForKey(p_map, null);

		if(v_mapJson != null){
			try {
				v_jsonObject = new JSONObject(v_mapJson);
			} catch (JSONException e) {
				Log.e(TAG, TAG+"::getBoolFromMap - Unable to create json from string in SharedPreferences.");
			}

			if(v_jsonObject != null){
				// optBoolean also accepts the strings "true" and "false".
				p_default = v_jsonObject.optBoolean(p_key, p_default);
			}
		}
		return p_default;
	}

	public void saveBoolToMap(String p_map, String p_key, boolean p_value){
		String v_mapJson = getStringForKey(p_map, null);
		JSONObject v_jsonObject = null;

		if(v_mapJson == null){
			v_jsonObject = new JSONObject();
		}
		else{
			try {
				v_jsonObject = new JSONObject(v_mapJson);
			} catch (JSONException e) {
				Log.e(TAG, TAG+"::saveBoolToMap - Unable to create json from string in SharedPreferences.");
				// The same rule as saveIntToMap applies: unparseable stored JSON is left as it is.
				return;
			}
		}
		try {
			v_jsonObject.put(p_key, p_value);

			String v_jsonStr = v_jsonObject.toString();
			setStringForKey(p_map, v_jsonStr);
		} catch (JSONException e) {
			Log.e(TAG, String.format(TAG+"::saveBoolToMap - Unable to put value %b into json for key %s.", p_value, p_key));
		}
	}
	
	public Set<String> getStringAsSet(String p_str, String p_separator){
		 // split treats p_separator as a regular expression and drops trailing empty strings. The
		 // set then collapses duplicates and loses order, so "a,b,a," split on "," gives {a, b}.
		 String[] v_fieldsList = p_str.split(p_separator);
		 Set<String> v_myStringSet = new HashSet<String>(Arrays.asList(v_fieldsList));
		 return v_myStringSet;
	}
	
	public String getSetAsString(Set<String> p_set, String p_separator){
		 StringBuilder v_strBuilder = new StringBuilder();
		 // A separator follows every element, including the last: {a, b} becomes "a,b," in the
		 // set's iteration order. getStringAsSet drops that trailing piece when it reads the
		 // string back.
		 for(final String v_str : p_set){
			 v_strBuilder.append(v_str).append(p_separator);
		 }
		 final String v_strFields = v_strBuilder.toString();

		 return v_strFields;
	 }
	 
    public synchronized void setStringListToMap(String p_map, String p_key, List<String> p_list){
        String v_mapJson = getStringForKey(p_map, null);
        JSONObject v_jsonObject = null;
        
        if(v_mapJson == null){
        	v_jsonObject = new JSONObject();
        }
        else{
        	try {
				v_jsonObject = new JSONObject(v_mapJson);
			} catch (JSONException e) {
				Log.e(TAG, TAG+"::setStringListToMap - Unable to create json from string in SharedPreferences.");
				// As in saveStringToMap, unparseable stored JSON is replaced, so the map's other
				// entries are lost.
				v_jsonObject = new JSONObject();
			}
        }

		try {
			// The list is stored as a JSON array under p_key and replaces any earlier value for
			// that key.
			JSONArray v_array = new JSONArray(p_list);
			
			v_jsonObject.put(p_key, v_array);
			String v_jsonStr = v_jsonObject.toString();
			setStringForKey(p_map, v_jsonStr);
		} catch (JSONException e) {
			Log.e(TAG, String.format(TAG+"::setStringListToMap - Unable to put value into json for key %s.", p_key));
		}
	}

    public String[] getStringListFromMap(String p_map, String p_key, String[] p_default){
        String v_mapJson = getStringForKey(p_map, null);
        JSONObject v_jsonObject = null;

        if(v_mapJson != null){
        	try {
				v_jsonObject = new JSONObject(v_mapJson);
			} catch (JSONException e) {
				Log.e(TAG, TAG+"::getStringListFromMap - Unable to create json from string in SharedPreferences.");
			}

			if(v_jsonObject != null){
				try {
					// getJSONArray throws when the key is absent or its value is not an array; the
					// catch below then keeps p_default.
					JSONArray v_array = v_jsonObject.getJSONArray(p_key);
					
					if(v_array != null){
						String[] v_ret = new String[v_array.length()];
						for(int i = 0; i < v_array.length(); ++i){
							// Each element must be a string, as setStringListToMap writes them;
							// any other type throws ClassCastException, which is not caught here.
							v_ret[i] = (String) v_array.get(i);
						}
						p_default = v_ret;
					}
				} 
				catch (JSONException e) {
					Log.e(TAG, TAG+"::getStringListFromMap - Unable to create json from string in SharedPreferences.");
				}
			}
        }
        return p_default;
    }

    public void removeAllItems(){
    	// Maps are ordinary string entries in the store, so they are cleared along with everything
    	// else.
    	m_prefs.removeAllItems();
    }
}
