/*
 * Links changes to particular GUI preference keys to the side effects they need, such as
 * re-announcing the registration state, repairing call handling or telephony components,
 * rebuilding messaging notification channels and copying a flag into separate shared preferences.
 * The constructor resolves the services it needs once, and attachRandomListeners registers every
 * listener into a single holder. Disposing the returned value is the only way to detach them, and
 * each extra call registers another full set of listeners.
 */
package cz.dorvezo.softphone.provisioning

import android.content.Context
import android.os.Build

import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.commons.Disposable
import cz.dorvezo.commons.DisposableHolder
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.Preferences
import cz.dorvezo.notification.NotificationsChannelsService
import cz.dorvezo.provisioning.PreferenceKeyService
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.startup.ApplicationServices

@Deprecated("")
class PreferencesLegacyAdapter(private val mContext: Context, serviceResolver: ServiceResolver<ApplicationServices.Service>) {

    private val mSoftphoneGuiContext: SoftphoneGuiContext = SoftphoneGuiContext.instance()
    private val mNotificationChannelService: NotificationsChannelsService = serviceResolver.getService(NotificationsChannelsService::class.java)
    private val mSDKListenersService: SDKListenersService = serviceResolver.getService(SDKListenersService::class.java)

    /**
     * Some registrations happen only on Android Q or later, so older devices get fewer listeners
     * in the same holder.
     */
    fun attachRandomListeners(preferenceKeyService: PreferenceKeyService): Disposable? {
        val holder = DisposableHolder()
        // When either key changes, the current registration state of the default account is sent
        // again to SDK listeners so they can refresh what they show. If there is no default
        // account, nothing is sent.
        holder.add(preferenceKeyService.onKeysChanged(HashSet<Preferences.Key<*>>(listOf(mSoftphoneGuiContext.usePersistentNotification, mSoftphoneGuiContext.incomingCallsMode))) {
            val accountId = Instance.Registration.getDefaultAccountId()
            if (accountId != null) {
                mSDKListenersService.invokeEvent { sdkListener -> sdkListener.onRegistrationStateChanged(accountId, Instance.Registration.getRegistrationState(accountId)) }
            }
        })
        // The outgoing call keys are watched only on Android Q or later, where the listener brings
        // outgoing call handling back to a valid state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            holder.add(preferenceKeyService.onKeysChanged(HashSet<Preferences.Key<*>>(listOf(
                    mSoftphoneGuiContext.catchNewNativeOutgoingCall,
                    mSoftphoneGuiContext.catchNewNativeOutgoingCallAction,
                    mSoftphoneGuiContext.outgoingCallBehavior
            ))) { mSoftphoneGuiContext.ensureOutgoingCallHandlingInValidState() })
        }
        holder.add(preferenceKeyService.onKeysChanged(HashSet<Preferences.Key<*>>(listOf(
                mSoftphoneGuiContext.callIntegrationMode,
                mSoftphoneGuiContext.callIntegrationUserConfirmed,
                mSoftphoneGuiContext.writeToNativeHistory
        ))) { mSoftphoneGuiContext.ensureTelephonyComponentsInValidState() })

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The changed key is not used, because the whole set of messaging channels is rebuilt
            // from the current text tone.
            holder.add(preferenceKeyService.onKeyChanged(mSoftphoneGuiContext.notificationTone) { k -> mNotificationChannelService.updateMessagingNotificationChannels() })
        }
        // The new boolean value is copied into a separate private preferences file under the
        // rebootStart key, so code reading that file sees the same setting.
        holder.add(preferenceKeyService.onKeyChanged(mSoftphoneGuiContext.rebootStart) { k -> savePreference("BOOT_RECEIVER_PREFERENCES", "rebootStart", k) })
        return holder
    }

    /**
     * apply() writes in the background, so a reader straight after this call may not see the new
     * value on disk yet.
     */
    private fun savePreference(name: String?, key: String?, value: Boolean) {
        mContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }
}
