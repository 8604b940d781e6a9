package cz.dorvezo.widget;

/**
 * Marks a web view of the app whose lifecycle (resume, pause, destroy) its screen drives.
 */
public interface WebViewLifecycle {
}
