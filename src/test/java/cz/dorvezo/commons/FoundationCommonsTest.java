/*
 * Tests for small shared utilities, run under Robolectric with a plain Application: a disposable
 * and a lazy value that each run their work once, a holder that disposes its entries at lifecycle
 * events, a heartbeat driven by a main-looper handler, and an event bus that routes events by
 * namespace and class. Each test builds its own objects. The lifecycle test drives a private
 * owner's registry state by state. The heartbeat test advances the main looper's virtual clock
 * instead of waiting in real time.
 */
package cz.dorvezo.commons;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import cz.dorvezo.commons.eventbus.Event;
import cz.dorvezo.commons.eventbus.EventBus;
import cz.dorvezo.commons.eventbus.Namespace;
import cz.dorvezo.commons.ref.Lazy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FoundationCommonsTest {

	@Test
	public void disposableAndLazyRunTheirWorkOnce() {
		// One counter serves both the disposable and the lazy, so the lazy's first value shows how
		// many runs came before it.
		final AtomicInteger runs = new AtomicInteger();
		final Disposable disposable = Disposable.fromRunnable(runs::incrementAndGet);
		disposable.dispose();
		// The second dispose must not run the work again, so the counter stays at 1.
		disposable.dispose();
		// Creating the lazy does not run the supplier, which is why the counter is still 1 below.
		// The first get makes it 2; the second get returns the cached 2 instead of 3.
		final Lazy<Integer> lazy = Lazy.of(runs::incrementAndGet);

		assertEquals(1, runs.get());
		assertEquals(Integer.valueOf(2), lazy.get());
		assertEquals(Integer.valueOf(2), lazy.get());
	}

	@Test
	public void lifecycleHolderDisposesAtEachEventAndForGoodWhenDestroyed() {
		final Owner owner = new Owner();
		// Starting from RESUMED means that lowering the state later dispatches ON_PAUSE and then
		// ON_STOP.
		owner.registry.setCurrentState(Lifecycle.State.RESUMED);
		final LifecycleDisposableHolder onStop = LifecycleDisposableHolder.create(owner, Lifecycle.Event.ON_STOP, LifecycleDisposableHolder.ReplayPolicy.MultiShot);
		final AtomicInteger disposed = new AtomicInteger();
		onStop.add(disposed::incrementAndGet);
		LifecycleDisposableHolder.disposeOn(owner, Lifecycle.Event.ON_PAUSE, disposed::incrementAndGet);

		// Going from RESUMED to CREATED dispatches both events, and each runs one disposable: 2.
		owner.registry.setCurrentState(Lifecycle.State.CREATED); // pause, stop
		assertEquals(2, disposed.get());

		owner.registry.setCurrentState(Lifecycle.State.RESUMED);
		onStop.add(disposed::incrementAndGet);
		// Going to DESTROYED passes ON_PAUSE and ON_STOP again. Only the newly added ON_STOP entry
		// runs, because the ON_PAUSE disposable already ran once: 3.
		owner.registry.setCurrentState(Lifecycle.State.DESTROYED);
		assertEquals(3, disposed.get());

		// Once the owner is destroyed, an added disposable is disposed at once: 4.
		onStop.add(disposed::incrementAndGet);
		assertEquals(4, disposed.get());
	}

	@Test
	public void heartbeatTicksUntilTheTickSaysStop() {
		final List<Long> ticks = new ArrayList<>();
		final long start = SystemClock.uptimeMillis();
		// The tick returns true while fewer than 3 ticks are recorded, so the third tick returns
		// false and ends the heartbeat.
		final Heartbeat<String> heartbeat = new Heartbeat<>(new Handler(Looper.getMainLooper()), param -> {
			ticks.add(SystemClock.uptimeMillis() - start);
			return ticks.size() < 3;
		}, Duration.ofSeconds(1), Duration.ofSeconds(5));

		heartbeat.start("x");
		// Thirty virtual seconds would allow more ticks, yet the list shows 1000, 6000 and 11000.
		// That is a 1 s first delay, a 5 s gap between ticks, and nothing after the tick that
		// returned false.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

		assertEquals(List.of(1000L, 6000L, 11000L), ticks);
	}

	@Test
	public void eventsReachTheirNamespaceAndItsParentsByClass() {
		// A namespace whose parent is null is the top of its chain; call's parent is app.
		final Namespace app = () -> null;
		final Namespace call = () -> app;
		final List<String> got = new ArrayList<>();
		final EventBus bus = new EventBus();
		bus.subscribe(app, Ringing.class, e -> got.add("app:" + e.number));
		final Disposable callSubscription = bus.subscribe(call, Ringing.class, e -> got.add("call:" + e.number));
		bus.subscribe(call, Other.class, e -> got.add("other"));
		// A subscription without a namespace receives Ringing 1 and 3, but not Ringing 2, which is
		// emitted with app as a second namespace.
		bus.subscribe(Ringing.class, e -> got.add("root:" + e.number));

		// Delivery goes from the emitting namespace up to its parents and then to the subscriber
		// without a namespace: call, app, root. The Other subscriber never sees a Ringing.
		bus.emit(call, new Ringing("1"));
		bus.emit(call, app, new Ringing("2"));
		// After this, call:3 is absent while app:3 and root:3 still arrive.
		callSubscription.dispose();
		bus.emit(call, new Ringing("3"));

		assertEquals(List.of("call:1", "app:1", "root:1", "call:2", "app:2", "app:3", "root:3"), got);
	}

	private static final class Ringing implements Event {
		final String number;

		Ringing(String number) {
			this.number = number;
		}
	}

	private static final class Other implements Event {
	}

	private static final class Owner implements LifecycleOwner {
		/**
		 * createUnsafe skips the main-thread checks, so the test can set states directly.
		 */
		final LifecycleRegistry registry = LifecycleRegistry.createUnsafe(this);

		@Override
		public Lifecycle getLifecycle() {
			return registry;
		}
	}
}
