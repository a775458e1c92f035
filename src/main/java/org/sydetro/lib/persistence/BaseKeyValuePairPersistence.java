/*
 * Abstract key-value store in which each subclass must implement string access and clearing. The
 * boolean and int accessors have defaults that return false or 0 and ignore writes unless a
 * subclass overrides them.
 */
package org.sydetro.lib.persistence;

public abstract class BaseKeyValuePairPersistence
{
    public abstract String getStringForKey(String p_key);
    public abstract String getStringForKey(String p_key, String p_default);
    public abstract void setStringForKey(String p_key, String p_value);
    public abstract void removeAllItems();

    public boolean getBoolForKey(String p_key)
    {
        return false;
    }

    public boolean getBoolForKey(String p_key, boolean p_default)
    {
        return false;
    }

    public void setBoolForKey(String p_key, boolean p_value)
    {

    }

    public int getIntForKey(String p_key, int p_default)
    {
        return 0;
    }

    public void setIntForKey(String p_key, int p_value)
    {

    }
}
