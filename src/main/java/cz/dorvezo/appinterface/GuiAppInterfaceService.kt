/*
 * Declares the GUI service that queues either an alert dialog or a list-of-options dialog. Each
 * call returns a Disposable for cancelling or closing that dialog. The annotation ties the service
 * to the Init runtime level.
 */
package cz.dorvezo.appinterface

import android.content.DialogInterface
import androidx.annotation.StringRes
import cz.dorvezo.commons.Disposable
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface GuiAppInterfaceService : ApplicationServices.Service {

    /**
     * label is a string resource id, and onClick receives the dialog that was clicked.
     */
    data class DialogButton(@StringRes val label: Int, val onClick: (DialogInterface) -> Unit)

    fun scheduleDialog(
        title: String? = null,
        message: String? = null,
        positiveButton: DialogButton? = null,
        negativeButton: DialogButton? = null,
        neutralButton: DialogButton? = null,
        onDismiss: (() -> Unit)? = null
    ): Disposable

    /**
     * The which argument passed to onOptionSelected is the index of the chosen entry in options.
     */
    fun scheduleOptionsDialog(
        title: String? = null,
        options: List<String> = emptyList(),
        onOptionSelected: ((DialogInterface, which: Int) -> Unit)? = null,
        onDismiss: (() -> Unit)? = null
    ): Disposable
}
