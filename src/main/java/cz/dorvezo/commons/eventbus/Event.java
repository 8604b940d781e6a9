package cz.dorvezo.commons.eventbus;

/**
 * Something that an {@link EventBus} delivers; subscribers choose events by their class.
 */
public interface Event {
}
