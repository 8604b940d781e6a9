/*
 * Read-only info row with a main text, a secondary text taken from the secondaryText attribute,
 * and a white-tinted icon on a background. The background is tinted from the infoViewBgTint
 * attribute or, if that is absent, a default meeting-item color. Tapping the icon passes the
 * current main text to the function given to setCallback; nothing happens before one is set.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.core.graphics.drawable.DrawableCompat
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.compat.ViewCompat
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeInfoViewBinding

/**
 * @brief Handles the text display element
 */
class ChimeInfoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val chimeInfoViewBinding = ChimeInfoViewBinding.inflate(LayoutInflater.from(context), this)
    /**
     * Stays null until setCallback is called, and receives the main text on each icon tap.
     */
    private var callback: ((String) -> Unit)? = null

    init {
        // The background must be set before backgroundTint runs, because that call tints whatever
        // drawable is current.
        background = AndroidUtil.getDrawable(R.drawable.chime_edit_text_bg)
        context.obtainStyledAttributes(attrs, R.styleable.ChimeInfoView).apply {
            chimeInfoViewBinding.secondaryTextView.text = ViewCompat.getText(
                context, this, R.styleable.ChimeInfoView_secondaryText
            )
            getDrawable(R.styleable.ChimeInfoView_infoIconDrawable)?.apply {
                DrawableCompat.setTint(this, AndroidUtil.getColor(R.color.white_color))
                chimeInfoViewBinding.iconView.setImageDrawable(this)
            }

            backgroundTint(
                getColor(
                    R.styleable.ChimeInfoView_infoViewBgTint,
                    AndroidUtil.getColor(R.color.chime_meeting_info_item_bg_color)
                )
            )

            chimeInfoViewBinding.iconView.setOnClickListener {
                // Reads the text at click time, so it reflects the latest setMainText.
                callback?.invoke(getMainText())
            }
        }
    }

    private fun backgroundTint(color: Int) {
        DrawableCompat.setTint(background, color)
    }

    fun setMainText(mainText: String) {
        chimeInfoViewBinding.mainTextView.text = mainText
    }

    private fun getMainText(): String {
        return chimeInfoViewBinding.mainTextView.text.toString()
    }

    fun setCallback(callback: (String) -> Unit) {
        this.callback = callback
    }
}
