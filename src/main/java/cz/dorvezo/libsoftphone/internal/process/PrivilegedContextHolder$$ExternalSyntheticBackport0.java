/*
 * Declares an empty final class that has no fields, methods or behavior of its own.
 */
package cz.dorvezo.libsoftphone.internal.process;

public final class PrivilegedContextHolder$$ExternalSyntheticBackport0 {
}
