package com.obtenix.android.navigator;

/**
 * App-specific Flurry Analytics constants.
 */
public class FlurryConfig {
    // App-specific Flurry key:
    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
}
