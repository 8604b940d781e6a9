/*
 * The priority levels a pushed notification can ask for.
 */
package cz.dorvezo.libsoftphone.data.push;

public enum NotificationRequestPriority {
	Normal,
	High
}
