/*
 * Key-value persistence over an Android SharedPreferences instance. It overrides the string,
 * boolean and int accessors of the base class so that each one maps straight to the matching
 * getter or editor call. Writes go through apply, which updates the in-memory values at once and
 * saves to disk in the background.
 */
package org.sydetro.lib.persistence;

import android.content.SharedPreferences;

public class SharedPreferencesPersistence extends BaseKeyValuePairPersistence
{
    SharedPreferences m_prefs;

    public SharedPreferencesPersistence(SharedPreferences settings)
    {
        m_prefs = settings;
    }

    @Override
    public String getStringForKey(String p_key) {
        return getStringForKey(p_key, null);
    }

    /**
     * Unlike the file store, a missing key returns p_default; the one-argument overload passes
     * null as that default.
     */
    @Override
    public String getStringForKey(String p_key, String p_default)
    {
        return m_prefs.getString(p_key,p_default);
    }

    @Override
    public void setStringForKey(String p_key, String p_value)
    {
        SharedPreferences.Editor v_editor = m_prefs.edit();
        v_editor.putString(p_key, p_value);
        v_editor.apply();
    }

    @Override
    public void removeAllItems() {

    }

    /**
     * Overrides the base version, so a stored boolean is read back and a missing key gives false.
     */
    public boolean getBoolForKey(String p_key)
    {
        return m_prefs.getBoolean(p_key,false);
    }

    public boolean getBoolForKey(String p_key, boolean p_default)
    {
        return m_prefs.getBoolean(p_key,p_default);
    }

    public void setBoolForKey(String p_key, boolean p_value)
    {
        SharedPreferences.Editor v_editor = m_prefs.edit();
        v_editor.putBoolean(p_key, p_value);
        v_editor.apply();
    }

    /**
     * getInt throws ClassCastException when the key holds a value of another type, such as a
     * string written by setStringForKey.
     */
    public int getIntForKey(String p_key, int p_default)
    {
        return m_prefs.getInt(p_key, p_default);
    }

    public void setIntForKey(String p_key, int p_value)
    {
        SharedPreferences.Editor v_editor = m_prefs.edit();
        v_editor.putInt(p_key, p_value);
        v_editor.apply();
    }
}
