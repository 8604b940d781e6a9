/*
 * Declares an empty public final class with no fields or methods.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

public final class AudioRouteManagerApi31Impl$$ExternalSyntheticBackport2 {}
