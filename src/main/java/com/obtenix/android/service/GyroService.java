/*
 * Keeps the rotation-vector sensor registered for the listeners that may receive readings: a
 * listener is registered with the SensorManager only when the service is started, the activity is
 * not paused and the device has the sensor. Listeners stay in the list across pauses, so resume
 * and start register them all again. initialize must run before anything else.
 */
package com.obtenix.android.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the device orientation sensor's readings to the registered listeners while the service is
 * started and the activity is not paused.
 */
public final class GyroService
{
    private static SensorManager s_sensorManager;
    private static boolean s_started = false;
    private static boolean s_paused = false;
    private static final List<DgnViewGyroBridge> s_listeners = new ArrayList<DgnViewGyroBridge>();

    private GyroService()
    {
    }

    public static void initialize(Context context)
    {
        s_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static void start()
    {
        s_started = true;
        for (DgnViewGyroBridge listener : s_listeners)
            listen(listener);
    }

    public static boolean isAvailable()
    {
        return getSensor() != null;
    }

    public static void onActivityPaused()
    {
        s_paused = true;
        for (DgnViewGyroBridge listener : s_listeners)
            s_sensorManager.unregisterListener(listener);
    }

    public static void onActivityResumed()
    {
        s_paused = false;
        for (DgnViewGyroBridge listener : s_listeners)
            listen(listener);
    }

    public static void registerListener(DgnViewGyroBridge listener)
    {
        // A listener already in the list is ignored, so it is never registered with the sensor
        // twice.
        if (s_listeners.contains(listener))
            return;
        s_listeners.add(listener);
        listen(listener);
    }

    public static void unregisterListener(DgnViewGyroBridge listener)
    {
        // The sensor registration is removed only for a listener that was in the list.
        if (s_listeners.remove(listener))
            s_sensorManager.unregisterListener(listener);
    }

    private static Sensor getSensor()
    {
        return s_sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    private static void listen(DgnViewGyroBridge listener)
    {
        // A listener registered before start is only stored, and start registers it later;
        // SENSOR_DELAY_GAME sets the reading rate.
        if (s_started && !s_paused && isAvailable())
            s_sensorManager.registerListener(listener, getSensor(), SensorManager.SENSOR_DELAY_GAME);
    }
}
