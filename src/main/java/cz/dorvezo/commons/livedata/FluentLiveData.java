/*
 * Builds chains of derived LiveData in the style of reactive operators. Each operator wraps a new
 * MediatorLiveData that takes the current LiveData as a source, so values flow down a chain only
 * while its final LiveData is observed. Counters and flags used by take, skip, skipWhile and
 * similar operators are created once per operator call and shared by every observer of the result
 * for its whole life. ReSettableProperty records whether a value has arrived, so a null value
 * still counts as received.
 */
package cz.dorvezo.commons.livedata;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class FluentLiveData<T> implements Supplier<LiveData<T>> {
	private final LiveData<T> mData;

	private FluentLiveData(LiveData<T> liveData) {
		mData = liveData;
	}

	public static <T> FluentLiveData<T> of(LiveData<T> liveData) {
		Objects.requireNonNull(liveData, "liveData is null");
		return new FluentLiveData<>(liveData);
	}

	public static <T> FluentLiveData<T> just(T value) {
		// The MutableLiveData starts out holding the value, so each new observer receives it at
		// once.
		return new FluentLiveData<>(new MutableLiveData<>(value));
	}

	@Override
	public LiveData<T> get() {
		return mData;
	}

	public FluentLiveData<T> startWith(T value) {
		final MediatorLiveData<T> data = new MediatorLiveData<>();
		// Set before the source is added so the seed comes first; setValue runs here at call time,
		// which LiveData allows only on the main thread.
		data.setValue(value);
		data.addSource(mData, data::setValue);
		return new FluentLiveData<>(data);
	}

	public <R> FluentLiveData<R> map(Function<T, R> mapper) {
		final MediatorLiveData<R> data = new MediatorLiveData<>();
		data.addSource(mData, o -> data.setValue(mapper.apply(o)));
		return new FluentLiveData<>(data);
	}

	public FluentLiveData<T> filter(Predicate<T> predicate) {
		final MediatorLiveData<T> data = new MediatorLiveData<>();
		data.addSource(mData, o -> {
			if (predicate.test(o))
				data.setValue(o);
		});
		return new FluentLiveData<>(data);
	}

	public <R> FluentLiveData<R> switchMap(Function<T, LiveData<R>> switchMapFunction) {
		final MediatorLiveData<R> result = new MediatorLiveData<>();
		// The observer keeps the inner LiveData it currently forwards between calls.
		result.addSource(mData, new Observer<T>() {
			private LiveData<R> mLiveData = null;

			@Override
			public void onChanged(T newValue) {
				final LiveData<R> newLiveData = switchMapFunction.apply(newValue);
				// Getting the same inner instance back keeps the existing subscription instead of
				// re-adding it.
				if (mLiveData == newLiveData) {
					return;
				}
				// The old inner source is detached first so its later values stop reaching the
				// result; a null inner leaves the result holding its last value.
				if (mLiveData != null) {
					result.removeSource(mLiveData);
				}
				mLiveData = newLiveData;
				if (mLiveData != null) {
					result.addSource(mLiveData, result::setValue);
				}
			}

		});
		return new FluentLiveData<>(result);
	}

	public FluentLiveData<T> distinctUntilChanged() {
		return new FluentLiveData<>(Transformations.distinctUntilChanged(mData));
	}

	/**
	 * An FluentLiveData version of the eponymic RxJava extension of Flowable, that combines
	 * the latest values of this {@link FluentLiveData} and another {@link FluentLiveData} given
	 * using a combiner function whenever any LiveData receives a value.
	 * <p>
	 * Note: The resulting {@link FluentLiveData} will not receive any initial value from any of the
	 * liveData sources. It will receive values only after both {@link FluentLiveData}s receive an
	 * (not necessarily different) initial value.
	 */
	public <I, R> FluentLiveData<R> combineLatest(FluentLiveData<I> other, BiFunction<T, I, R> combiner) {
		Objects.requireNonNull(other, "other is null");
		Objects.requireNonNull(combiner, "combiner is null");

		// Each property notes whether its side has emitted; a null emission counts as emitted.
		final ReSettableProperty<T> firstProperty = new ReSettableProperty<>();
		final ReSettableProperty<I> secondProperty = new ReSettableProperty<>();
		final MediatorLiveData<R> data = new MediatorLiveData<>();
		// If this emits 1 while other has not emitted, nothing is output; once other emits "a",
		// combiner(1, "a") is output, and a later 2 gives combiner(2, "a").
		data.addSource(mData, o -> {
			firstProperty.set(o);
			if (firstProperty.isSet() && secondProperty.isSet()) {
				data.setValue(combiner.apply(firstProperty.get(), secondProperty.get()));
			}
		});
		data.addSource(other.mData, o -> {
			secondProperty.set(o);
			if (firstProperty.isSet() && secondProperty.isSet()) {
				data.setValue(combiner.apply(firstProperty.get(), secondProperty.get()));
			}
		});
		return new FluentLiveData<>(data);
	}

	public FluentLiveData<T> merge(LiveData<T> data) {
		final MediatorLiveData<T> resultData = new MediatorLiveData<>();
		// Both sources write into one result, so whichever changed last decides the current value.
		resultData.addSource(mData, resultData::setValue);
		resultData.addSource(data, resultData::setValue);
		return new FluentLiveData<>(resultData);
	}

	public FluentLiveData<T> first() {
		return take(1);
	}

	public FluentLiveData<T> take(int n) {
		// For take(2) over a, b, c: a passes (2 to 1), b passes (1 to 0), c is blocked; take(0)
		// passes nothing.
		final AtomicInteger more = new AtomicInteger(n);
		return filter(o -> {
			if (more.get() == 0)
				return false;
			more.getAndDecrement();
			return true;
		});
	}

	public FluentLiveData<T> elementAt(int n) {
		// Zero-based: elementAt(2) over a, b, c, d drops a and b, then passes only c.
		return skip(n).first();
	}

	public FluentLiveData<T> skip(int n) {
		// For skip(2) over a, b, c: a (2 to 1) and b (1 to 0) are dropped, then c and everything
		// after pass.
		final AtomicInteger skipRemaining = new AtomicInteger(n);
		return filter(o -> {
			if (skipRemaining.get() == 0)
				return true;
			skipRemaining.getAndDecrement();
			return false;
		});
	}

	/**
	 * Note that this implementation keeps a set of all values it sees and never
	 * releases their memory.
	 */
	public FluentLiveData<T> distinct() {
		// Sameness follows equals and hashCode, and a null value passes once.
		final Set<T> seenValues = new HashSet<>();
		return filter(o -> {
			if (seenValues.contains(o)) {
				return false;
			}
			seenValues.add(o);
			return true;
		});

	}

	public FluentLiveData<T> find(Predicate<T> findFunction) {
		// Passes only the first value that meets the predicate.
		return filter(findFunction).first();
	}

	public FluentLiveData<T> skipWhile(Predicate<T> predicate) {
		// Once the predicate fails the flag stays set: with x < 3 over 1, 2, 5, 1, values 1 and 2
		// are dropped, then 5 and 1 pass.
		final AtomicBoolean stop = new AtomicBoolean(false);
		final MediatorLiveData<T> data = new MediatorLiveData<>();
		data.addSource(mData, o -> {
			if (!predicate.test(o))
				stop.set(true);
			if (stop.get())
				data.setValue(o);
		});
		return new FluentLiveData<>(data);
	}

	public FluentLiveData<T> takeWhile(Predicate<T> predicate) {
		// With x < 3 over 1, 2, 5, 1, values 1 and 2 pass, 5 clears the flag for good, and the
		// last 1 is dropped.
		final AtomicBoolean keepGoing = new AtomicBoolean(true);
		final MediatorLiveData<T> data = new MediatorLiveData<>();
		data.addSource(mData, o -> {
			if (!predicate.test(o))
				keepGoing.set(false);
			if (keepGoing.get())
				data.setValue(o);
		});
		return new FluentLiveData<>(data);
	}

	public FluentLiveData<T> skipUntil(LiveData<T> other) {
		final AtomicBoolean stop = new AtomicBoolean(false);
		final MediatorLiveData<T> data = new MediatorLiveData<>();
		data.addSource(mData, o -> {
			if (stop.get())
				data.setValue(o);
		});
		// Any emission from other opens the gate for good; its value itself is ignored.
		data.addSource(other, o -> stop.set(true));
		return new FluentLiveData<>(data);
	}

	public FluentLiveData<T> takeUntil(LiveData<T> other) {
		final AtomicBoolean keepGoing = new AtomicBoolean(true);
		final MediatorLiveData<T> data = new MediatorLiveData<>();
		data.addSource(mData, o -> {
			if (keepGoing.get())
				data.setValue(o);
		});
		// Any emission from other closes the gate for good.
		data.addSource(other, o -> keepGoing.set(false));
		return new FluentLiveData<>(data);
	}

	public FluentLiveData<T> scan(T initialValue, BiFunction<T, T, T> combiner) {
		final MediatorLiveData<T> data = new MediatorLiveData<>();
		data.setValue(initialValue);
		// The new value comes first and the running result second: scan(0, sum) fed 1 and 2
		// outputs 0, then 1, then 3.
		data.addSource(mData, o -> data.setValue(combiner.apply(o, data.getValue())));
		return new FluentLiveData<>(data);
	}

	public FluentLiveData<T> fill(LiveData<T> fillData, Predicate<T> isEmpty) {
		final ReSettableProperty<T> lastFillValue = new ReSettableProperty<>();
		// Starts in filling mode, so fill values show until the source first emits a non-empty
		// value. For example, fill emits F1 and F1 is output; the source emits x and x is output,
		// ending filling; fill emits F2, which is stored but not output; the source then emits an
		// empty value and F2 is output.
		final AtomicBoolean switchedToFilling = new AtomicBoolean(true);
		final MediatorLiveData<T> resultData = new MediatorLiveData<>();
		resultData.addSource(mData, o -> {
			if (isEmpty.test(o)) {
				switchedToFilling.set(true);
				if (lastFillValue.isSet())
					resultData.setValue(lastFillValue.get());
			} else {
				switchedToFilling.set(false);
				resultData.setValue(o);
			}
		});
		resultData.addSource(fillData, fillValue -> {
			lastFillValue.set(fillValue);
			if (switchedToFilling.get())
				resultData.setValue(fillValue);
		});
		return new FluentLiveData<>(resultData);
	}

	/**
	 * The flag is kept apart from the value so that set(null) still reads as set.
	 */
	private static final class ReSettableProperty<Q> {
		private boolean mIsSet = false;
		private Q mValue = null;

		public synchronized void set(Q value) {
			mIsSet = true;
			mValue = value;
		}

		public synchronized void reset() {
			mIsSet = false;
			mValue = null;
		}

		public synchronized boolean isSet() {
			return mIsSet;
		}

		public synchronized Q get() {
			return mValue;
		}
	}
}
