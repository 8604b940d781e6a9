package cz.dorvezo.libsoftphone.support.lifecycle.list;

import android.app.Activity;

import java.util.Collections;
import java.util.List;

/**
 * The live activities of the app at one moment: those resumed (active) and the others (inactive).
 */
public class ActivityList {
	private final List<Activity> mActive;
	private final List<Activity> mInactive;

	public ActivityList(List<Activity> active, List<Activity> inactive) {
		// These are read-only views of the lists given. Callers cannot change them through here,
		// but later changes to the given lists still show.
		mActive = Collections.unmodifiableList(active);
		mInactive = Collections.unmodifiableList(inactive);
	}

	public List<Activity> getActive() {
		return mActive;
	}

	public List<Activity> getInactive() {
		return mInactive;
	}
}
