/*
 * Forwards reads and writes of keyed UI state straight to native calls and adds no logic of its
 * own. Each getter passes the key together with the caller's default, and the one setter stores a
 * boolean, so strings can be read here but only booleans written.
 */
package com.obtenix.android.dgn;

/**
 * Reads and writes the abstract UI state. The values live in the native library, so every manager
 * sees the same values, and the JavaScript UI reads what the app sets.
 */
public class AbstractUiStateManager
{
    public String getValue(String key, String defaultValue)
    {
        return getStringValueJni(key, defaultValue);
    }

    public boolean getValue(String key, boolean defaultValue)
    {
        return getBooleanValueJni(key, defaultValue);
    }

    public void setValue(String key, boolean value)
    {
        setBooleanValueJni(key, value);
    }

    private native String  getStringValueJni(String key, String defaultValue);
    private native boolean getBooleanValueJni(String key, boolean defaultValue);
    private native void    setBooleanValueJni(String key, boolean value);
}
