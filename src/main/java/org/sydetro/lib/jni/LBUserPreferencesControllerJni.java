/*
 * Static bridge over the UserPreferencesController singleton. Each method forwards its arguments
 * unchanged and returns the controller's result, so storage, defaults and persistence are all
 * decided in that controller. There are two families: plain key accessors for strings, booleans
 * and ints, and map accessors that also take a map name and add floats. No state is kept here, so
 * calls may come in any order.
 */
package org.sydetro.lib.jni;

import org.sydetro.lib.bookshelf.user.UserPreferencesController;

public class LBUserPreferencesControllerJni
{
    public static void setStringForKey(String p_key, String p_value)
    {
        UserPreferencesController.sharedInstance().setStringForKey(p_key, p_value);
    }

    public static void setBoolForKey(String p_key, boolean p_value)
    {
        UserPreferencesController.sharedInstance().setBoolForKey(p_key, p_value);
    }

    public static void setIntForKey(String p_key, int p_value)
    {
        UserPreferencesController.sharedInstance().setIntForKey(p_key, p_value);
    }

    /**
     * The default is handed to the controller rather than applied here, so the controller decides
     * what a missing key returns.
     */
    public static String getStringForKey(String p_key, String p_defaultValue)
    {
        return UserPreferencesController.sharedInstance().getStringForKey(p_key, p_defaultValue);
    }

    public static boolean getBoolForKey(String p_key, boolean p_defaultValue)
    {
        return UserPreferencesController.sharedInstance().getBoolForKey(p_key, p_defaultValue);
    }

    public static int getIntForKey(String p_key, int p_defaultValue)
    {
        return UserPreferencesController.sharedInstance().getIntForKey(p_key, p_defaultValue);
    }

    /**
     * Map reads take the map name first and the key second, the same order the matching save
     * method uses.
     */
    public static int getIntFromMap(String p_mapName, String p_key, int p_defaultValue)
    {
        return UserPreferencesController.sharedInstance().getIntFromMap( p_mapName, p_key, p_defaultValue );
    }

    /**
     * Pairs with getIntFromMap: both pass the map name and key in the same positions, so the same
     * two strings must be used to read back what is saved here.
     */
    public static void saveIntToMap(String p_mapName, String p_key, int p_value)
    {
        UserPreferencesController.sharedInstance().saveIntToMap( p_mapName, p_key, p_value );
    }

    public static String getStringFromMap(String p_mapName, String p_key, String p_defaultValue)
    {
        return UserPreferencesController.sharedInstance().getStringFromMap( p_mapName, p_key, p_defaultValue );
    }

    public static void saveStringToMap(String p_mapName, String p_key, String p_value)
    {
        UserPreferencesController.sharedInstance().saveStringToMap( p_mapName, p_key, p_value );
    }

    /**
     * Floats exist only in the map family; there is no plain key float accessor here.
     */
    public static float getFloatFromMap(String p_mapName, String p_key, float p_defaultValue)
    {
        return UserPreferencesController.sharedInstance().getFloatFromMap( p_mapName, p_key, p_defaultValue );
    }

    public static void saveFloatToMap(String p_mapName, String p_key, float p_value)
    {
        UserPreferencesController.sharedInstance().saveFloatToMap( p_mapName, p_key, p_value );
    }

    public static boolean getBoolFromMap(String p_mapName, String p_key, boolean p_defaultValue)
    {
        return UserPreferencesController.sharedInstance().getBoolFromMap( p_mapName, p_key, p_defaultValue );
    }

    public static void saveBoolToMap(String p_mapName, String p_key, boolean p_value)
    {
        UserPreferencesController.sharedInstance().saveBoolToMap( p_mapName, p_key, p_value );
    }
}
