package cz.dorvezo.commons.tasks;

import android.util.Pair;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

/**
 * A "writeonce" storage for BiConsumer and Executor pairs.
 * When there was not value set yet, all calls to add Callback are saved and executed upon future call to {@link #accept(Object, Object)}.
 * When a value was already set, then all calls to {@link #add(BiConsumer)} executes the
 * callback.
 */
public final class BiConsumerList<T,U> extends AtomicReference<Pair<T,U>> implements BiConsumer<T,U> {

	/**
	 * Guarded by this object's lock. It becomes null once accept has taken the queued callbacks,
	 * and stays null from then on.
	 */
	private List<BiConsumerExecutorPair<T,U>> mConsumerList = new LinkedList<>();

	public void add(BiConsumer<T,U> consumer) {
		// The default executor is the common ForkJoinPool chosen by ConcurrentCompat.
		add(consumer, ConcurrentCompat.api.get().commonPool());
	}

	public void add(BiConsumer<T,U> consumer, Executor listenerExecutor) {
		Objects.requireNonNull(consumer, "consumer is null");
		Objects.requireNonNull(listenerExecutor, "executor is null");

		//check if we already have result, which means we have already executed all the callbacks
		if(isExecuted()) {
			executeListener(this.get(), consumer, listenerExecutor);
		} else {
			//just collect all callbacks for future execution
			synchronized(this) {
				// A null list means accept took the queue after the isExecuted check, so the pair
				// is set and the callback runs directly.
				if(mConsumerList != null) {
					mConsumerList.add(new BiConsumerExecutorPair<>(consumer, listenerExecutor));
					return;
				}
			}
			executeListener(this.get(), consumer, listenerExecutor);
		}
	}

	@Override
	public void accept(T t, U u) {
		//check if we are not already set
		if(this.get() != null)
			return;
		Pair<T, U> pair = Pair.create(t, u);
		//if we are set for the first time
		if(this.getAndSet(pair) == null) {

			List<BiConsumerExecutorPair<T, U>> list;
			synchronized(this) {
				//get and nullify our list as we do not need it anymore
				list = mConsumerList;
				mConsumerList = null;
			}

			//execute all the funcs outside synchronized block to avoid deadlocks
			for(BiConsumerExecutorPair<T, U> entry : list) {
				executeListener(pair, entry.mConsumer, entry.mExecutor);
			}
		}
	}

	public boolean isExecuted() {
		return this.get() != null;
	}

	private void executeListener(Pair<T,U> pair, BiConsumer<T,U> consumer, Executor listenerExecutor) {
		// Callbacks always go through their executor, so whether they run on the caller's thread
		// depends on that executor.
		listenerExecutor.execute(() -> consumer.accept(pair.first, pair.second));
	}

	private static final class BiConsumerExecutorPair<T,U> {
		final BiConsumer<T,U> mConsumer;
		final Executor mExecutor;

		BiConsumerExecutorPair(BiConsumer<T,U> consumer, Executor executor) {
			mConsumer = consumer;
			mExecutor = executor;
		}
	}
}
