package cz.dorvezo.softphone.notification.channel

import android.content.Context
import cz.dorvezo.softphone.notification.channel.impl.ChannelManagerImpl
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel
import java.util.function.Consumer

/**
 * Manages android notification channels.
 *
 * This class keeps track of unique Notification Channels in an applications' lifetime, and
 * synchronizes them with that the AOS API.
 *
 * It adds additional abstraction to channels which doesn't exist natively in platform:
 *
 * -Android NotificationChannel are mutable, which can be harmful if referenced by other
 * components which aren't aware of the change. ChannelManager to always provides immutable
 * view of the notification channel. To update the channel an [edit] must be called
 * which will synchronize change.
 *
 * -Additionally, channels are referenced by a string ids. It's easy to make a mistake
 * as it cannot be thoroughly checked by the compiler. ChannelManager uses its own
 * interface [ChannelIntent] with ids or [ChannelInfo] and guarantees that ids will be properly
 * mapped.
 *
 * -Additionally, ChannelManager must collect all used channels in an application instance
 * lifetime. Native impl creates channels 'just-in-time', but ChannelManager manages all channels
 * globally, it will immediately delete faulty channels which are unexpectedly detected, which
 * can be extremely useful when working migrating.
 *
 * -When enabling new business specific channels it is important to do it in a meaningful order.
 * ChannelManager provides a way how to specify this order.
 *
 * -Last, ChannelManager provides automatic localization of channel names via the strings loader
 * with updates according to strings reloading.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface ChannelManager : ApplicationServices.Service {

	/**
	 * Provides a [ChannelInfo] for provided mapping [intent]. The [ChannelInfo] is immutable
	 * without synchronization. It means that [ChannelInfo] which has been once released by
	 * [ChannelManager] will not change.
	 * You shouldn't depend on having a channel from [ChannelManager], as for some Android SDK
	 * Versions the channel management is disabled. [getChannelFor] handles this by [null]
	 * for SDK versions below [ChannelManagerImpl.SDK_MIN].
	 */
	fun getChannelFor(intent: ChannelIntent): ChannelInfo?

	fun requireChannelFor(intent: ChannelIntent): ChannelInfo {
		// Throws for intents never passed through edit, and on any SDK below SDK_MIN, where sync
		// never fills the channel map.
		return getChannelFor(intent) ?: throw IllegalArgumentException("Required value was null.")
	}

	/**
	 * Similar to [getChannelFor], but returns the id of the channel. If the channel is missing
	 * or the channel management is disabled, an empty string is returned.
	 */
	fun getChannelIdFor(intent: ChannelIntent): String

	/**
	 * Updates the channel managers' internals. You must use this method for changing the
	 * channels
	 */
	fun edit(action: Consumer<ChannelEditor>)

	/**
	 * Specifies persistent channels which will not be deleted during purging the
	 * channels. Basically, it's not needed to keep a good record of all channels in the past,
	 * but in some cases it might be useful to keep some channels for future.
	 */
	fun addPersistentChannel(channelId: String)
	/**
	 * The persistent set is only read during sync, so a removed id becomes eligible for deletion
	 * on the next edit.
	 */
	fun removePersistentChannel(channelId: String)


	companion object {
		// Each call builds a separate instance with its own channel map and persistent set, so
		// callers should share one.
		@JvmStatic
		fun create(context: Context): ChannelManager = ChannelManagerImpl(context)
	}

}
