package cz.dorvezo.content;

import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

/**
 * Keeps the action sheet (a choice of dial actions for a call) that the SDK asked to present,
 * for the activity that presents it.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
public interface CallActionSheetService extends ApplicationServices.Service {

	/**
	 * Null clears the sheet. A new sheet replaces one that has not been shown yet.
	 */
	void setCurrentActionSheetConfig(CallActionSheetConfig config);

	/**
	 * @return the action sheet to present, or null when there is none
	 */
	CallActionSheetConfig getCurrentActionSheetConfig();
}
