/*
 * Receives push messages and hands them to the softphone once startup has progressed far enough.
 * handlePush works through AndroidUtil.rendezvous and waits for SDKReady, then checks
 * provisioning. A provisioned push is queued in mPushes, a Ready upgrade is requested, and the
 * queue is drained once Ready is reached. Alert payloads become notifications, and other payloads
 * go to the SDK as XML. The push handler is built lazily, using Firebase when enabled and
 * available and a dummy otherwise. It is registered again whenever a network appears.
 */
package cz.dorvezo.softphone.push;

import android.content.ComponentName;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.tracking.TrackingService;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.push.PushService;
import cz.dorvezo.softphone.app.PushAlert;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.startup.StartupException;
import cz.dorvezo.startup.StartupHandler;
import cz.dorvezo.startup.StartupLifecycle;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

// Each received push requests a lifecycle upgrade to SDKReady. Once there, pushes are ignored if the
// application is not provisioned; otherwise they are queued and handled after the lifecycle reaches Ready.
public class GuiSoftphonePushServiceImpl extends ApplicationServices.ServiceImpl implements PushService {

	private static final Log LOG = new Log(GuiSoftphonePushServiceImpl.class);

	/**
	 * Built on the first getPushHandler call. That first call can switch the
	 * pushNotificationsEnabled setting off as a side effect.
	 */
	private final Lazy<PushHandler> mPushHandler = Lazy.of(this::createPushHandler);
	/**
	 * Filled inside the SDKReady callback and emptied by handlePushes.
	 */
	private final List<RemoteMessage> mPushes = new LinkedList<>();
	
	@Override
	protected void onRuntimeServicesStarted(ServiceResolver<ApplicationServices.Service> serviceResolver) {
		disposeWhenStopped(
				serviceResolver.getService(SDKListenersService.class).register(
						(Listeners.OnNetworkChangeDetected) network -> {
							// Any network other than None triggers registration again, for example
							// a switch from Wi-Fi to mobile data.
							if (network != Network.None) {
								register();
							}
						}));
	}

	@Override
	public PushHandler getPushHandler() {
		return mPushHandler.get();
	}
	
	@Override
	public void register() {
		getPushHandler().register();
	}

	@Override
	public void handlePush(RemoteMessage pushData) {
		AndroidUtil.rendezvous(() -> {
			StartupHandler startupHandler = Embryo.getStartupHandler();
			StartupLifecycle lifecycle = startupHandler.getLifecycle();
			// The provisioning check waits for SDKReady, which tryLifecycleUpgrade below requests.
			// A failed upgrade is only logged, so the push may never be handled.
			lifecycle.whenSDKReady(state -> {
				ProvisioningService service = Embryo.getService(ProvisioningService.class);
				if (service.isProvisioned()) {
					LOG.info("Push notification %H queued for handling !!!", pushData.getData());
					mPushes.add(pushData);
					// queued pushes are handled once the lifecycle is Ready
					lifecycle.whenReady(state1 -> {
						handlePushes();
						return Unit.INSTANCE;
					});
					startupHandler.requireLifecycleUpgrade(StartupLifecycle.State.Ready, new ComponentName(GuiSoftphonePushServiceImpl.this, GuiSoftphonePushServiceImpl.this.getClass()));
				} else {
					LOG.warning("Ignoring push notification, application is not provisioned!");
				}
				return Unit.INSTANCE;
			});
			try {
				startupHandler.tryLifecycleUpgrade(StartupLifecycle.State.SDKReady, new ComponentName(this, this.getClass()));
			} catch (StartupException e) {
				LOG.error("Failed to upgrade lifecycle to SDKReady", e);
			}
		});
	}

	private void handlePushes() {
		// all queued pushes are handled in order, then the queue is cleared
		for (RemoteMessage pushData : mPushes) {
			try {
				Map<String, String> rawData = pushData.getData();
				LOG.info("Handling push notification %H", rawData);
				String alert = rawData.get("alert");
				if (alert != null) {
					processPushAlert(alert, pushData);
				} else {
					// A RemoteMessage priority of 1, Firebase's high priority, is passed as true.
					Instance.Notifications.Push.handle(Xml.toXml("pushData", pushData.getData()), pushData.getPriority()==1);
				}
			} catch (Throwable e) {
				LOG.warning("Push handling failed: %s", e);
			}
		}
		// Clearing after the loop ensures each queued push is processed only once.
		mPushes.clear();
	}

	private PushHandler createPushHandler() {
		if (GuiContext.instance().pushNotificationsEnabled.get()) {
			// Firebase messaging needs an initialized FirebaseApp. Without one, push is turned off
			// in the setting so later checks see it disabled.
			if (!FirebaseApp.getApps(this).isEmpty()) {
				LOG.info("Using Firebase Cloud Messaging for push");
				return new FirebasePushHandler();
			} else {
				LOG.warning("Push Notification enabled but Firebase Cloud Messaging is not available, disabling Push Notification");
				GuiContext.instance().pushNotificationsEnabled.set(false);
			}
		}
		LOG.warning("Push disabled");
		return new DummyPushHandler();
	}

	private void processPushAlert(String alert, RemoteMessage pushData) {
		try {
			PushAlert pushAlert = PushAlert.parse(this, alert, pushData);
			Embryo.getService(SoftphoneNotificationService.class)
					.tryShowNotificationForPushAlert(pushAlert);
		} catch (Exception e) {
			// The message includes the alert text and the cause. It is both logged and submitted
			// to the tracking service.
			String message = String.format(Locale.ROOT, "Exception during parsing push alert : \"%s\" due to %s", alert, e.getMessage());
			LOG.error(message);
			Embryo.getService(TrackingService.class).submitException(new Throwable(message));
		}
	}
}
