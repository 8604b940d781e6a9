package cz.dorvezo.libsoftphone.internal.sensors;

import androidx.lifecycle.LiveData;

import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * The device's sensors that calls care about.
 */
public interface SensorsService extends SDKServices.Service {

	/**
	 * In SensorServiceImpl, the state is Unknown while nobody observes it or when the device has
	 * no proximity sensor.
	 */
	enum ProximityState {
		Unknown,
		Uncovered,
		Covered
	}

	/**
	 * @return whether something (an ear) covers the proximity sensor
	 */
	LiveData<ProximityState> getProximityState();
}
