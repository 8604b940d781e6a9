package cz.dorvezo.softphone.browser.ipc.mediator;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.badge.BadgeAddress;
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase;

import java.util.List;
import java.util.Optional;

/**
 * What a {@link cz.dorvezo.softphone.browser.ipc.jni.NativeIPCMediator} serves: one web view,
 * the web app's use and what the app can do for it.
 */
public interface IPCMediatorScope
{
	@NonNull
	List<IPCCapability> getIPCCapabilities();

	/**
	 * @return the name of the web view, the same in its console log
	 */
	@NonNull
	String getWebViewToken();

	@NonNull
	ManagerUsecase getManagerUsecase();

	/**
	 * @return the badge that the web app's unread count goes to, if any
	 */
	@NonNull
	Optional<BadgeAddress> getBadgeAddress();
}
