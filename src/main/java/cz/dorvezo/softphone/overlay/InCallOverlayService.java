package cz.dorvezo.softphone.overlay;

import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

/**
 * While the do-not-show flag is set, updateActiveOverlay shows nothing, so callers that want the
 * overlay back must clear the flag first.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
public interface InCallOverlayService extends ApplicationServices.Service {

	/**
	 * Sets whether overlay should be shown when user leaves call activity for another application.
	 * Default: false
	 *
	 * @param doNotShowOverlay If true, overlay will not be shown when user moves to another application.
	 */
	void setDoNotShowOverlay(boolean doNotShowOverlay);

	/**
	 * Update overlay based upon current calls and activities. Desired overlay can be:
	 * <ul>
	 * <li>None</li>
	 * <li>Overlay with buttons</li>
	 * <li>Video overlay</li>
	 * </ul>
	 */
	void updateActiveOverlay();

	/**
	 * Return overlay by doing few required steps, simply:
	 * <ul>
	 * <li>Set {@link InCallOverlayService#setDoNotShowOverlay}: to false</li>
	 * <li>Post a delayed {@link InCallOverlayService#updateActiveOverlay()}</li>
	 * </ul>
	 */
	void postShowOverlayMessage();
}
