package cz.dorvezo.libsoftphone;

/**
 * The SDK's settings. Each setting is a {@link Key}: its value lives in the SDK, which tells the
 * app of changes through {@link cz.dorvezo.libsoftphone.support.Listeners.OnSettingsChanged}.
 * The app's own settings are Keys of subclasses.
 */
public class Preferences {

	/**
	 * One setting, found by its name.
	 */
	public class Key<T> {
		public final String name;
		private final T mDefaultValue;
		private long mSeenVersion;

		/**
		 * A key of a setting declared elsewhere: it takes that declaration's type and default.
		 */
		public Key(String name) {
			// With a null default nothing is declared, and get passes null as its fallback.
			this(name, null);
		}

		public Key(String name, T defaultValue) {
			this.name = name;
			mDefaultValue = defaultValue;
			if (defaultValue != null)
				Engine.prefs().declare(name, defaultValue);
			// Starts from the current version so that hasChanged reports only later changes.
			mSeenVersion = Engine.prefs().version(name);
		}

		@SuppressWarnings("unchecked")
		public T get() {
			// The cast is unchecked: a stored value of another type fails only where the caller
			// uses it as T.
			return (T) Engine.prefs().get(name, mDefaultValue);
		}

		public void set(T value) {
			Engine.prefs().set(name, value);
		}

		/**
		 * Gives the setting its default value back.
		 */
		public void reset() {
			Engine.prefs().reset(name);
		}

		/**
		 * @return whether the value changed since this key was made or last asked
		 */
		public boolean hasChanged() {
			final long version = Engine.prefs().version(name);
			// Asking consumes the change, so a second call with no new change returns false. Each
			// Key tracks its own version, so two keys of one name report separately.
			final boolean changed = version != mSeenVersion;
			mSeenVersion = version;
			return changed;
		}
	}

	/** where call recordings go: a folder, or an expandable path such as {@code %recording(internal)%} */
	public final Key<String> recordingStorage = new Key<>("recordingStorage", "%recording(internal)%");
	/** the steps of the welcome wizard, in order, e.g. "EULA,MicrophonePermission" */
	public final Key<String> initialWizardSteps = new Key<>("initialWizardSteps", "");
	/** "managed", "bestEffort" or "off": how calls join the system's telecom framework */
	public final Key<String> callIntegrationMode = new Key<>("callIntegrationMode", "off");
	/**
	 * Like the keys above, these declare their defaults in the SDK as soon as a Preferences is
	 * made.
	 */
	public final Key<Boolean> strictAudioRoutePriorityLists = new Key<>("strictAudioRoutePriorityLists", false);
	public final Key<Boolean> useProximitySensorForIncomingCalls = new Key<>("useProximitySensorForIncomingCalls", false);
	public final Key<Boolean> trafficLogging = new Key<>("trafficLogging", false);

	/**
	 * Writes an exception to the SDK's log.
	 */
	public void logException(Throwable e) {
		Engine.log("Exception: " + android.util.Log.getStackTraceString(e));
	}
}
