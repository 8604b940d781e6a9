package cz.dorvezo.libsoftphone.badge;

import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * The counts of new things shown on the app's parts.
 */
public interface BadgeService extends SDKServices.Service {
}
