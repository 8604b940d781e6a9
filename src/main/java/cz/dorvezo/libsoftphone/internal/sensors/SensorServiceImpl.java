/*
 * Exposes proximity as LiveData whose own lifecycle drives the sensor. The first active observer
 * registers a listener, and the last one leaving unregisters it and resets the state to Unknown,
 * so the sensor is read only while something watches.
 */
package cz.dorvezo.libsoftphone.internal.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Follows the proximity sensor while anyone observes its state.
 */
public class SensorServiceImpl extends ServiceImpl<SDKServices.Service> implements SensorsService {
	@Override
	public void acquireDependencies(ServiceResolver<SDKServices.Service> resolver) {
	}


	private final LiveData<ProximityState> mProximityState = new MutableLiveData<ProximityState>(ProximityState.Unknown) {
		private final SensorEventListener mListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				final float distance = event.values[0];
				// Readings below the smaller of the sensor's maximum range and 5 count as covered;
				// e.g. with a maximum range of 5, a reading of 0 gives Covered and a reading of 5
				// gives Uncovered.
				setValue(distance < Math.min(event.sensor.getMaximumRange(), 5f) ? ProximityState.Covered : ProximityState.Uncovered);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		@Override
		protected void onActive() {
			final SensorManager sensorManager = getSystemService(SensorManager.class);
			final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			// On a device without a proximity sensor the value stays Unknown.
			if (sensor != null)
				sensorManager.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}

		@Override
		protected void onInactive() {
			getSystemService(SensorManager.class).unregisterListener(mListener);
			// Resetting keeps a new observer from seeing a stale reading before the next sensor
			// event.
			setValue(ProximityState.Unknown);
		}
	};

	@Override
	public LiveData<ProximityState> getProximityState() {
		return mProximityState;
	}
}
