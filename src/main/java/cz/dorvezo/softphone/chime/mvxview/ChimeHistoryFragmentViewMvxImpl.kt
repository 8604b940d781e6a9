/*
 * Shows the history of meeting attempts. It passes the binding, the next-page flag, the item top
 * margin and the title string to the shared meetings base class. It adds only the adapter factory.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.ViewGroup
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R as ThemeR
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingsBinding
import cz.dorvezo.softphone.chime.adapter.ChimeBaseMeetingAdapter
import cz.dorvezo.softphone.chime.adapter.ChimeHistoryAdapter
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt

class ChimeHistoryFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
    nextPageAvailable: Boolean
) : BaseMeetingsFragmentViewMvxImpl<ChimeMeetingAttempt, ChimeHistoryFragmentViewMvx.Listener>(
    ChimeMeetingsBinding.inflate(inflater, container, false),
    nextPageAvailable,
    AndroidUtil.getDimension(ThemeR.dimen.chime_meeting_history_item_top_margin),
    ThemeR.string.meeting_history
), ChimeHistoryFragmentViewMvx {

    init {
        // Kotlin runs the base constructor first, so setup is started here once this subclass
        // exists.
        initialize()
    }

    override fun createAdapter(): ChimeBaseMeetingAdapter<ChimeMeetingAttempt> {
        // The adapter gets this view as its callback target, so item events reach the base class's
        // handlers.
        return ChimeHistoryAdapter(context, this)
    }
}
