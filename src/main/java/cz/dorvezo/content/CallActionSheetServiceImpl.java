/*
 * Keeps one action sheet configuration, null until set, behind synchronized accessors so a value
 * set on one thread is visible on another. Each set replaces the previous value.
 */
package cz.dorvezo.content;


import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.startup.ApplicationServices;

public class CallActionSheetServiceImpl extends ApplicationServices.ServiceImpl implements CallActionSheetService {
	private CallActionSheetConfig mCurrentConfig;

	@Override
	public synchronized void setCurrentActionSheetConfig(CallActionSheetConfig config) {
		mCurrentConfig = config;
	}

	@Override
	public synchronized CallActionSheetConfig getCurrentActionSheetConfig() {
		return mCurrentConfig;
	}
}
