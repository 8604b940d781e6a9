/*
 * Builds the meeting-list screen view on the shared meetings base view, passing it an inflated
 * layout, the initial next-page flag, a top margin and the title string. Its adapter reports taps
 * on a row's setup, schedule or share action by position, and this class passes each one on to
 * every registered screen listener.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.ViewGroup
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingsBinding
import cz.dorvezo.softphone.chime.adapter.ChimeBaseMeetingAdapter
import cz.dorvezo.softphone.chime.adapter.ChimeMeetingAdapter
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom

class ChimeMeetingsFragmentViewMvxImpl(
        inflater: LayoutInflater, container: ViewGroup?, nextPageAvailable: Boolean
) : BaseMeetingsFragmentViewMvxImpl<ChimeMeetingRoom, ChimeMeetingsFragmentViewMvx.Listener>(
        ChimeMeetingsBinding.inflate(inflater, container, false),
        nextPageAvailable,
        AndroidUtil.getDimension(R.dimen.chime_meeting_meetings_item_top_margin),
        R.string.my_meetings
), ChimeMeetingsFragmentViewMvx, ChimeMeetingAdapter.Listener {

    init {
        // Called from init, after the base constructor has received the binding and settings.
        initialize()
    }

    /**
     * Hands this view to the adapter as its listener, so row taps come back to the handlers below.
     */
    override fun createAdapter(): ChimeBaseMeetingAdapter<ChimeMeetingRoom> = ChimeMeetingAdapter(context, this)

    override fun onMeetingSetupClicked(position: Int) {
        // A setup tap is reported to listeners as a settings click.
        for (listener in listeners) {
            listener.onMeetingSettingClicked(position)
        }
    }

    override fun onMeetingScheduleClicked(position: Int) {
        for (listener in listeners) {
            listener.onMeetingScheduleClicked(position)
        }
    }

    override fun onShareMeetingClicked(position: Int) {
        for (listener in listeners) {
            listener.onShareMeetingClicked(position)
        }
    }
}
