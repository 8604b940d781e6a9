/*
 * Drives two Activity subclasses through Robolectric lifecycles to check getLast, its class
 * filter, the order of forEach and awaitAnyActive.
 */
package cz.dorvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import cz.dorvezo.commons.Disposable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of live activities that code without an activity at hand reaches them through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FoundationActivityTest {

	/**
	 * Two distinct classes let getLast(Class) give a different answer from getLast().
	 */
	public static class First extends Activity {
	}

	public static class Second extends Activity {
	}

	@Test
	public void lastIsTheMostRecentlyResumedLiveActivity() {
		final ActivityController<First> first = Robolectric.buildActivity(First.class).setup();
		final ActivityController<Second> second = Robolectric.buildActivity(Second.class).setup();

		assertSame(second.get(), Activity.getLast());
		assertSame(first.get(), Activity.getLast(First.class));

		second.pause();
		// Resuming first again makes it the most recent activity.
		first.pause().resume();
		assertSame(first.get(), Activity.getLast());

		final List<android.app.Activity> live = new ArrayList<>();
		Activity.forEach(live::add);
		// forEach follows resume order, with the most recently resumed last, and not creation
		// order.
		assertEquals(List.of(second.get(), first.get()), live);

		second.pause().stop().destroy();
		first.pause().stop().destroy();
		// Destroyed activities leave the list.
		assertNull(Activity.getLast());
	}

	@Test
	public void awaitAnyActiveWaitsForAResumedActivity() {
		final ActivityController<First> first = Robolectric.buildActivity(First.class).setup().pause();
		final List<Activity> got = new ArrayList<>();
		final List<Activity> cancelled = new ArrayList<>();

		// With the only activity paused, the callback waits.
		Activity.awaitAnyActive(got::add);
		final Disposable disposable = Activity.awaitAnyActive(cancelled::add);
		// A disposed wait is never called, even after a later resume.
		disposable.dispose();
		assertEquals(List.of(), got);

		first.resume();
		// With an activity resumed, the callback runs at once.
		Activity.awaitAnyActive(got::add);

		assertEquals(List.of(first.get(), first.get()), got);
		assertEquals(List.of(), cancelled);
		// Destroys the activity so that none stays in the static list for later tests.
		first.pause().stop().destroy();
	}
}
