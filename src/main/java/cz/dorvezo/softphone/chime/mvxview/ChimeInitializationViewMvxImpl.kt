/*
 * Renders the Chime account initialization dialog from a view binding with two panels, one for
 * loading or retry and one for display name editing, and switches between them with a short bounds
 * transition. Retry clicks and validated display names are forwarded to every registered listener.
 * The edit button stays disabled until the text field reports non-empty text through onChange.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeInitDialogBinding
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import cz.dorvezo.util.ToastUtil

class ChimeInitializationViewMvxImpl(inflater: LayoutInflater, container: ViewGroup?) :
        BaseObservableViewMvx<ChimeInitializationViewMvx.Listener>(),
        ChimeInitializationViewMvx, ChimeEditText.Listener{

    private val viewBinding = ChimeInitDialogBinding.inflate(inflater, container, false)

    init {
        rootView = viewBinding.root
        viewBinding.chimeInitializationRetryButton.setOnClickListener {
            listeners.forEach{it.onRefresh()}
        }
        viewBinding.chimeInitializationEditButton.setOnClickListener {
            onDisplayNameEdit()
        }
        viewBinding.initAccountNameEdit.setListener(this)
        // The button starts disabled and is enabled only through onChange.
        enableEditButton(false)
    }

    override fun showLoading(loading: Boolean) {
        // The loading state is read from the progress bar's visibility, so a call that matches the
        // current state returns without touching any view.
        if (isLoading() == loading) return

        runTransition()
        with (viewBinding) {
            // Each real switch resets the dialog to the init panel with the default icon and
            // message, and hides the edit panel.
            initAccountView.visibility = View.VISIBLE
            editAccountView.visibility = View.GONE
            initAccountImage.setImageResource(R.drawable.ic_settings)
            initAccountMessage.setText(R.string.chime_initialization_account)
            initAccountProgress.visibility = if (loading) View.VISIBLE else View.GONE
            chimeInitializationRetryButton.visibility = if (loading) View.GONE else View.VISIBLE
        }
    }

    override fun showDisplayNameEdit() {
        runTransition()
        // showLoading runs first, so the panel visibilities set afterwards take effect over its
        // reset.
        showLoading(false)
        with (viewBinding) {
            initAccountView.visibility = View.GONE
            editAccountView.visibility = View.VISIBLE
        }
    }

    override fun showError(message: String?) {
        runTransition()
        // If loading was on, showLoading resets the image and message, and the error image and
        // text below then overwrite them.
        showLoading(false)
        with (viewBinding) {
            initAccountImage.setImageResource(R.drawable.ic_error_image)
            initAccountMessage.setText(R.string.chime_initialization_account_error)
        }
    }

    // Enable the accept button only while the display name is not empty
    override fun onChange(editText: ChimeEditText, text: String) {
        enableEditButton(text.isNotEmpty())
    }

    private fun isLoading() = viewBinding.initAccountProgress.visibility == View.VISIBLE

    private fun enableEditButton(enable: Boolean) {
        // A disabled button is dimmed to 30% opacity as well as made unclickable.
        viewBinding.chimeInitializationEditButton.alpha = if (enable) 1.0f else 0.3f
        viewBinding.chimeInitializationEditButton.isEnabled = enable
    }

    private fun onDisplayNameEdit() {
        val displayName = viewBinding.initAccountNameEdit.getText()
        // Listeners are told only when validation passes; otherwise a toast has already explained
        // the problem.
        if (validateDisplayName(displayName)) {
            listeners.forEach {
                it.onDisplayNameEdit(displayName)
            }
        }
    }

    private fun validateDisplayName(displayName: String): Boolean {
        try {
            // check throws IllegalStateException carrying the lazily built message, which the
            // catch below shows as a toast; for example "a;b" passes the first check and fails the
            // second.
            check(displayName.isNotEmpty()) { getString(R.string.please_enter_display_name) ?: "" }
            check(!displayName.contains(";")) {getString(R.string.chime_meeting_display_name_not_allowed_chars_msg) ?: ""}
            return true
        } catch (e: IllegalStateException) {
            e.message?.let{
                ToastUtil.longToast(it)
            }
            return false
        }
    }

    private fun runTransition() {
        val changeBounds = ChangeBounds().apply {
            // The animation lasts 250 ms and applies only to the dialog content.
            duration = 250
            addTarget(viewBinding.initAccountDialogContent)
        }
        try {
            // Any exception from starting the transition is swallowed, so the view changes the
            // caller makes afterwards still apply.
            TransitionManager.beginDelayedTransition(viewBinding.root, changeBounds)
        } catch (e: Exception) {
            // Transition failures are ignored
        }
    }
}
