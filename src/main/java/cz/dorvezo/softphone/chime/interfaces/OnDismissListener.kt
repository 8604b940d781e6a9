/*
 * A single callback, fired when something is dismissed.
 */
package cz.dorvezo.softphone.chime.interfaces

interface OnDismissListener {
    fun onDismiss()
}
