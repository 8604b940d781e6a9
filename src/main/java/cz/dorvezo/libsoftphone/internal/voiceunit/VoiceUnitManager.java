package cz.dorvezo.libsoftphone.internal.voiceunit;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;

/**
 * Base of the Android managers of the native voice unit. The voice unit drives their lifecycle:
 * created with the unit, started and resumed while it plays or records, paused and stopped when
 * it no longer does, destroyed with it. Objects attached as children follow the same lifecycle.
 */
public abstract class VoiceUnitManager implements LifecycleOwner {
	/**
	 * Shared by the voice unit classes, which scope it per class.
	 */
	static final Log LOG = new Log("VoiceUnit");

	/**
	 * createUnsafe skips the registry's main-thread check, so events may come from any thread.
	 */
	private final LifecycleRegistry mLifecycle = LifecycleRegistry.createUnsafe(this);

	protected VoiceUnitManager() {
		// Turns lifecycle events into the protected hooks below, so subclasses override those
		// instead of observing.
		mLifecycle.addObserver(new DefaultLifecycleObserver() {
			@Override
			public void onCreate(@NonNull LifecycleOwner owner) {
				VoiceUnitManager.this.onCreate();
			}

			@Override
			public void onStart(@NonNull LifecycleOwner owner) {
				VoiceUnitManager.this.onStart();
			}

			@Override
			public void onResume(@NonNull LifecycleOwner owner) {
				VoiceUnitManager.this.onResume();
			}

			@Override
			public void onPause(@NonNull LifecycleOwner owner) {
				VoiceUnitManager.this.onPause();
			}

			@Override
			public void onStop(@NonNull LifecycleOwner owner) {
				VoiceUnitManager.this.onStop();
			}

			@Override
			public void onDestroy(@NonNull LifecycleOwner owner) {
				VoiceUnitManager.this.onDestroy();
			}
		});
	}

	@NonNull
	@Override
	public Lifecycle getLifecycle() {
		return mLifecycle;
	}

	@JNI
	public final void create() {
		mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
	}

	@JNI
	public final void start() {
		mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
	}

	@JNI
	public final void resume() {
		// The registry passes through the states in between: resume() from CREATED sends ON_START,
		// then ON_RESUME.
		mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
	}

	@JNI
	public final void pause() {
		mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
	}

	@JNI
	public final void stop() {
		mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
	}

	@JNI
	public final void destroy() {
		mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
	}

	/**
	 * Lets {@code child} follow this manager's lifecycle, if it observes lifecycles.
	 */
	protected void attachChildLifecycle(Object child) {
		// Objects that are not a LifecycleObserver are ignored. An observer added late is brought
		// up to the current state at once.
		if (child instanceof LifecycleObserver)
			mLifecycle.addObserver((LifecycleObserver) child);
	}

	/**
	 * The hooks do nothing by default; override only the ones needed.
	 */
	protected void onCreate() {
	}

	protected void onStart() {
	}

	protected void onResume() {
	}

	protected void onPause() {
	}

	protected void onStop() {
	}

	protected void onDestroy() {
	}
}
