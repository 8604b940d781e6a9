/*
 * Declares an empty final class with no fields or methods.
 */
package cz.dorvezo.ali.sm;

public final class LifecyclingServiceManager$$ExternalSyntheticBackport0 {}
