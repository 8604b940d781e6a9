/*
 * Runs requests one at a time. Each dispatch joins a FIFO queue, and only the head is handed to
 * the launcher. Each result goes to the oldest pending caller.
 */
package cz.dorvezo.util

import java.util.LinkedList

class QueueingCallbackDispatcher<Data, Result>(private val launcher: (Data) -> Unit) {
    private val queue = LinkedList<Callback<Data, Result>>()

    fun dispatch(data: Data, onResult: (Result) -> Unit) {
        queue.add(Callback(data, onResult))
        if (queue.size == 1) launcher(data)
    }

    fun onResult(result: Result) {
        val finished = queue.removeFirst()
        // The next request launches before the finished callback runs. Calling onResult with
        // nothing pending throws NoSuchElementException.
        if (queue.isNotEmpty()) launcher(queue.first().data)
        finished.callback(result)
    }

    data class Callback<Data, Result>(val data: Data, val callback: (Result) -> Unit)
}
