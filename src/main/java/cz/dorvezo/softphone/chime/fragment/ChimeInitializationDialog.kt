/*
 * Runs a dialog that loads the user's account through the presenter and makes sure it has a
 * display name before saving it. onCreateView builds the view and presenter, subscribes to the
 * presenter's account and fetching streams, then starts the first initAccount call. Each account
 * result either shows the name editor (empty name), saves the account and closes the dialog (name
 * present), or shows an error (failed fetch). Refresh requests rerun initAccount, and name edits
 * go to presenter.updateDisplayName.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.mvxview.ChimeInitializationPresenter
import cz.dorvezo.softphone.chime.mvxview.ChimeInitializationViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeInitializationViewMvxImpl

/**
 * Dialog for initializing an account for some AWS Chime tasks.
 *
 * An username (displayName) is required; if it is missing, the user is asked to enter it.
 */
class ChimeInitializationDialog : DialogFragment(), ChimeInitializationViewMvx.Listener {

    private lateinit var viewMvx: ChimeInitializationViewMvx
    private lateinit var presenter: ChimeInitializationPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewMvx = ChimeInitializationViewMvxImpl(inflater, container)
        presenter = ChimeInitializationPresenter(this)
        viewMvx.registerListener(this)

        // Both observers are bound to the view lifecycle, so they stop receiving updates once the
        // dialog's view is destroyed.
        presenter.account.observe(viewLifecycleOwner) {
            onAccountResult(it)
        }
        presenter.fetching.observe(viewLifecycleOwner) {
            showLoading(it)
        }

        presenter.initAccount()

        return viewMvx.rootView
    }

    override fun onRefresh() {
        presenter.initAccount()
    }

    override fun onDisplayNameEdit(displayName: String) {
        presenter.updateDisplayName(displayName)
    }

    private fun onAccountResult(result: ChimeMeetingHandler.Result<ChimeAccount>) {
        if (result.info.success) {
            val account = result.data
            // With an empty name the dialog stays open and nothing is saved; saving and dismissing
            // happen only for a result that is both successful and has a non-empty displayName.
            if (account.displayName.isEmpty())
                viewMvx.showDisplayNameEdit()
            else {
                presenter.saveAccount(account)
                dismiss()
            }
        } else
            viewMvx.showError()
    }

    private fun showLoading(loading: Boolean) {
        viewMvx.showLoading(loading)
    }
}
