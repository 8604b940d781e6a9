package cz.dorvezo.appinterface

import cz.dorvezo.ali.JNI
import cz.dorvezo.commons.Disposable
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.callback.NativeCallback
import cz.dorvezo.libsoftphone.callback.NativeDisposable
import cz.dorvezo.startup.Embryo

/**
 * Provides basic app-wide UI elements that are available to native code.
 *
 * See JNI for details on how it is managed.
 */
class NativeGuiAppInterface @JNI private constructor() {

    /**
     * Looked up on every access instead of once at construction, so each call gets whatever
     * service Embryo currently provides.
     */
    private val service get() = Embryo.getService(GuiAppInterfaceService::class.java)

    /**
     * Shows a simple alert with just one title and OK button.
     */
    @JNI
    fun showAlert(title: String, message: String): NativeDisposable {
        return service.scheduleDialog(
            title,
            message,
            GuiAppInterfaceService.DialogButton(R.string.ok) { dialog ->
                dialog.dismiss()
            }
        ).toNative()
    }

    /**
     * Shows a modal which may contain message and two buttons - yes and no.
     *
     * The [yesCallback] and [noCallback] are called if user clicked the appropriate button.
     *
     * The result is NativeDisposable and its [NativeDisposable.dispose] method must be called
     * once the result is no longer needed, or the result goes out of scope.
     *
     * The callbacks are closed when the dialog is disposed.
     *
     * If the disposable is disposed, the callbacks are also closed.
     */
    @JNI
    fun showAlertYesNo(
        title: String,
        message: String,
        yesCallback: NativeCallback,
        noCallback: NativeCallback
    ): NativeDisposable {
        return service.scheduleDialog(
            title,
            message,
            GuiAppInterfaceService.DialogButton(R.string.yes) { dialog ->
                yesCallback()
                // The callback is invoked before dismiss, so it runs while still open; dismissing
                // leads to onDismiss, which closes both callbacks.
                dialog.dismiss()
            },
            GuiAppInterfaceService.DialogButton(R.string.no) { dialog ->
                noCallback()
                dialog.dismiss()
            },
            onDismiss = {
                yesCallback.close()
                noCallback.close()
            },
        ).alsoRun {
            yesCallback.close()
            noCallback.close()
        }.toNative()
    }

    /**
     * Shows a modal which may contain message and two buttons - ok and cancel.
     *
     * The [okCallback] and [cancelCallback] are called if user clicked the appropriate button.
     *
     * The result is NativeDisposable and its [NativeDisposable.dispose] method must be called
     * once the result is no longer needed, or the result goes out of scope.
     *
     * The callbacks are closed when the dialog is disposed.
     *
     * If the disposable is disposed, the callbacks are also closed.
     */
    @JNI
    fun showAlertOkCancel(
        title: String,
        message: String,
        okCallback: NativeCallback,
        cancelCallback: NativeCallback,
    ): NativeDisposable {
        return service.scheduleDialog(
            title,
            message,
            GuiAppInterfaceService.DialogButton(R.string.ok) { dialog ->
                okCallback()
                dialog.dismiss()
            },
            GuiAppInterfaceService.DialogButton(R.string.cancel) { dialog ->
                cancelCallback()
                dialog.dismiss()
            },
            onDismiss = {
                okCallback.close()
                cancelCallback.close()
            },
        ).alsoRun {
            okCallback.close()
            cancelCallback.close()
        }.toNative()
    }

    /**
     * Shows dropdown-alert with options.
     *
     * The [onClick] of the chosen option is called when the user clicks it.
     *
     * The result is NativeDisposable and its [NativeDisposable.dispose] method must be called
     * once the result is no longer needed.
     *
     * The [onClick]s are closed when the dialog is disposed.
     *
     * If the disposable is disposed, the callbacks are also closed.
     */
    @JNI
    fun showOptionsAlert(
        title: String,
        message: String,
        options: Array<NativeAlertOption>,
    ): NativeDisposable {
        // Only option names reach the dialog; the index it reports is mapped back into the same
        // options array, so it must lie within its bounds.
        return service.scheduleOptionsDialog(
            title,
            options.map { it.name },
            onOptionSelected = { dialog, optionIndex ->
                options[optionIndex].onClick.invoke()
                dialog.dismiss()
            },
            onDismiss = {
                options.forEach { it.onClick.close() }
            }
        ).alsoRun {
            options.forEach { it.onClick.close() }
        }.toNative()
    }

    /**
     * Wraps the dialog's disposable so that disposing it first runs onDispose (closing the native
     * callbacks) and then disposes the dialog itself. Callbacks can therefore be closed on this
     * path as well as by onDismiss.
     */
    private fun Disposable.alsoRun(onDispose: () -> Unit = {}): Disposable {
        return Disposable.fromRunnable {
            onDispose()
            this.dispose()
        }
    }

    /**
     * Native code holds this wrapper, which it must dispose once the dialog is no longer needed.
     */
    private fun Disposable.toNative() = NativeDisposable(this)

}
