/*
 * Shows a bottom-sheet list of the audio routes an AudioRouteController reports, with an icon for
 * each device type and the active route marked, and forwards a tapped position to the parent's
 * Listener. getAdapter builds the route labels and the adapter. onViewCreated then subscribes to
 * the controller's device-type LiveData and registers the fragment as a device change observer,
 * which onDestroy removes. When devices change, the labels are rebuilt, or the dialog closes once
 * two or fewer routes remain. If no controller was set before onCreate, it falls back to
 * MeetingController.instance.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.view.View
import android.widget.AdapterView

import com.amazonaws.services.chime.sdk.meetings.device.DeviceChangeObserver
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.call.adapter.CallActionItemAdapter
import cz.dorvezo.softphone.call.dialog.CallActionDialogFragment
import cz.dorvezo.softphone.chime.controller.AudioRouteController
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.utils.getAudioDeviceName
import cz.dorvezo.theme.Theme
import cz.dorvezo.util.Util
import cz.dorvezo.util.WithParentInterfaceMixin

class ChimeAudioRouteDialogFragment: CallActionDialogFragment(), DeviceChangeObserver,
    WithParentInterfaceMixin<ChimeAudioRouteDialogFragment.Listener> {

    override val parentType = Listener::class

    interface Listener {
        fun onAudioRouteChangeRequest(index: Int)
    }

    companion object {
        const val TAG = "ChimeAudioRouteDialogFragment"
    }

    private lateinit var audioRouteController: AudioRouteController
    private lateinit var audioRouteAdapter: ChimeAudioRouteAdapter
    /**
     * Labels are kept in the same order as audioRouteController.audioRoutes, so a list position is
     * also the route index sent to the listener.
     */
    private val routes = mutableListOf<SpannableString>()

    fun setAudioRouteController(controller: AudioRouteController) {
        audioRouteController = controller
    }

    class ChimeAudioRouteAdapter(
        context: Context?,
        private val audioRouteController: AudioRouteController,
        routes: List<SpannableString>,
        activePosition: Int) : CallActionItemAdapter(context, routes, activePosition) {

        /**
         * The adapter keeps its own copy of the labels, which only refreshData fills. getCount and
         * getItem read this copy, not the list passed to the superclass constructor.
         */
        private val routes = mutableListOf<SpannableString>()

        fun refreshData(routeList: Collection<SpannableString>) {
            routes.clear()
            routes.addAll(routeList)

            notifyDataSetChanged()
        }
        override fun getCount(): Int {
            return routes.size
        }

        override fun getItem(position: Int): SpannableString {
            return routes[position]
        }

        override fun getItemDrawable(position: Int): Drawable? {
            // The icon is looked up by position in the controller's live route list, which relies
            // on the label copy matching it in order. Device types not listed here get no icon.
            return when(audioRouteController.audioRoutes[position]) {
                MediaDeviceType.AUDIO_BUILTIN_SPEAKER -> Theme.getDrawable("@ic_volume_up_24dp")
                MediaDeviceType.AUDIO_BLUETOOTH -> Theme.getDrawable("@ic_route_bluetooth")
                MediaDeviceType.AUDIO_WIRED_HEADSET -> Theme.getDrawable("@ic_route_headset")
                MediaDeviceType.AUDIO_HANDSET -> Theme.getDrawable("@ic_route_receiver")
                else -> null
            }
        }
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        setStyle(STYLE_NORMAL, R.style.ChimeLeaveMeetingBottomSheetDialogTheme)
        // recreated by the system, it takes the meeting's controller that the meeting screen hands it
        if (!::audioRouteController.isInitialized) audioRouteController = MeetingController.instance
    }

    override fun onAudioDeviceChanged(freshAudioDeviceList: List<MediaDevice>) {
        // With more than two routes the list is rebuilt in place; with two or fewer the dialog is
        // dismissed. Both this path and the delayed refresh use audioRouteAdapter, so getAdapter
        // must have run first.
        if(audioRouteController.audioRoutes.size > 2) {
            // rearrange list
            routes.clear()
            audioRouteController.audioRoutes.forEach {
                routes.add(Util.getFontSpannableString(getAudioDeviceName(it)))
            }
            audioRouteAdapter.setActivePosition(audioRouteController.activeAudioRouteIndex)
            audioRouteAdapter.refreshData(routes)
        } else {
            dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        audioRouteController.mediaDeviceType.observe(viewLifecycleOwner) {
            // Each device-type change waits 900 ms before reading activeAudioRouteIndex and
            // redrawing the highlight.
            AndroidUtil.handler.postDelayed({
                                                // Refresh the active route after a delay.
                audioRouteAdapter.setActivePosition(audioRouteController.activeAudioRouteIndex)
                audioRouteAdapter.notifyDataSetChanged()
            }, 900)
        }
        // Registration is undone in onDestroy, not in onDestroyView.
        audioRouteController.addDeviceChangeObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        audioRouteController.removeDeviceChangeObserver(this)
    }
    override fun getAdapter(): ChimeAudioRouteAdapter {
        // Labels are built in the controller's order, so positions line up with route indices.
        audioRouteController.audioRoutes.forEach {
            routes.add(Util.getFontSpannableString(getAudioDeviceName(it)))
        }

        audioRouteAdapter = ChimeAudioRouteAdapter(
                activity,
                audioRouteController,
                routes,
                audioRouteController.activeAudioRouteIndex)

        // Without this call the adapter's own list stays empty and getCount returns zero.
        audioRouteAdapter.refreshData(routes)

        return audioRouteAdapter
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position is passed on unchanged as the route index. Nothing happens when
        // parentInterface is null.
        parentInterface?.onAudioRouteChangeRequest(position)
    }

    override fun getViewBgColor(): Int {
        return AndroidUtil.getColor(R.color.chime_meeting_leave_meeting_btn_bg_color)
    }

}
