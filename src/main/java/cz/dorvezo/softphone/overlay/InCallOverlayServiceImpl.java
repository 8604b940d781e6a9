/*
 * Decides which floating in-call overlay service, if any, should run, and starts or stops the
 * Android services to match. SDK call events and pause/resume of the call activity all lead into
 * updateActiveOverlay. That method compares the class chosen by getCorrectService with
 * mServiceRunning and restarts only when they differ. mServiceRunning and mIsDoNotShowOverlay are
 * the shared state. Lifecycle tracking is registered when a call becomes Established and dropped
 * once no non-terminal calls remain. Showing after an event is usually deferred by 200 ms through
 * AndroidUtil.handler rather than done at once.
 */
package cz.dorvezo.softphone.overlay;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.service.CallActivityButtonService;
import cz.dorvezo.softphone.service.VideoService;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.startup.ServiceRuntimeLevel;

@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
public class InCallOverlayServiceImpl extends ApplicationServices.ServiceImpl implements InCallOverlayService, LifecycleListeners.OnActivityPaused, LifecycleListeners.OnActivityResumed,
		Listeners.OnCallRepositoryChanged, Listeners.OnCallStateChanged, Listeners.OnMediaStatusChanged {
	private SDKListenersService mSDKListenersService;
	private GuiCallHandler mGuiCallHandler;
	/**
	 * When true, shouldShowOverlay answers false and postShowOverlayMsg posts nothing. Only
	 * setDoNotShowOverlay and postShowOverlayMessage change it.
	 */
	private boolean mIsDoNotShowOverlay;
	/**
	 * Class of the overlay service last started, or null when none is tracked. startService sets
	 * it and stopService clears it.
	 */
	@Nullable
	private Class<? extends cz.dorvezo.softphone.service.InCallOverlayService> mServiceRunning;

	@Override
	public void acquireDependencies(ServiceResolver<ApplicationServices.Service> serviceResolver) {
		super.acquireDependencies(serviceResolver);
		mSDKListenersService = serviceResolver.getService(SDKListenersService.class);
		mGuiCallHandler = serviceResolver.getService(GuiCallHandler.class);
	}

	@Override
	public void onServiceStarted() {
		// Stops any overlay still tracked before registering for SDK events; this returns at once
		// when nothing is tracked.
		stopService();
		disposeWhenStopped(
				mSDKListenersService.register(this)
		);
	}

	@Override
	public void onServiceStopped() {
		stopService();
	}

	@Override
	public void onCallRepositoryChanged() {
		int callCount = Instance.Calls.getNonTerminalCount();
		// With the last non-terminal call gone, the overlay is torn down and pause/resume tracking
		// stops. registerLifecycleCallback sets it up again on the next Established call.
		if (callCount == 0) {
			stopService();
			unregisterLifecycleCallback();
		}
	}

	@Override
	public void onCallStateChanged(CallEvent call, Call.State state) {
		// Only the Established transition triggers showing. The show is skipped while the
		// do-not-show flag is set, but the lifecycle listener is registered either way.
		if (state == Call.State.Established) {
			postShowOverlayMsg();
			registerLifecycleCallback();
		}
	}

	@Override
	public void onMediaStatusChanged(CallEvent call) {
		// A media change can switch the chosen overlay. For example, video becoming available
		// makes getCorrectService pick VideoService instead of CallActivityButtonService.
		updateActiveOverlay();
	}

	private void stopService() {
		if (mServiceRunning == null) {
			return;
		}
		// Both overlay services are stopped whichever one mServiceRunning names, so neither is
		// left running.
		Context context = AndroidUtil.getContext();
		context.stopService(new Intent(context, VideoService.class));
		context.stopService(new Intent(context, CallActivityButtonService.class));
		mServiceRunning = null;
	}

	/**
	 * Example: one call, CallActivity resumed, and its shouldShowOverlay false gives false. The
	 * same activity paused gives true.
	 */
	private boolean shouldShowOverlay() {
		if (Instance.Calls.getNonTerminalCount() == 0 || mIsDoNotShowOverlay) {
			return false;
		}
		CallActivity callActivity = Activity.getLast(CallActivity.class);
		if (callActivity == null) {
			// there is a call but no call activity, so the overlay should be shown
			return true;
		}
		return !callActivity.isActivityResumed() || callActivity.shouldShowOverlay();
	}

	private Class<? extends cz.dorvezo.softphone.service.InCallOverlayService> getCorrectService() {
		if (!shouldShowOverlay()) {
			return null;
		}
		// The video overlay takes priority over buttons. Null means no overlay should run.
		if (shouldShowVideoOverlay()) {
			return VideoService.class;
		}
		if (shouldShowButtonOverlay()) {
			return CallActivityButtonService.class;
		}
		return null;
	}

	@Override
	public void updateActiveOverlay() {
		Class<? extends cz.dorvezo.softphone.service.InCallOverlayService> correctService = getCorrectService();
		// Class objects are compared by reference, which matches for the same class or for both
		// null. Repeated updates therefore leave a correct running service alone.
		if (correctService == mServiceRunning) {
			return;
		}
		// Stopping before starting keeps at most one overlay service tracked. A null target leaves
		// everything stopped.
		stopService();
		startService(correctService);
	}

	private void startService(Class<? extends cz.dorvezo.softphone.service.InCallOverlayService> clazz) {
		if (clazz == null) {
			return;
		}
		Context appContext = Embryo.getApplicationCtx();
		appContext.startService(new Intent(appContext, clazz));
		mServiceRunning = clazz;
	}

	private boolean shouldShowVideoOverlay() {
		// The video overlay needs a controlled call, camera permission, and video available in
		// either direction.
		CallEvent controlledCall = getControlledEvent();
		if (controlledCall == null) {
			return false;
		}
		if (!AndroidUtil.checkPermission(Manifest.permission.CAMERA)) {
			return false;
		}
		StreamAvailability videoAvailable = Instance.Calls.isVideoAvailable(controlledCall);
		return videoAvailable.incoming || videoAvailable.outgoing;
	}

	private boolean shouldShowButtonOverlay() {
		return AndroidUtil.isSystemManagedCallIntegrationEnabled();
	}

	private void registerLifecycleCallback() {
		LifecycleTracker.getEventualInstance().onValue(tracker -> {
			// The Established event can arrive for several calls, so the check keeps the listener
			// from being registered twice. The lambda runs once the tracker instance exists.
			if (tracker.isAlreadyRegistered(InCallOverlayServiceImpl.this)) {
				return;
			}
			tracker.registerLifecycleListener(InCallOverlayServiceImpl.this);
		});
	}

	private void unregisterLifecycleCallback() {
		LifecycleTracker.getEventualInstance().onValue(tracker -> {
			tracker.unregisterLifecycleListener(InCallOverlayServiceImpl.this);
		});
	}

	private void postShowOverlayMsg() {
		if (mIsDoNotShowOverlay) {
			return;
		}
		// The flag is checked only when posting, but shouldShowOverlay checks it again when the
		// delayed update runs.
		AndroidUtil.handler.postDelayed(this::updateActiveOverlay, 200);
	}

	@Override
	public void onActivityResumed(android.app.Activity activity) {
		if (activity instanceof CallActivity) {
			// Returning to the call screen hides the overlay immediately, without the delay used
			// for showing.
			stopService();
		}
	}

	@Override
	public void onActivityPaused(android.app.Activity activity) {
		if (activity instanceof CallActivity) {
			postShowOverlayMsg();
		}
	}

	@Nullable
	private CallEvent getControlledEvent() {
		return mGuiCallHandler.getControlledCall();
	}

	@Override
	public void setDoNotShowOverlay(boolean doNotShowOverlay) {
		mIsDoNotShowOverlay = doNotShowOverlay;
	}

	@Override
	public void postShowOverlayMessage() {
		// The flag must be cleared first, otherwise postShowOverlayMsg would return without
		// posting.
		setDoNotShowOverlay(false);
		postShowOverlayMsg();
	}
}
