/*
 * Shows a confirmation dialog for deleting a set of messages, one attachment or a stream, and
 * reports the user's choice to a parent that implements DialogInterface. The caller must put a
 * DeleteOperation under DELETE_OPERATION in the fragment arguments before the dialog is created.
 * onCreateDialog picks the title and description by the operation's subtype and shows the checkbox
 * only when deleteForAllEnabled is set. The positive button passes the operation and the checkbox
 * state to the parent; cancel only dismisses.
 */
package cz.dorvezo.softphone.message

import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.MessagesDeleteDialogBinding
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlinx.parcelize.Parcelize

class MessagesDeleteDialog : DialogFragment(), WithParentInterfaceMixin<MessagesDeleteDialog.DialogInterface> {
    override val parentType = DialogInterface::class

    companion object {
        const val TAG = "MessagesDeleteDialog"
        const val DELETE_OPERATION = "delete_operation"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing argument makes the !! throw when the dialog is created, so every caller has to
        // set DELETE_OPERATION.
        val deleteOperation = arguments?.getParcelable<DeleteOperation>(DELETE_OPERATION)!!
        val binding = MessagesDeleteDialogBinding.inflate(LayoutInflater.from(requireContext()))
        // The when needs no else branch because DeleteOperation is sealed, so each new subtype
        // must get its own texts here.
        when (deleteOperation) {
            is DeleteMessages -> {
                binding.messagesDeleteTitle.text = getString(R.string.delete_messages_dialog_title)
                binding.messagesDeleteDescription.text = getString(R.string.delete_messages_dialog_description)
            }
            is DeleteAttachment -> {
                binding.messagesDeleteTitle.text = getString(R.string.delete_attachment_dialog_title)
                binding.messagesDeleteDescription.text = getString(R.string.delete_attachment_dialog_description)
            }
            is DeleteStream -> {
                binding.messagesDeleteTitle.text = getString(R.string.delete_messages_stream_dialog_title)
                binding.messagesDeleteDescription.text = getString(R.string.delete_messages_stream_dialog_description)
            }
        }
        // While hidden, the user cannot change the checkbox, so a confirm reports whatever checked
        // state the layout gives it.
        binding.messagesDeleteConfirmationCheckbox.isVisible = deleteOperation.deleteForAllEnabled
        return AlertDialog.Builder(requireContext()).apply {
            setView(binding.root)
            setNeutralButton(android.R.string.cancel) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            // The checkbox is read at click time, not when the dialog is built; with no parent
            // interface the confirmation is dropped, but the dialog still closes.
            setPositiveButton(R.string.delete) { dialogInterface, _ ->
                parentInterface?.onMessagesDeleteConfirmed(deleteOperation, binding.messagesDeleteConfirmationCheckbox.isChecked)
                dialogInterface.dismiss()
            }
        }.create()
    }

    sealed interface DeleteOperation : Parcelable {
        val deleteForAllEnabled: Boolean
    }

    interface DialogInterface {
        /**
         * The second argument is the checkbox's checked state, not the operation's
         * deleteForAllEnabled flag that controls whether the checkbox is shown.
         */
        fun onMessagesDeleteConfirmed(deleteOperation: DeleteOperation, deleteForAllEnabled: Boolean)
    }

    @Parcelize
    class DeleteMessages(
        val messageIds: Set<Long>,
        override val deleteForAllEnabled: Boolean = false
    ) : DeleteOperation

    @Parcelize
    class DeleteAttachment(
        val messageId: Long,
        val attachmentId: Long,
        override val deleteForAllEnabled: Boolean = false
    ) : DeleteOperation

    @Parcelize
    class DeleteStream(
        val streamKey: String,
        override val deleteForAllEnabled: Boolean = false
    ) : DeleteOperation
}
