/*
 * Shows a dialog that asks for a meeting password and passes the typed text to the callback given
 * at construction. onCreate handles the case where that callback is missing, and onCreateDialog
 * builds the alert around the inflated password layout.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.MeetingPasswordBinding
import cz.dorvezo.util.ViewUtil

/**
 * The callback defaults to null, so a fragment built with no arguments has nowhere to deliver the
 * password.
 */
class RequestPasswordFragment(
    private val callback: ((String) -> Unit)? = null
) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // recreated by the system, it has no meeting to hand the password to
        if (callback == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = MeetingPasswordBinding.inflate(LayoutInflater.from(requireContext()))

        // The field is read only when Continue is pressed, so an empty field yields an empty
        // string; Cancel closes the dialog without invoking the callback.
        val dialog: AlertDialog = AlertDialog.Builder(requireContext()).setTitle(R.string.chime_meeting_required_password)
            .setView(binding.root)
            .setPositiveButton(R.string.continue_lbl) { _, _ -> callback?.invoke(binding.passwordView.text.toString()) }
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        ViewUtil.setDialogShowListener(dialog)

        return dialog
    }

    companion object {
        const val TAG = "RequestPasswordFragment"
    }
}
