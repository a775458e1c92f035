package org.sydetro.lib.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed wrappers over one SharedPreferences file named after the package, so every key and type
 * shares that file.
 */
public class LBAppPreferencesManager {

    /**
     * Define all preference key
     */
    public enum PreferenceKey {
        IS_DOLBY_CONFIGURED
    }

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static LBAppPreferencesManager g_instance = null;

    // Members
    private List<LBPreference> m_preferencesList;

    // Constructor / Singleton implementation
    private LBAppPreferencesManager () {
        m_preferencesList = new ArrayList<>();
        // The list must be filled before getPreferenceNameByKey is used, because lookups only scan
        // it.
        initPreferences();
    }

    /**
     * This method allows to get teh singleton instance of LBappPreferencesManager
     * @return the singleton instance
     */
    public static LBAppPreferencesManager getInstance() {
        if (g_instance == null) {
            g_instance = new LBAppPreferencesManager();
        }
        return g_instance;
    }

    /**
     * Initialize the preferences list
     */
    private void initPreferences() {
        // Each PreferenceKey needs an entry here. A key without one maps to a null name.
        m_preferencesList.add(new LBPreference(PreferenceKey.IS_DOLBY_CONFIGURED, "isDolbyConfigured", Boolean.class));
    }

    /**
     * Get preferences name (key in shared preferences) from its key
     * @param p_key the key to join preference
     * @return the preference name in form of string, null if there is no LBPreference set with this key
     */
    public String getPreferenceNameByKey(PreferenceKey p_key)
    {
        // Find the preference
        String result = null;
        for (LBPreference v_preference : m_preferencesList) {
            // Enum constants are singletons, so identity comparison is enough. The first match
            // wins.
            if (v_preference.getPreferenceKey() == p_key) {
                result = v_preference.getPreferenceName();
                break;
            }
        }
        return result;
    }


    private static SharedPreferences getPreferences(Context context) {
        SharedPreferences result = null;
        PackageManager pm = context.getPackageManager();
        try {
            // Only the package name is used. On NameNotFoundException this returns null, so
            // setters log and drop the write and getters return null.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            result = context.getSharedPreferences(packageInfo.packageName, Context.MODE_PRIVATE);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("LBAppPreferences","invalid manifest package");
        }
        return result;
    }

    /**
     * This method allows to set a boolean type preference
     * @param p_context the activity or application context
     * @param p_key the key to save the preference
     * @param p_value the value of the preference to save for the preference key
     */
    public void setPreference(Context p_context, String p_key, boolean p_value) {
        SharedPreferences v_prefs = getPreferences(p_context);
        if (v_prefs != null) {
            // commit writes synchronously, so the caller blocks until the value is on disk.
            v_prefs.edit().putBoolean(p_key, p_value).commit();
        }
        else {
            Log.e("LBAppPreferences", "impossible to set preference value");
        }
    }

    /**
     * This method allows to get a Boolean type preference
     * @param p_context the activity or application context
     * @param p_keyName the key to join preference
     * @return the preference value in form of Boolean
     */
    public Boolean getPreferenceAsBoolean(Context p_context, String p_keyName) {
        SharedPreferences v_prefs = getPreferences(p_context);
        // A missing key reads as false, the same as a stored false. Reading a key stored with
        // another type throws ClassCastException.
        return (v_prefs == null) ? null : v_prefs.getBoolean(p_keyName, false);
    }

    /**
     * This method allows to set a float type preference
     * @param p_context the activity or application context
     * @param p_key the key to save the preference
     * @param p_value the value of the preference to save for the preference key
     */
    public void setPreference(Context p_context, String p_key, float p_value) {
        SharedPreferences prefs = getPreferences(p_context);
        if (prefs != null) {
            prefs.edit().putFloat(p_key, p_value).commit();
        }
        else {
            Log.e("LBAppPreferences","impossible to set preference value");
        }
    }

    /**
     * This method allows to get a float type preference
     * @param p_context the activity or application context
     * @param p_keyName the key to join preference
     * @return the preference value in form of float
     */
    public Float getPreferenceAsFloat(Context p_context, String p_keyName) {
        SharedPreferences prefs = getPreferences(p_context);
        // A missing key reads as 0, the same as a stored 0.
        return (prefs == null) ? null : prefs.getFloat(p_keyName,0);
    }

    /**
     * This method allows to set a interger type preference
     * @param p_context the activity or application context
     * @param p_key the key to save the preference
     * @param p_value the value of the preference to save for the preference key
     */
    public void setPreference(Context p_context, String p_key, int p_value) {
        SharedPreferences prefs = getPreferences(p_context);
        if (prefs != null) {
            prefs.edit().putInt(p_key, p_value).commit();
        }
        else {
            Log.e("LBAppPreferences","impossible to set preference value");
        }
    }

    /**
     * This method allows to get a integer type preference
     * @param p_context the activity or application context
     * @param p_keyName the key to join preference
     * @return the preference value in form of integer
     */
    public Integer getPreferenceAsInteger(Context p_context, String p_keyName) {
        SharedPreferences prefs = getPreferences(p_context);
        return (prefs == null) ? null : prefs.getInt(p_keyName,0);
    }

    /**
     * This method allows to set a long type preference
     * @param p_context the activity or application context
     * @param p_key the key to save the preference
     * @param p_value the value of the preference to save for the preference key
     */
    public void setPreference(Context p_context, String p_key, long p_value) {
        SharedPreferences prefs = getPreferences(p_context);
        if (prefs != null) {
            prefs.edit().putLong(p_key, p_value).commit();
        }
        else {
            Log.e("LBAppPreferences","impossible to set preference value");
        }
    }

    /**
     * This method allows to get a long type preference
     * @param p_context the activity or application context
     * @param p_keyName the key to join preference
     * @return the preference value in form of long
     */
    public Long getPreferenceAsLong(Context p_context, String p_keyName) {
        SharedPreferences prefs = getPreferences(p_context);
        return (prefs == null) ? null : prefs.getLong(p_keyName,0);
    }

    /**
     * This method allows to set a String type preference
     * @param p_context the activity or application context
     * @param p_key the key to save the preference
     * @param p_value the value of the preference to save for the preference key
     */
    public void setPreference(Context p_context, String p_key, String p_value) {
        SharedPreferences prefs = getPreferences(p_context);
        if (prefs != null) {
            prefs.edit().putString(p_key, p_value).commit();
        }
        else {
            Log.e("LBAppPreferences","impossible to set preference value");
        }
    }

    /**
     * This method allows to get a String type preference
     * @param p_context the activity or application context
     * @param p_keyName the key to join preference
     * @return the preference value in form of string
     */
    public String getPreferenceAsString(Context p_context, String p_keyName) {
        SharedPreferences prefs = getPreferences(p_context);
        // A missing key reads as the empty string. Null means only that the preferences file could
        // not be opened.
        return (prefs == null) ? null : prefs.getString(p_keyName,"");
    }

}
