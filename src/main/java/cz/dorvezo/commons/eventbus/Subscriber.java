package cz.dorvezo.commons.eventbus;

import java.util.List;

/**
 * Receives the events of one class.
 */
public interface Subscriber<T extends Event> {

	void onEvent(T event);

	/**
	 * Where an event was emitted: attached to what a subscriber throws, so that the trace shows
	 * the emitter as well.
	 */
	final class EventOrigin extends Throwable {
		private EventOrigin(List<StackTraceElement> stack) {
			// Suppression is off. The stack filled in here is replaced at once by the emitter's.
			super("Event emitted here", null, false, true);
			setStackTrace(stack.toArray(new StackTraceElement[0]));
		}

		public static EventOrigin create(List<StackTraceElement> stack) {
			return new EventOrigin(stack);
		}
	}
}
