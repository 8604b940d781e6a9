package cz.dorvezo.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import androidx.annotation.Nullable;

import java.util.function.IntConsumer;

/**
 * Tells how the device is held, from its accelerometer: as a {@link Surface} rotation, reported when
 * it changes. The device must turn past a rotation by the tolerance (in degrees) before it counts.
 */
public class DeviceOrientationCatcher implements SensorEventListener {
    /**
     * Looked up once; with no sensor service or no accelerometer, startCatching registers nothing
     * and no rotation is ever reported.
     */
    private final SensorManager mSensorManager;
    private final int mToleranceDegrees;
    @Nullable
    private IntConsumer mChangedCallback;
    private int mRotation = Surface.ROTATION_0;

    public DeviceOrientationCatcher(Context context, int toleranceDegrees) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mToleranceDegrees = toleranceDegrees;
    }

    public void setChangedCallback(@Nullable IntConsumer changedCallback) {
        mChangedCallback = changedCallback;
    }

    /**
     * @param sensorDelay a {@link SensorManager} delay, e.g. {@link SensorManager#SENSOR_DELAY_NORMAL}
     */
    public void startCatching(int sensorDelay) {
        final Sensor accelerometer = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            mSensorManager.registerListener(this, accelerometer, sensorDelay);
        }
    }

    public void stopCatching() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // the angle of gravity in the screen's plane: 0 upright, 90 turned left, 180 upside down, 270 turned right
        final int degrees = (int) Math.round(Math.toDegrees(Math.atan2(event.values[0], event.values[1])) + 360) % 360;
        // The current rotation in degrees, e.g. ROTATION_90 (1) gives 90.
        final int current = mRotation * 90;
        // Shortest way round the circle, e.g. 350 against 0 gives min(350, 10) = 10.
        final int distance = Math.min(Math.abs(degrees - current), 360 - Math.abs(degrees - current));
        // Keeps the rotation until gravity is more than 45 + tolerance degrees from it, e.g. 55
        // with a tolerance of 10, so a device held near a diagonal doesn't flip back and forth.
        if (distance <= 45 + mToleranceDegrees) {
            return;
        }
        // Nearest quarter turn, e.g. 300 gives 345 / 90 = 3 (ROTATION_270), 330 gives 375 / 90 =
        // 4, which % 4 turns into 0.
        mRotation = ((degrees + 45) / 90) % 4;
        if (mChangedCallback != null) {
            mChangedCallback.accept(mRotation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
