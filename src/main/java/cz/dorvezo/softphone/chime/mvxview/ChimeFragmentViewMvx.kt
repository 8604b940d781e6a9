/*
 * Extends the base conferencing view contract with a listener that hears the selected navigation
 * item.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

interface ChimeFragmentViewMvx : ChimeBaseFragmentViewMvx, ObservableViewMvx<ChimeFragmentViewMvx.Listener> {
    interface Listener : ChimeBaseFragmentViewMvx.Listener {
        fun onNavigationItemSelected(itemId: Int)
    }
}
