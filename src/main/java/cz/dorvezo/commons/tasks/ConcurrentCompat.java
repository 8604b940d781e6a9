/*
 * Chooses a ForkJoinPool by Android API level, and ConsumerList and BiConsumerList run callbacks
 * added without an executor on it.
 */
package cz.dorvezo.commons.tasks;

import android.os.Build;

import cz.dorvezo.commons.ref.Lazy;

import java.util.concurrent.ForkJoinPool;

public interface ConcurrentCompat {
	Lazy<ConcurrentCompat> api =
			Lazy.of(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Api24::new : Api21::new);

	ForkJoinPool commonPool();

	class Api21 implements ConcurrentCompat {
		/**
		 * ForkJoinPool.commonPool() exists only from API 24, so older devices get a pool built
		 * here.
		 */
		private static final Lazy<ForkJoinPool> sForkJoinPool = Lazy.of(ForkJoinPool::new);

		@Override
		public ForkJoinPool commonPool() {
			return sForkJoinPool.get();
		}
	}

	class Api24 implements ConcurrentCompat {
		@Override
		public ForkJoinPool commonPool() {
			return ForkJoinPool.commonPool();
		}
	}
}
