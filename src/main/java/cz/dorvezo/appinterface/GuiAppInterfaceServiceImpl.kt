/*
 * Implements the dialog service by waiting for any active Activity, building an AlertDialog on it
 * and showing it. The two public methods only describe how to configure the builder.
 * scheduleDialogInternal owns the waiting, showing and cancelling. The returned Disposable stops a
 * wait that is still pending and dismisses a dialog that is already shown.
 */
package cz.dorvezo.appinterface

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.app.Activity
import cz.dorvezo.commons.Disposable
import cz.dorvezo.startup.ApplicationServices
import java.lang.ref.WeakReference

class GuiAppInterfaceServiceImpl : ApplicationServices.ServiceImpl(), GuiAppInterfaceService {
    override fun scheduleDialog(
        title: String?,
        message: String?,
        positiveButton: GuiAppInterfaceService.DialogButton?,
        negativeButton: GuiAppInterfaceService.DialogButton?,
        neutralButton: GuiAppInterfaceService.DialogButton?,
        onDismiss: (() -> Unit)?
    ): Disposable = scheduleDialogInternal { builder ->
        builder.setTitle(title)
        builder.setMessage(message)
        // A null button is not added, so a call with all three buttons null gives a dialog with no
        // buttons.
        positiveButton?.let { button ->
            builder.setPositiveButton(button.label) { di, _ -> button.onClick(di) }
        }
        negativeButton?.let { button ->
            builder.setNegativeButton(button.label) { di, _ -> button.onClick(di) }
        }
        neutralButton?.let { button ->
            builder.setNeutralButton(button.label) { di, _ -> button.onClick(di) }
        }
        onDismiss?.let { onDismiss ->
            builder.setOnDismissListener { onDismiss.invoke() }
        }
    }

    override fun scheduleOptionsDialog(
        title: String?,
        options: List<String>,
        onOptionSelected: ((DialogInterface, which: Int) -> Unit)?,
        onDismiss: (() -> Unit)?
    ): Disposable = scheduleDialogInternal { builder ->
        builder.setTitle(title)
        // If onOptionSelected is null, setItems is never called, so no list is shown even when
        // options is non-empty.
        onOptionSelected?.let { onOptionSelected ->
            builder.setItems(options.toTypedArray()) { di, i ->
                onOptionSelected(di, i)
            }
        }
        onDismiss?.let { onDismiss ->
            builder.setOnDismissListener { onDismiss.invoke() }
        }
    }

    private fun scheduleDialogInternal(build: (AlertDialog.Builder) -> Unit): Disposable {
        // This is assigned inside the activity callback and stays null until a dialog has been
        // shown. Being weak, it does not keep the dialog alive.
        var dialogRef: WeakReference<AlertDialog>? = null
        val disposable = Activity.awaitAnyActive { activity ->
            val builder = AlertDialog.Builder(activity)
            build(builder)
            dialogRef = WeakReference(builder.show())
        }

        return Disposable.fromRunnable {
            // runCatching swallows any exception thrown while disposing the wait or dismissing the
            // dialog.
            runCatching {
                disposable.dispose()
                dialogRef?.get()?.dismiss()
            }
        }
    }
}
