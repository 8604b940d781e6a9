package cz.dorvezo.libsoftphone.tracking;

import android.content.Context;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Analytics: events and screen views the app reports.
 */
public interface TrackingService extends SDKServices.Service {

	/**
	 * One report: its kind, its name and details.
	 */
	class Data {
		public final TrackingType type;
		public final String name;
		/**
		 * Keeps details in the order added. A repeated key replaces the value but keeps its place.
		 */
		private final Map<String, String> mDetails = new LinkedHashMap<>();

		public Data(TrackingType type, String name) {
			this.type = type;
			this.name = name;
		}

		public Data addDetail(String key, String value) {
			mDetails.put(key, value);
			return this;
		}

		/**
		 * @return the name (under "name") and the details
		 */
		public Map<String, String> toMap() {
			final Map<String, String> map = new LinkedHashMap<>();
			// The name comes first. A detail with the key "name" overwrites it, since putAll runs
			// after.
			map.put("name", name);
			map.putAll(mDetails);
			return map;
		}
	}

	void submitData(Data data);

	void submitTestingEvent();

	void submitException(Throwable throwable);

	boolean isFirebaseTrackingEnabled();

	/**
	 * @return the context the service runs in
	 */
	Context getBaseContext();

	/**
	 * Tracking for builds without analytics: reports go to the log only.
	 */
	class Unsupported extends ServiceImpl<SDKServices.Service> implements TrackingService {
		/**
		 * Needs no other services.
		 */
		@Override
		public void acquireDependencies(ServiceResolver<SDKServices.Service> resolver) {
		}

		private static final Log LOG = new Log(TrackingService.class);

		@Override
		public void submitData(Data data) {
			LOG.debug("Not tracked: %s %s", data.type, data.toMap());
		}

		@Override
		public void submitTestingEvent() {
			LOG.debug("Not tracked: testing event");
		}

		@Override
		public void submitException(Throwable throwable) {
			LOG.debug("Not tracked: %s", throwable);
		}

		@Override
		public boolean isFirebaseTrackingEnabled() {
			// Always false: this implementation only logs.
			return false;
		}
	}
}
