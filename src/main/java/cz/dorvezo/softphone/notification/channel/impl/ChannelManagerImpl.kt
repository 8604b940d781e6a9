/*
 * Keeps a map from ChannelIntent to ChannelInfo and mirrors it into the system
 * NotificationManager. edit hands a fresh editor to the caller, then sync merges the editor's
 * updates and removals into a copy of the map. sync then deletes system channels that match no
 * managed id, creates the missing ones, fixes names and only then replaces the map. Ids are SHA-1
 * hex digests of describeContents, so changing any hashed setting produces a new channel and
 * retires the old one. A strings-loader reset listener re-applies localized names later on the
 * main looper.
 */
package cz.dorvezo.softphone.notification.channel.impl

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.softphone.notification.channel.ChannelEditor
import cz.dorvezo.softphone.notification.channel.ChannelEditorImpl
import cz.dorvezo.softphone.notification.channel.ChannelInfo
import cz.dorvezo.softphone.notification.channel.ChannelIntent
import cz.dorvezo.softphone.notification.channel.ChannelManager
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.util.digestSHA1ToHex
import java.util.function.Consumer

/**
 * @ali.docstrings.nolinks
 */
internal class ChannelManagerImpl(private val context: Context) : ApplicationServices.ServiceImpl(), ChannelManager {

	private val notificationManager: NotificationManager = context.getSystemService(NotificationManager::class.java)

	/**
	 * Only sync writes this, so it stays empty below SDK_MIN, where sync returns early.
	 */
	private val channelStates = mutableMapOf<ChannelIntent, ChannelInfo>()

	/**
	 * Ids here only escape deletion in sync; adding or removing one creates or deletes nothing by
	 * itself.
	 */
	private val persistentChannels = mutableSetOf<String>()

	private val handler = Handler(Looper.getMainLooper())

	init {
		AndroidUtil.stringsLoader.addOnResetListener {
			// Notification channels exist only since SDK_MIN
			if (SDK_INT < SDK_MIN) return@addOnResetListener

			// Refresh the localized channel names on the main thread
			handler.post {
				renameChannels(channelStates.values.toSet())
			}
		}
	}

	/**
	 * No SDK check is needed here, because below SDK_MIN the map is never filled and this returns
	 * null.
	 */
	override fun getChannelFor(intent: ChannelIntent): ChannelInfo? {
		return channelStates[intent]
	}

	override fun getChannelIdFor(intent: ChannelIntent): String {
		if (SDK_INT < SDK_MIN) return ""
		return channelStates[intent]?.idFor ?: ""
	}

	/**
	 * The editor only collects changes, and nothing reaches the system until sync; below SDK_MIN
	 * those changes are dropped.
	 */
	override fun edit(action: Consumer<ChannelEditor>) {
		val editor = ChannelEditorImpl()
		action.accept(editor)
		sync(editor)
	}

	override fun addPersistentChannel(channelId: String) {
		persistentChannels += channelId
	}

	override fun removePersistentChannel(channelId: String) {
		persistentChannels -= channelId
	}

	@RequiresApi(SDK_MIN)
	private fun sync(editorImpl: ChannelEditorImpl) {

		if (SDK_INT < SDK_MIN) return

		// A mutable set, so matched ids can be struck out and only unmanaged leftovers remain.
		val existingChannels = notificationManager.notificationChannels.map { it.id }.toMutableSet()
		LOG.debug("Current channels: ${existingChannels.joinToString(", ")}")

		// Removals run after updates, so an intent that is both updated and removed in one edit
		// ends up removed.
		val actualChannels = channelStates.toMutableMap()
		actualChannels.putAll(editorImpl.updatedChannels)
		editorImpl.removedChannels.forEach {
			actualChannels.remove(it)
		}
		val expectedChannels = actualChannels.values
		LOG.debug("Managed channels: ${expectedChannels.joinToString(", ") { it.idFor }}")
		LOG.debug("Managed persistent channels: ${persistentChannels.joinToString(", ")}")
		val newChannels = mutableListOf<ChannelInfo>()
		expectedChannels.forEach {
			// Example: raising Message from importance 3 to 4 changes its id, so the new id is
			// created here and the old id stays behind and is deleted.
			if (!existingChannels.remove(it.idFor)) {
				// The channel doesn't exist yet
				newChannels += it
			}
		}

		// All remaining existing channels except the persistent and default ones are deleted
		existingChannels.filter { !persistentChannels.contains(it) }.filter { it != NotificationChannel.DEFAULT_CHANNEL_ID }.also {
			if (it.isNotEmpty()) {
				LOG.info("Deleting channels ${it.joinToString(", ")}")
			}
		}.forEach { toBeDeleted ->
			notificationManager.deleteNotificationChannel(toBeDeleted)
		}

		val channelsToCreate = newChannels.map(::buildNotificationChannel)
		if (channelsToCreate.isNotEmpty()) {
			LOG.info("Creating channels ${channelsToCreate.joinToString(", ") { it.id }}")
		}
		// Creating a channel whose id already exists updates its name, which renameChannels relies
		// on.
		notificationManager.createNotificationChannels(channelsToCreate)

		// Channels just created already carry the current name and are filtered out; this mainly
		// catches strings that now resolve differently, or a changed nameResId, which does not
		// change the id.
		renameChannels(expectedChannels.toSet())

		channelStates.clear()
		channelStates.putAll(actualChannels)
	}

	@RequiresApi(SDK_MIN)
	private fun renameChannels(channels: Set<ChannelInfo>) {

		val currentChannels = notificationManager.notificationChannels.map { it.id to it.name }.toMap()
		val itemsToRename = channels.map { it to it.nameAcrossSystem }.toMap().filter {
			currentChannels[it.key.idFor] != it.value
		}

		val outdatedChannels = itemsToRename.map {
			buildNotificationChannel(it.key)
		}
		if (outdatedChannels.isNotEmpty()) {
			LOG.info("Renaming channels ${outdatedChannels.joinToString(", ") { "${it.id} -> ${it.name}" }}")
		}
		notificationManager.createNotificationChannels(outdatedChannels)
	}

	/**
	 * A null sound calls setSound(null, null), which makes the channel silent instead of using the
	 * default sound.
	 */
	private fun buildNotificationChannel(channel: ChannelInfo) : NotificationChannel {
		return NotificationChannel(
			channel.idFor, channel.nameAcrossSystem, channel.importance
		).apply {
			enableLights(channel.useLights)
			enableVibration(channel.useVibration)
			setShowBadge(channel.showBadge)
			lockscreenVisibility = channel.lockScreenVisibility
			if (channel.sound == null) setSound(null, null) else {
				setSound(
					channel.sound, AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.build()
				)
			}
		}
	}

	/**
	 * The channel id is the SHA-1 hex digest of the channel contents.
	 */
	private val ChannelInfo.idFor: String get() = describeContents().digestSHA1ToHex()

	/**
	 * Resolved from resources at call time, so a strings reset can change it without changing the
	 * id.
	 */
	private val ChannelInfo.nameAcrossSystem: String get() = context.resources.getString(nameResId)

	companion object {
		/**
		 * Android notification channels are available since this version
		 */
		const val SDK_MIN = 26

		val LOG = Log(ChannelManagerImpl::class.java)
	}
}
