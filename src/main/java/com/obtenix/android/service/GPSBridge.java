/*
 * Forwards every location fix to native code, unfiltered, as plain values.
 */
package com.obtenix.android.service;

import android.location.Location;
import android.location.LocationListener;

/**
 * Hands each location fix to the native library.
 */
public class GPSBridge implements LocationListener
{
    @Override
    public void onLocationChanged(Location location)
    {
        // hasAltitude goes along with altitude because getAltitude gives 0.0 when the fix has
        // none; time is in milliseconds since the Unix epoch.
        onLocationChangedJni(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.hasAltitude(),
                location.getAccuracy(), location.getTime());
    }

    private native void onLocationChangedJni(double latitude, double longitude, double altitude, boolean hasAltitude, float accuracy, long time);
}
