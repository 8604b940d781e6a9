package cz.dorvezo.softphone.chime.mvxview

/** A conferencing screen that shows a progress dialog while the backend works. */
interface ChimeBaseFragmentViewMvx {
    /**
     * Empty base that every screen's listener extends.
     */
    interface Listener

    fun progressDialog(show: Boolean)
}
