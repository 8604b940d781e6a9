/*
 * A FrameLayout that inflates its own layout once and shows a day label; the caller supplies the
 * already formatted date text.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import cz.dorvezo.gui.softphone.databinding.ChatDateViewBinding

/** The day heading above the first chat message of a day. */
class ChatDateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    /**
     * Attached to this view at construction, so the label exists before setDate is first called.
     */
    private val binding = ChatDateViewBinding.inflate(LayoutInflater.from(context), this, true)

    fun setDate(date: String) {
        binding.dateView.text = date
    }
}
