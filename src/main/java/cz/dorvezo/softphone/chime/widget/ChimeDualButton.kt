/*
 * Hosts two MaterialButtons from a layout binding, configures them once from ChimeDualButton
 * attributes in init, and forwards their clicks to an optional Listener. textAlignRight decides
 * which button gets the share icon and is stretched to the other's top and bottom, and which gets
 * the text and padding. Tints apply to both buttons, while text size applies only to the right
 * one.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.annotation.ColorInt

import com.google.android.material.button.MaterialButton

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.compat.ViewCompat
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeDualButtonBinding

class ChimeDualButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

    private val chimeDualButtonBinding = ChimeDualButtonBinding.inflate(LayoutInflater.from(context), this)
    private var listener: Listener? = null

    init {
        // All reads from this typed array must come before the recycle call at the end of init.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ChimeDualButton);

        // With the default true, the left button gets the icon and is aligned to the right button,
        // which gets the text; false swaps the roles.
        val alignRight = ta.getBoolean(R.styleable.ChimeDualButton_textAlignRight, true)
        val alignId =
            if (alignRight) chimeDualButtonBinding.rightButton.id else chimeDualButtonBinding.leftButton.id

        val alignedButton: MaterialButton =
            if (alignRight) chimeDualButtonBinding.leftButton else chimeDualButtonBinding.rightButton

        alignedButton.icon = AndroidUtil.getDrawable(R.drawable.ic_meeting_share)
        // LayoutParams here resolves to RelativeLayout.LayoutParams, and reassigning them below
        // makes the added rules take effect.
        val layoutParam = alignedButton.layoutParams as LayoutParams
        layoutParam.addRule(ALIGN_TOP, alignId)
        layoutParam.addRule(ALIGN_BOTTOM, alignId)
        alignedButton.layoutParams = layoutParam

        val text = ViewCompat.getText(context, ta, R.styleable.ChimeDualButton_buttonText)
        val padding = AndroidUtil.getDimension(R.dimen.chime_meeting_dual_btn_margin)

        val shownButton =
            if (alignRight) chimeDualButtonBinding.rightButton else chimeDualButtonBinding.leftButton
        shownButton.setPadding(padding, padding, padding, padding)
        shownButton.text = text

        // -1 marks an attribute that was not set, and updateButtonBackground skips that tint.
        val bgTint = ta.getColor(R.styleable.ChimeDualButton_buttonBackgroundTint, -1)
        val iconTint = ta.getColor(R.styleable.ChimeDualButton_buttonStrokeColor, -1)
        updateButtonBackground(bgTint, iconTint)

        val textSize = ta.getDimension(R.styleable.ChimeDualButton_buttonTextSize, -1f)
        // Applied to the right button whatever textAlignRight says, in pixels because getDimension
        // returns a pixel value.
        if (textSize != -1f)
            chimeDualButtonBinding.rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

        // Clicks made before setListener, or after it is given null, are ignored.
        chimeDualButtonBinding.leftButton.setOnClickListener {
            listener?.onLeftButtonClicked()
        }

        chimeDualButtonBinding.rightButton.setOnClickListener {
            listener?.onRightButtonClicked()
        }
        ta.recycle()
    }

    private fun updateButtonBackground(
        @ColorInt bgColor: Int,
        @ColorInt iconTint: Int
    ) {
        // Each tint is applied to both buttons only when its attribute was provided, so otherwise
        // the layout's own tint stays.
        if (bgColor != -1) {
            val tint = ColorStateList.valueOf(bgColor)
            chimeDualButtonBinding.rightButton.backgroundTintList = tint
            chimeDualButtonBinding.leftButton.backgroundTintList = tint
        }
        if (iconTint != -1) {
            val tint = ColorStateList.valueOf(iconTint)
            chimeDualButtonBinding.rightButton.strokeColor = tint
            chimeDualButtonBinding.leftButton.strokeColor = tint
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    interface Listener {
        fun onRightButtonClicked()
        fun onLeftButtonClicked()
    }
}
