/*
 * Declares an empty final class with no fields or methods.
 */
package cz.dorvezo.commons.util;

public final class CollectionUtil$$ExternalSyntheticBackport0 {}
