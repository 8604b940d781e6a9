/*
 * Shows one modal dialog at a time for sharing a log, either by posting it with a typed
 * description or by saving it under a chosen file name, and also covers the done, error,
 * permission and progress states. showDialog closes any dialog it showed before and picks a
 * builder by the state's subtype. It then creates the dialog, applies the default font, shows it
 * and keeps it as currentDialog. Button and cancel callbacks turn the user's choice into Listener
 * calls: onPostLogSelected or onSaveLogSelected with the entered text, otherwise onDismiss. The
 * caller moves the flow on by passing each new state to showDialog, typically in answer to those
 * listener calls.
 */
package cz.dorvezo.forms.activity.mvxview

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.content.GuiContext
import cz.dorvezo.font.FontService
import cz.dorvezo.gui.R
import cz.dorvezo.util.ViewUtil

class ShareSipLogViewMvxImpl : BaseObservableViewMvx<ShareSipLogViewMvx.Listener>(), ShareSipLogViewMvx {
    private val fontService = getService(FontService::class.java)
    /**
     * Last dialog shown by showDialog, kept so the next call can close it and only one of these
     * dialogs stays on screen.
     */
    private var currentDialog: DialogInterface? = null

    override fun showDialog(context: Context, state: ShareSipLogViewMvx.LogShareState) {
        // Closing first stops dialogs from stacking, e.g. when Posting is replaced by Progress
        // after the user presses Send.
        currentDialog?.dismiss()
        // Each branch returns a builder that create() turns into a dialog; a state matching no
        // branch returns early, after the old dialog was already dismissed, so nothing new is
        // shown.
        val dialog = when (state) {
            is ShareSipLogViewMvx.LogShareState.Posting -> getPostingDialog(context)
            is ShareSipLogViewMvx.LogShareState.Saving -> getSavingDialog(state.fileName, context)
            is ShareSipLogViewMvx.LogShareState.PostDone -> getPostDoneDialog(context)
            is ShareSipLogViewMvx.LogShareState.SaveDone -> getSaveDoneDialog(state.filePath, context)
            is ShareSipLogViewMvx.LogShareState.PostError -> getPostErrorDialog(context)
            is ShareSipLogViewMvx.LogShareState.SaveError -> getSaveErrorDialog(state.filePath, context)
            is ShareSipLogViewMvx.LogShareState.PermissionError -> getPermissionErrorDialog(state.fileName, context)
            is ShareSipLogViewMvx.LogShareState.Progress -> getProgressDialog(state.title, context)
            else -> return
        }.create()
        // The font is applied to the created dialog before it is shown.
        ViewUtil.applyFontToDialog(dialog)
        dialog.show()
        currentDialog = dialog
    }

    private fun getPostingDialog(context: Context): AlertDialog.Builder {
        // The description field is read only when the positive button is clicked, so the listener
        // gets the text as typed at that moment.
        val text = EditText(context)
        text.typeface = fontService.defaultFont
        // One listener serves both buttons; the button id picks the callback and the dialog is
        // dismissed after either.
        val listener = DialogInterface.OnClickListener { dialogInterface, i ->
            when (i) {
                DialogInterface.BUTTON_POSITIVE -> listeners.forEach { it.onPostLogSelected(text.text.toString()) }
                DialogInterface.BUTTON_NEGATIVE -> listeners.forEach { it.onDismiss() }
            }
            dialogInterface.dismiss()
        }
        return AlertDialog.Builder(context).run {
            setTitle(R.string.description)
            setMessage(R.string.please_enter_description)
            setPositiveButton(R.string.send, listener)
            setNegativeButton(android.R.string.cancel, listener)
            setView(text)
            setCancelable(true)
            // Back press or an outside touch cancels the dialog, which is reported as onDismiss,
            // the same as the Cancel button.
            setOnCancelListener { listeners.forEach { it.onDismiss() } }
        }
    }

    private fun getSavingDialog(fileName: String, context: Context): AlertDialog.Builder {
        val text = EditText(context)
        text.typeface = fontService.defaultFont
        // The suggested name is prefilled; the positive button sends whatever the field holds, so
        // an edited or emptied name is passed on as is.
        text.setText(fileName)
        val listener = DialogInterface.OnClickListener { dialogInterface, i ->
            when (i) {
                DialogInterface.BUTTON_POSITIVE -> listeners.forEach { it.onSaveLogSelected(text.text.toString()) }
                DialogInterface.BUTTON_NEGATIVE -> listeners.forEach { it.onDismiss() }
            }
            dialogInterface.dismiss()
        }
        return AlertDialog.Builder(context).run {
            setTitle(R.string.save)
            setMessage(R.string.please_enter_filename)
            setPositiveButton(R.string.save, listener)
            setNegativeButton(android.R.string.cancel, listener)
            setView(text)
            setCancelable(true)
            setOnCancelListener { listeners.forEach { it.onDismiss() } }
        }
    }

    private fun getPostDoneDialog(context: Context): AlertDialog.Builder {
        // Every button click ends in onDismiss, and AlertDialog closes itself after a button
        // click.
        val listener = DialogInterface.OnClickListener { _, _ -> listeners.forEach { it.onDismiss() } }
        return AlertDialog.Builder(context).run {
            setTitle(R.string.post_log_success_title)
            setMessage(R.string.post_log_success)
            setPositiveButton(android.R.string.ok, listener)
            setCancelable(true)
            setOnCancelListener { listeners.forEach { it.onDismiss() } }
        }
    }

    private fun getSaveDoneDialog(filePath: String, context: Context): AlertDialog.Builder {
        val listener = DialogInterface.OnClickListener { _, _ -> listeners.forEach { it.onDismiss() } }
        return AlertDialog.Builder(context).run {
            setTitle(R.string.saved)
            // The saved path is formatted into the message resource.
            setMessage(AndroidUtil.getResources().getString(R.string.save_log_done, filePath))
            setPositiveButton(android.R.string.ok, listener)
            setCancelable(true)
            setOnCancelListener { listeners.forEach { it.onDismiss() } }
        }
    }

    private fun getPostErrorDialog(context: Context): AlertDialog.Builder {
        val listener = DialogInterface.OnClickListener { _, _ -> listeners.forEach { it.onDismiss() } }
        return AlertDialog.Builder(context).run {
            setTitle(R.string.post_log_failed_title)
            // The support e-mail from GuiContext is inserted into the failure message.
            setMessage(AndroidUtil.getResources().getString(R.string.post_log_failed, GuiContext.instance().supportEmail.get()))
            setPositiveButton(android.R.string.ok, listener)
            setCancelable(true)
            setOnCancelListener { listeners.forEach { it.onDismiss() } }
        }
    }

    private fun getSaveErrorDialog(filePath: String, context: Context): AlertDialog.Builder {
        val listener = DialogInterface.OnClickListener { _, _ -> listeners.forEach { it.onDismiss() } }
        return AlertDialog.Builder(context).run {
            setTitle(R.string.error)
            setMessage(AndroidUtil.getResources().getString(R.string.save_log_error, filePath))
            setPositiveButton(android.R.string.ok, listener)
            setCancelable(true)
            setOnCancelListener { listeners.forEach { it.onDismiss() } }
        }
    }

    private fun getPermissionErrorDialog(fileName: String, context: Context): AlertDialog.Builder {
        val listener = DialogInterface.OnClickListener { dialogInterface, i ->
            when (i) {
                // Retry sends the original file name again instead of asking for a new one.
                DialogInterface.BUTTON_POSITIVE -> listeners.forEach { it.onSaveLogSelected(fileName) }
                DialogInterface.BUTTON_NEGATIVE -> listeners.forEach { it.onDismiss() }
            }
            dialogInterface.dismiss()
        }
        return AlertDialog.Builder(context).run {
            setTitle(R.string.error)
            setMessage(R.string.save_log_permission_error)
            setPositiveButton(R.string.retry, listener)
            setNegativeButton(android.R.string.cancel, listener)
            // Back press and outside touches don't close this dialog, so the user has to choose
            // Retry or Cancel.
            setCancelable(false)
            setOnCancelListener { listeners.forEach { it.onDismiss() } }
        }
    }

    private fun getProgressDialog(title: String, context: Context): AlertDialog.Builder {
        // Progress dialog with a title and no message; it is not cancelable and has no buttons, so
        // it stays until the next showDialog closes it.
        val builder = ViewUtil.createProgressDialog(context, title, null)
        builder.setCancelable(false)
        return builder
    }
}
