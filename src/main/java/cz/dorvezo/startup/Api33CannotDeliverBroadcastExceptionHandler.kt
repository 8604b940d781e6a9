package cz.dorvezo.startup

import android.os.Build

/**
 * Uncaught exception handler for Android API 33 that ignores CannotDeliverBroadcastException
 * errors and passes every other exception to the previously set default handler.
 */
internal class Api33CannotDeliverBroadcastExceptionHandler private constructor(private val defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler?): Thread.UncaughtExceptionHandler {
    /**
     * An exception with that simple name is dropped here, so the previous default handler never
     * sees it.
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        // Matched by simple class name only
        if (CANNOT_DELIVER_BROADCAST_EXCEPTION_CLASS_NAME != e.javaClass.simpleName) {
            defaultUncaughtExceptionHandler?.uncaughtException(t, e)
        }
    }

    companion object {
        private const val CANNOT_DELIVER_BROADCAST_EXCEPTION_CLASS_NAME = "CannotDeliverBroadcastException"

        @JvmStatic
        fun attachToThread() {
            // Only API 33 (TIRAMISU) is wrapped. Every other level keeps its default handler as it
            // is.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.TIRAMISU) {
                return
            }
            val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
            // The default handler is process-wide, so a second call throws instead of wrapping the
            // wrapper.
            if (defaultUncaughtExceptionHandler is Api33CannotDeliverBroadcastExceptionHandler) {
                throw RuntimeException("Current thread's default uncaught exception handler is already wrapped")
            }
            Thread.setDefaultUncaughtExceptionHandler(Api33CannotDeliverBroadcastExceptionHandler(defaultUncaughtExceptionHandler))
        }
    }
}
