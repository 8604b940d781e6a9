/*
 * Base for conferencing views built from a view binding. The binding's root becomes the view, and
 * one non-cancellable, indeterminate progress dialog is prepared once for progressDialog to show
 * or hide.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.app.ProgressDialog
import androidx.viewbinding.ViewBinding
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R

abstract class ChimeBaseFragmentViewMvxImp<L>(val viewBinding: ViewBinding) : BaseObservableViewMvx<L>(),
    ChimeBaseFragmentViewMvx {
    private val progress: ProgressDialog

    init {
        rootView = viewBinding.root
        progress = ProgressDialog(context).apply {
            setMessage(getString(R.string.please_wait))
            setCancelable(false)
            isIndeterminate = true
        }
    }

    /**
     * Acts only when the state changes, so repeated calls with the same flag neither show twice
     * nor dismiss twice.
     */
    override fun progressDialog(show: Boolean) {
        if (show && !progress.isShowing) {
            progress.show()
        } else if (!show && progress.isShowing) {
            progress.dismiss()
        }
    }
}
