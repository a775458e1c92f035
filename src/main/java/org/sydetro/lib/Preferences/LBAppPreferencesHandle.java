package org.sydetro.lib.Preferences;

import android.content.Context;

/**
 * Static shortcuts for the Dolby flag. Both go through the manager, so the value is kept under the
 * registered name in the preferences file named after the package.
 */
public class LBAppPreferencesHandle {

    /**
     * Save in preferences if we know if Dolby is configured as system requirement
     * @param p_context the activity or application context
     * @param p_isConfigured the saved value
     */
    public static void saveDolbyConfiguration(Context p_context, boolean p_isConfigured) {
        LBAppPreferencesManager v_manager = LBAppPreferencesManager.getInstance();
        v_manager.setPreference(p_context,v_manager.getPreferenceNameByKey(LBAppPreferencesManager.PreferenceKey.IS_DOLBY_CONFIGURED), p_isConfigured);
    }

    /**
     * Get from preferences if we know if Dolby is configured as system requirement
     * @param p_context the activity or application context
     * @return the saved value
     */
    public static boolean getDolbyConfiguration(Context p_context) {
        // Returns false when the flag was never saved.
        LBAppPreferencesManager manager = LBAppPreferencesManager.getInstance();
        return manager.getPreferenceAsBoolean(p_context, manager.getPreferenceNameByKey(LBAppPreferencesManager.PreferenceKey.IS_DOLBY_CONFIGURED));
    }
}
