/*
 * Routes events from emitters to subscribers kept per namespace, with a null namespace acting as
 * the root bucket. Every subscribe overload checks its arguments and goes through subscribeReal,
 * which files the subscriber, with its optional Handler, in that namespace's holder and returns a
 * Disposable that removes it again. emitReal walks from the given namespace up the parent() chain,
 * handing the event to each namespace's holder, until it reaches the stop namespace or the root.
 * The holder map is guarded by the instance lock, but events are handed to holders outside it.
 */
package cz.dorvezo.commons.eventbus;

import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.commons.util.ThreadUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Synchronous or asynchronous publish-subscribe event dispatching with
 * hierarchical namespaces of events.
 */
public final class EventBus {
	/**
	 * Keyed by namespace, with null for root subscribers, which HashMap allows; a holder is
	 * dropped once its last subscriber leaves.
	 */
	private final Map<Namespace, SubscriberHolder> mHolders = new HashMap<>();

	public <T extends Event> Disposable subscribe(Class<T> eventClass, Subscriber<T> subscriber) {
		// A null namespace is the root bucket, which every emit without an earlier stop namespace
		// reaches last.
		return subscribeReal(null, eventClass, null, subscriber);
	}

	public <T extends Event> Disposable subscribe(Namespace namespace, Class<T> eventClass, Subscriber<T> subscriber) {
		Objects.requireNonNull(namespace, "namespace is null");
		return subscribeReal(namespace, eventClass, null, subscriber);
	}

	public <T extends Event> Disposable subscribeAsync(Class<T> eventClass, Subscriber<T> subscriber) {
		//noinspection ConstantConditions
		final Looper looper = Looper.myLooper();
		return subscribeAsync(eventClass, new Handler(looper), subscriber);
	}

	public <T extends Event> Disposable subscribeAsync(Namespace namespace, Class<T> eventClass, Subscriber<T> subscriber) {
		//noinspection ConstantConditions
		final Looper looper = Looper.myLooper();
		return subscribeAsync(namespace, eventClass, new Handler(looper), subscriber);
	}

	public <T extends Event> Disposable subscribeAsync(Class<T> eventClass, Handler handler, Subscriber<T> subscriber) {
		Objects.requireNonNull(handler, "handler is null");
		return subscribeReal(null, eventClass, handler, subscriber);
	}

	public <T extends Event> Disposable subscribeAsync(Namespace namespace, Class<T> eventClass, Handler handler, Subscriber<T> subscriber) {
		Objects.requireNonNull(namespace, "namespace is null");
		Objects.requireNonNull(handler, "handler is null");
		return subscribeReal(namespace, eventClass, handler, subscriber);
	}

	/**
	 * Emit an event to the subscribers registered without a namespace.
	 */
	public void emit(Event event) {
		// With both namespaces null, the loop looks up the root holder, then returns because null
		// == null, so only root subscribers receive the event.
		emitReal(null, null, event);
	}

	/**
	 * Emit an event through a namespace into all registered subscribers
	 * of the given namespace and all parent namespaces up to root.
	 */
	public void emit(Namespace namespace, Event event) {
		Objects.requireNonNull(namespace, "namespace is null");
		// A null stop makes the walk end at the root: for C whose parent is B, whose parent is A,
		// the event goes to C, B, A and then root subscribers.
		emitReal(namespace, null, event);
	}

	/**
	 * Emit an event through a namespace into all registered subscribers
	 * of the given namespace and all parent namespaces up to the stop namespace (inclusive).
	 */
	public void emit(Namespace namespace, Namespace stopNamespace, Event event) {
		Objects.requireNonNull(namespace, "namespace is null");
		Objects.requireNonNull(stopNamespace, "stopNamespace is null");
		emitReal(namespace, stopNamespace, event);
	}

	private void emitReal(Namespace namespace, Namespace stopNamespace, Event event) {
		Objects.requireNonNull(event, "event is null");
		// The origin is captured once per emit and shared by every holder along the path.
		Subscriber.EventOrigin eventOrigin = Subscriber.EventOrigin.create(ThreadUtil.getCurrentStackTrace(1));
		Set<Namespace> path = new HashSet<>();

		// path records visited namespaces; if the parent chain loops back on itself, the loop
		// exits and the cycle error below is thrown.
		while (!path.contains(namespace)) {
			SubscriberHolder holder;
			// The lock covers only the lookup, so subscriber code runs without the bus lock held.
			synchronized (this) {
				holder = mHolders.get(namespace);
			}
			if (holder != null)
				holder.emit(event, eventOrigin);

			// The check is by identity and comes after emitting, which makes the stop namespace
			// inclusive; it also precedes the null check, so a null stop ends cleanly at the root.
			if (namespace == stopNamespace)
				return;
			// Reaching the root without meeting the stop means it was not an ancestor, yet
			// everything walked so far has already received the event: for B with parent A and
			// stop X, B, A and root get it before this throws.
			if (namespace == null)
				throw new IllegalArgumentException("Stop namespace is not in parent chain of namespace");

			path.add(namespace);
			namespace = namespace.parent();
		}
		throw new RuntimeException("Namespace " + String.valueOf(namespace) + " has cyclic dependency");
	}

	private synchronized <T extends Event> Disposable subscribeReal(Namespace namespace,
																	Class<T> eventClass,
																	Handler handler,
																	Subscriber<T> subscriber) {
		Objects.requireNonNull(eventClass, "eventClass is null");
		Objects.requireNonNull(subscriber, "subscriber is null");
		CollectionUtil.getPutIfAbsent(mHolders, namespace, new SubscriberHolder())
				.subscribe(eventClass, handler, subscriber);
		// The Disposable captures this namespace and subscriber, so disposing removes exactly this
		// registration.
		return Disposable.fromRunnable(() -> unsubscribe(namespace, subscriber));
	}

	private synchronized void unsubscribe(Namespace namespace, Subscriber<? extends Event> subscriber) {
		SubscriberHolder holder = mHolders.get(namespace);
		holder.unsubscribe(subscriber);
		// Removing empty holders keeps the map from keeping entries for namespaces nobody listens
		// to.
		if (holder.isEmpty()) mHolders.remove(namespace);
	}
}
