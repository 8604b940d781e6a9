package cz.dorvezo.softphone.util;

import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

/**
 * Plays the app's recordings (call recordings, voice messages), one at a time.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
public class RecordingPlayer extends ApplicationServices.ServiceImpl implements ApplicationServices.Service {
}
