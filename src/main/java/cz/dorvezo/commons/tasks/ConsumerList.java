package cz.dorvezo.commons.tasks;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * A "writeonce" storage for Consumer and Executor pairs.
 * When there was not value set yet, all calls to add Callback are saved and executed upon future call to {@link #accept(Object)}.
 * When a value was already set, then all calls to {@link #add(Consumer)} executes the
 * callback.
 */
public final class ConsumerList<T> extends AtomicReference<T> implements Consumer<T> {

	/**
	 * Guarded by this object's lock. It becomes null once accept has taken the queued callbacks.
	 */
	private List<ConsumerExecutorPair<T>> mConsumerList = new LinkedList<>();

	public void add(Consumer<T> consumer) {
		// The default executor is the common ForkJoinPool chosen by ConcurrentCompat.
		add(consumer, ConcurrentCompat.api.get().commonPool());
	}

	public void add(Consumer<T> consumer, Executor listenerExecutor) {
		Objects.requireNonNull(consumer, "consumer is null");
		Objects.requireNonNull(listenerExecutor, "executor is null");

		//check if we already have result, which means we have already executed all the callbacks
		if(isExecuted()) {
			executeListener(this.get(), consumer, listenerExecutor);
		} else {
			//just collect all callbacks for future execution
			synchronized(this) {
				// A null list means accept took the queue after the isExecuted check, so the value
				// is set and the callback runs directly.
				if(mConsumerList != null) {
					mConsumerList.add(new ConsumerExecutorPair<>(consumer, listenerExecutor));
					return;
				}
			}
			executeListener(this.get(), consumer, listenerExecutor);
		}
	}

	@Override
	public void accept(T t) {
		//check if we are not already set
		if(t == null || this.get() != null)
			return;

		//if we are set for the first time
		if(this.getAndSet(t) == null) {

			List<ConsumerExecutorPair<T>> list;
			synchronized(this) {
				//get and nullify our list as we do not need it anymore
				list = mConsumerList;
				mConsumerList = null;
			}

			//execute all the funcs outside synchronized block to avoid deadlocks
			for(ConsumerExecutorPair<T> entry : list) {
				executeListener(t, entry.mConsumer, entry.mExecutor);
			}
		}
	}

	public boolean isExecuted() {
		return this.get() != null;
	}

	private void executeListener(T result, Consumer<T> consumer, Executor listenerExecutor) {
		// Callbacks always go through their executor, even when added after the value was set.
		listenerExecutor.execute(() -> consumer.accept(result));
	}

	private static final class ConsumerExecutorPair<T> {
		final Consumer<T> mConsumer;
		final Executor mExecutor;

		ConsumerExecutorPair(Consumer<T> consumer, Executor executor) {
			mConsumer = consumer;
			mExecutor = executor;
		}
	}
}
