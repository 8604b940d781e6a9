package cz.dorvezo.commons.eventbus;

/**
 * A scope of events; an event emitted in a namespace reaches its parents' subscribers too.
 */
public interface Namespace {
	/**
	 * @return the parent namespace, or null for a namespace right under the root
	 */
	Namespace parent();
}
