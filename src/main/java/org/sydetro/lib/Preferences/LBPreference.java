/*
 * Describes one registered preference: its enum key, the name it is stored under in
 * SharedPreferences, and a type marker. The manager searches its list of these by key to find the
 * name.
 */
package org.sydetro.lib.Preferences;

public class LBPreference {

    private LBAppPreferencesManager.PreferenceKey m_preferenceKey;
    private String m_preferenceName;
    /**
     * Held as a plain Object, such as Boolean.class; the manager's typed getters and setters never
     * read it.
     */
    private Object m_preferenceType;

    public LBPreference(LBAppPreferencesManager.PreferenceKey p_preferenceKey, String p_preferenceName, Object p_preferenceType) {
        this.m_preferenceKey = p_preferenceKey;
        this.m_preferenceName = p_preferenceName;
        this.m_preferenceType = p_preferenceType;
    }

    public LBAppPreferencesManager.PreferenceKey getPreferenceKey() {
        return m_preferenceKey;
    }

    public void setPreferenceKey(LBAppPreferencesManager.PreferenceKey p_appPreference) {
        this.m_preferenceKey = p_appPreference;
    }

    public String getPreferenceName() {
        return m_preferenceName;
    }

    public void setPreferenceName(String m_preferenceName) {
        this.m_preferenceName = m_preferenceName;
    }

    public Object getPreferenceType() {
        return m_preferenceType;
    }

    public void setPreferenceType(Object p_preferenceType) {
        this.m_preferenceType = p_preferenceType;
    }
}
