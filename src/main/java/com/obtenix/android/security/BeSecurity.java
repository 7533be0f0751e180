/*
 * Passes an application context to the native security layer through static members only; the
 * private constructor prevents instances.
 */
package com.obtenix.android.security;

import android.content.Context;

/**
 * The native security layer of the framework.
 */
public final class BeSecurity
{
    private BeSecurity()
    {
    }

    /**
     * Hands the application context to the native security layer.
     */
    public static void initialize(Context context)
    {
        // Even when given an activity, only its application context reaches native code.
        initializeJni(context.getApplicationContext());
    }

    private static native void initializeJni(Context applicationContext);
}
