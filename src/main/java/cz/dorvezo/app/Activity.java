package cz.dorvezo.app;

import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.sm.ServiceBase;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.support.lifecycle.list.ActivityList;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.ThemedActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Base of the app's activities. Keeps the list of the app's live activities, the most recently
 * resumed last, so that code without an activity at hand can reach one.
 */
public abstract class Activity extends ThemedActivity {

	/**
	 * This list is guarded by itself. It is ordered by last resume, and a newly created activity
	 * sits at the end until another resumes.
	 */
	private static final List<Activity> sActivities = new ArrayList<>();
	/**
	 * The set is guarded by itself; it holds each waiting callback once, in the order added.
	 */
	private static final Set<Consumer<Activity>> sAwaitingActive = new LinkedHashSet<>();

	private boolean mResumed;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		synchronized (sActivities) {
			// The activity is listed before super.onCreate, so code running during its creation
			// can already find it through getLast.
			sActivities.add(this);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		synchronized (sActivities) {
			// Removing and then adding moves this activity to the end, where getLast looks first.
			sActivities.remove(this);
			sActivities.add(this);
		}
		final List<Consumer<Activity>> awaiting;
		synchronized (sAwaitingActive) {
			// Copying and clearing under the lock, then calling outside it, lets a callback await
			// again without touching the set being walked.
			awaiting = new ArrayList<>(sAwaitingActive);
			sAwaitingActive.clear();
		}
		for (Consumer<Activity> callback : awaiting)
			callback.accept(this);
	}

	@Override
	protected void onPause() {
		// The flag is cleared before super.onPause, so the activity stops counting as resumed
		// during the pause itself.
		mResumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		synchronized (sActivities) {
			sActivities.remove(this);
		}
		super.onDestroy();
	}

	/**
	 * @return whether this activity is between onResume and onPause
	 */
	public boolean isActivityResumed() {
		return mResumed;
	}

	/**
	 * Hides the system bars; a swipe from the edge shows them for a while.
	 */
	public void startImmersiveMode() {
		final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		controller.hide(WindowInsetsCompat.Type.systemBars());
	}

	public <T extends ServiceBase<? super T>> T getService(Class<T> serviceClass) {
		return Embryo.getService(serviceClass);
	}

	/**
	 * Runs {@code action} for each live activity, oldest first.
	 */
	public static void forEach(Consumer<android.app.Activity> action) {
		final List<Activity> activities;
		synchronized (sActivities) {
			// The list is copied, so the action may create or finish activities while the loop
			// runs.
			activities = new ArrayList<>(sActivities);
		}
		for (Activity activity : activities)
			action.accept(activity);
	}

	/**
	 * @return the app's live activities, split into the resumed ones and the others, as they are
	 * when it is asked
	 */
	public static Supplier<ActivityList> getActivityList() {
		return () -> {
			final List<android.app.Activity> active = new ArrayList<>();
			final List<android.app.Activity> inactive = new ArrayList<>();
			synchronized (sActivities) {
				for (Activity activity : sActivities)
					(activity.isActivityResumed() ? active : inactive).add(activity);
			}
			return new ActivityList(active, inactive);
		};
	}

	/**
	 * @return the most recently resumed live activity, or null when there is none
	 */
	@Nullable
	public static Activity getLast() {
		return getLast(Activity.class);
	}

	/**
	 * @return the most recently resumed live activity of this class, or null when there is none
	 */
	@Nullable
	public static <T extends Activity> T getLast(Class<T> activityClass) {
		synchronized (sActivities) {
			// The walk goes from the end, where the most recently resumed activity is.
			for (int i = sActivities.size() - 1; i >= 0; i--) {
				final Activity activity = sActivities.get(i);
				if (activityClass.isInstance(activity))
					return activityClass.cast(activity);
			}
		}
		return null;
	}

	/**
	 * Calls {@code action} on the main thread with a resumed activity: the last one when one is
	 * resumed now, else the next one to resume.
	 *
	 * @return disposing it cancels the call while it still waits
	 */
	public static Disposable awaitAnyActive(Consumer<Activity> action) {
		// mDone needs no lock: both dispatch and onResume call this on the main thread. The flag
		// stops a second run.
		final Consumer<Activity> once = new Consumer<Activity>() {
			private boolean mDone;

			@Override
			public void accept(Activity activity) {
				if (mDone)
					return;
				mDone = true;
				action.accept(activity);
			}
		};
		final Runnable dispatch = () -> {
			final Activity last = getLast();
			// The last listed activity may be paused; in that case the action waits for the next
			// onResume.
			if (last != null && last.isActivityResumed()) {
				once.accept(last);
			} else {
				synchronized (sAwaitingActive) {
					sAwaitingActive.add(once);
				}
			}
		};
		// On the main thread this runs at once, so the action may have run before the Disposable
		// is returned.
		if (Looper.myLooper() == Looper.getMainLooper())
			dispatch.run();
		else
			AndroidUtil.handler.post(dispatch);
		return Disposable.fromRunnable(() -> {
			// This drops a still-posted dispatch and the waiting callback; once the action has run
			// it changes nothing.
			AndroidUtil.handler.removeCallbacks(dispatch);
			synchronized (sAwaitingActive) {
				sAwaitingActive.remove(once);
			}
		});
	}
}
