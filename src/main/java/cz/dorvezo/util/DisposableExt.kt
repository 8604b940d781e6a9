/*
 * Registers a lifecycle observer and returns a Disposable whose disposal removes it again.
 */
package cz.dorvezo.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import cz.dorvezo.commons.Disposable

fun Lifecycle.observeDisposing(observer: LifecycleObserver): Disposable {
    addObserver(observer)
    return Disposable.fromRunnable { removeObserver(observer) }
}
