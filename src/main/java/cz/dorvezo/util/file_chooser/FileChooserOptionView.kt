/*
 * A file-chooser option tile that inflates its layout into itself, stacks its children vertically
 * and applies the same padding value from Units.dp(24f) on all four sides. The binding root gets
 * zero width with weight 1, so several tiles placed in a horizontal LinearLayout share its width
 * equally. setText and setIcon only take resource ids.
 */
package cz.dorvezo.util.file_chooser

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.annotation.DrawableRes

import cz.dorvezo.gui.databinding.FileChooserOptionBinding
import cz.dorvezo.util.Units

class FileChooserOptionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    private val viewBinding: FileChooserOptionBinding

    init {
        viewBinding = FileChooserOptionBinding.inflate(LayoutInflater.from(context), this)
        orientation = VERTICAL
        viewBinding.root.setLayoutParams(LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val padding = Units.dp(24f)
        setPadding(padding, padding, padding, padding)
    }

    fun setText(textRes: Int) {
        viewBinding.fileChooserOptionText.setText(context.getString(textRes))
    }

    fun setIcon(@DrawableRes drawable: Int) {
        viewBinding.fileChooserOptionIcon.setImageResource(drawable)
    }
}
