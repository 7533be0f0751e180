/*
 * Static holder of the system LocationManager and a list of GPSBridge listeners. initialize must
 * run before any other method, and registered listeners get updates only between beginTracking and
 * endTracking.
 */
package com.obtenix.android.service;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the device location with every enabled provider but the passive one, which repeats the
 * others' fixes, and hands the updates to the registered listeners.
 */
public final class GPSService
{
    private static LocationManager s_locationManager;
    /**
     * Neither synchronized nor checked for duplicates, so a listener registered twice is in the
     * list twice.
     */
    private static final List<GPSBridge> s_listeners = new ArrayList<GPSBridge>();

    private GPSService()
    {
    }

    public static void initialize(Context context)
    {
        s_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void registerListener(GPSBridge listener)
    {
        s_listeners.add(listener);
    }

    /**
     * @param minDistance Least distance in meters between two updates
     */
    public static void beginTracking(int minDistance)
    {
        // A minTime of 0 leaves only the distance limit, and the main looper delivers the
        // callbacks on the main thread, whichever thread calls this.
        for (String provider : s_locationManager.getProviders(true))
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                for (GPSBridge listener : s_listeners)
                    s_locationManager.requestLocationUpdates(provider, 0, minDistance, listener, Looper.getMainLooper());
    }

    public static void endTracking()
    {
        // removeUpdates drops the listener from every provider at once.
        for (GPSBridge listener : s_listeners)
            s_locationManager.removeUpdates(listener);
    }

    public static boolean anyProvidersEnabled()
    {
        return !s_locationManager.getProviders(true).isEmpty();
    }
}
