package com.netease.nis.alivedetected.report;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the accelerometer shows the phone shaking, and when it stops.
 */
public class ShakeDetector implements SensorEventListener {
    /** How far, in m/s², the acceleration may stray from gravity before the phone counts as shaking. */
    private static final double SHAKE_THRESHOLD = 3.0;

    public final SensorManager sensorManager;
    public final List<ShakeListener> listeners = new CopyOnWriteArrayList<>();
    private boolean shaking;

    public interface ShakeListener {
        void onShake(boolean isShaking);
    }

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        boolean now = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH) > SHAKE_THRESHOLD;
        if (now != shaking) {
            shaking = now;
            for (ShakeListener listener : listeners) {
                listener.onShake(now);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
