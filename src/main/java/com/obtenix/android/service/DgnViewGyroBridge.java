/*
 * Turns rotation-vector readings into azimuth, pitch and roll relative to a reference orientation
 * and sends them to the native viewport given at construction, together with the current mode and
 * persistence flag. The caller either sets the reference or leaves it null, and then the next
 * reading becomes the reference. Mode and persistence can change between readings and take effect
 * on the next one.
 */
package com.obtenix.android.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands the device orientation, relative to a reference orientation, to one native viewport.
 */
public class DgnViewGyroBridge implements SensorEventListener
{
    private final int m_viewportHandle;
    private int m_orientationMode;
    private boolean m_persist;
    private float[] m_referenceFrameOrientation;

    public DgnViewGyroBridge(int viewportHandle, int orientationMode, boolean persist)
    {
        m_viewportHandle = viewportHandle;
        m_orientationMode = orientationMode;
        m_persist = persist;
    }

    public void SetOrientationMode(int orientationMode)
    {
        m_orientationMode = orientationMode;
    }

    public void SetPersistence(boolean persist)
    {
        m_persist = persist;
    }

    /**
     * @param rotationMatrix The 3x3 rotation matrix of the reference orientation; null makes the
     *                       next reading the reference
     */
    public void setReferenceFrameOrientation(float[] rotationMatrix)
    {
        m_referenceFrameOrientation = rotationMatrix;
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // A new matrix each time matters: this one may become the reference, and reusing it would
        // make every later reading equal to the reference.
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        if (m_referenceFrameOrientation == null)
            m_referenceFrameOrientation = rotationMatrix;

        // azimuth, pitch and roll in radians, relative to the reference orientation
        float[] angles = new float[3];
        // getAngleChange measures the rotation from the reference to this reading; a quarter turn
        // about z, rotation vector (0, 0, sin(π/4)), gives an azimuth of about -1.57 radians.
        SensorManager.getAngleChange(angles, rotationMatrix, m_referenceFrameOrientation);
        onOrientationChangedJni(m_viewportHandle, m_orientationMode, m_persist, angles[0], angles[1], angles[2]);
    }

    /**
     * Accuracy changes are ignored; every reading is forwarded whatever its accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    private native void onOrientationChangedJni(int viewportHandle, int orientationMode, boolean persist, float azimuth, float pitch, float roll);
}
