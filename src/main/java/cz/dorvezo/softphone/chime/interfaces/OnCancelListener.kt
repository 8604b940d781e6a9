/*
 * Cancel-click hook; unless overridden, onCancelClicked returns false.
 */
package cz.dorvezo.softphone.chime.interfaces

interface OnCancelListener {
    fun onCancelClicked(): Boolean {
        return false
    }
}
