/*
 * A no-argument function that, when invoked, opens the chooser's dialog for one fixed option.
 */
package cz.dorvezo.util

internal class FileChooserAddButtonClosure(
    private val chooser: FileChooser,
    private val option: FileChooser.ChooseFileOption,
) : () -> Unit {
    override fun invoke() {
        chooser.launchDialog(option)
    }
}
