/*
 * Binds the paged list contract to meeting attempts, adding nothing to its listener.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt

interface ChimeHistoryFragmentViewMvx : BaseMeetingsFragmentViewMvx<ChimeMeetingAttempt>,
    ObservableViewMvx<ChimeHistoryFragmentViewMvx.Listener> {
    interface Listener : BaseMeetingsFragmentViewMvx.Listener
}
