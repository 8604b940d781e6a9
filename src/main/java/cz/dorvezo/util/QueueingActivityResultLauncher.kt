package cz.dorvezo.util

import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

/**
 * An activity result launcher that takes launches while one is running: they wait in a queue
 * and each gets its own result.
 */
class QueueingActivityResultLauncher<I, O> private constructor() {
    private lateinit var launcher: ActivityResultLauncher<I>
    /**
     * The dispatcher calls this lambda to start each launch; launcher is read only then, so it has
     * been set by that time.
     */
    private val dispatcher = QueueingCallbackDispatcher<I, O> { input -> launcher.launch(input) }

    fun launch(input: I, callback: (O) -> Unit) {
        dispatcher.dispatch(input, callback)
    }

    companion object {
        /**
         * Registers like [ActivityResultCaller.registerForActivityResult], so it must be called
         * before the caller is created.
         */
        fun <I, O> ActivityResultCaller.registerForActivityResultQueueing(
            contract: ActivityResultContract<I, O>
        ): QueueingActivityResultLauncher<I, O> {
            val queueing = QueueingActivityResultLauncher<I, O>()
            // Every result goes to the dispatcher rather than to a callback, so that each result
            // reaches the launch waiting for it.
            queueing.launcher = registerForActivityResult(contract) { result -> queueing.dispatcher.onResult(result) }
            return queueing
        }
    }
}
