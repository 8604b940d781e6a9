/*
 * Kind of a tracking report: an event or a screen view.
 */
package cz.dorvezo.libsoftphone.tracking;

public enum TrackingType {
	Event,
	ScreenView
}
