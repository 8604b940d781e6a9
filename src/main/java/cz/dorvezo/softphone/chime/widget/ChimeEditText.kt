/*
 * Wraps an inflated EditText and an optional icon in a RelativeLayout, set up once in init from
 * XML attributes: hint and colors, a themed background with optional tint, an icon with optional
 * tint and click, and either an editable mode or a read-only, click-only mode. Each edit goes from
 * the EditText's text watcher into formatText, which rewrites the text with the function given to
 * setFormatter and moves the cursor, and then to Listener.onChange. Losing focus also reports
 * onChange. The isFormatting flag blocks the watcher while formatText writes its own output, and
 * lastFormattedText carries the previous output from one pass to the next.
 */
package cz.dorvezo.softphone.chime.widget

import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.core.graphics.drawable.DrawableCompat
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.compat.ViewCompat
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeEditViewBinding
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener
import cz.dorvezo.theme.Theme
import android.content.Context

/**
 * @brief Handles the edittext element with an optional icon
 */
class ChimeEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Both callbacks have empty default bodies, so an implementer overrides only the ones it
     * needs; onTextClicked fires from the icon or, in read-only mode, from the whole view.
     */
    interface Listener {
        fun onChange(editText: ChimeEditText, newText: String) {}
        fun onTextClicked(editText: ChimeEditText) {}
    }

    /**
     * Inflated with this layout as parent, so the EditText and icon are attached as children at
     * construction.
     */
    private val chimeEditViewBinding = ChimeEditViewBinding.inflate(LayoutInflater.from(context), this)
    private var listener: Listener? = null
    /**
     * When true, onInterceptTouchEvent takes every touch, so the children never see it and taps
     * reach the layout's own click listener.
     */
    private var disableChildrenTouchEvents: Boolean = false
    private var textFormatter: ((String) -> String)? = null
    /**
     * Set only while formatText runs, so the setText it performs does not re-enter the watcher and
     * recurse.
     */
    private var isFormatting = false
    /**
     * Output of the previous formatting pass; it is null until the first pass and is compared,
     * ignoring spaces, to detect an edit that only removed a space.
     */
    private var lastFormattedText: String? = null

    init {
        context.obtainStyledAttributes(attrs, R.styleable.ChimeEditText).apply {
            chimeEditViewBinding.editText.hint = ViewCompat.getText(
                context, this, R.styleable.ChimeEditText_textHint
            )
            chimeEditViewBinding.editText.setHintTextColor(
                getColor(
                    R.styleable.ChimeEditText_textHintColor,
                    AndroidUtil.getColor(R.color.white_color)
                )
            )
            chimeEditViewBinding.editText.setTextColor(
                getColor(
                    R.styleable.ChimeEditText_textNormalColor,
                    AndroidUtil.getColor(R.color.white_color)
                )
            )
            val isViewEnabled = getBoolean(R.styleable.ChimeEditText_isViewEnabled, true)
            val isIconClickable = getBoolean(R.styleable.ChimeEditText_isIconClickable, false)
            val isSingleLine = getBoolean(R.styleable.ChimeEditText_isSingleLine, false)
            background = Theme.getDrawable("@chime_edit_text_bg")
            getDrawable(R.styleable.ChimeEditText_iconDrawable)?.apply {
                chimeEditViewBinding.iconView.visibility = View.VISIBLE
                // -0x1 serves as the 'no tint given' default, so a tint equal to that value is
                // treated as absent.
                getColor(R.styleable.ChimeEditText_viewIconTint, -0x1).takeIf {
                    it != -0x1
                }?.also { iconTint ->
                    DrawableCompat.setTint(this, iconTint)
                }

                chimeEditViewBinding.iconView.setImageDrawable(this)

                // Without isIconClickable the icon gets no click listener.
                if (isIconClickable) {
                    chimeEditViewBinding.iconView.setOnClickListener {
                        listener?.onTextClicked(this@ChimeEditText)
                    }
                }
            }

            //optional tint
            getColor(R.styleable.ChimeEditText_viewBgTint, -0x1).takeIf {
                it != -0x1
            }?.also { color ->
                setBackgroundTint(color)
            }
            //Disabled, not editable element
            if (!isViewEnabled) {
                // A clickable icon keeps child touches enabled so the icon still receives its
                // clicks; otherwise the whole layout becomes the click target.
                if (!isIconClickable) {
                    disableChildrenTouchEvents = true
                    setOnClickListener {
                        listener?.onTextClicked(this@ChimeEditText)
                    }
                }
                chimeEditViewBinding.editText.apply {
                    isFocusable = false
                    isFocusableInTouchMode = false
                    isCursorVisible = false
                }
            } else {
                //Enabled, editable element
                chimeEditViewBinding.editText.apply {
                    // Reports the current text when editing ends, in addition to the per-edit
                    // reports from the text watcher.
                    setOnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus) {
                            listener?.onChange(
                                this@ChimeEditText,
                                chimeEditViewBinding.editText.text.toString()
                            )
                        }
                    }

                    isFocusable = true
                    isFocusableInTouchMode = true
                    isCursorVisible = true
                }
            }

            if (isSingleLine) {
                chimeEditViewBinding.editText.apply {
                    maxLines = 1
                    // This replaces any input type given in the layout; a later setInputType call
                    // overrides it in turn.
                    inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                }
            }

            addEditTextChangedListener()

            // Releases the TypedArray, so every attribute must be read before this line.
            recycle()
        }
    }

    private fun addEditTextChangedListener() {
        chimeEditViewBinding.editText.addTextChangedListener(TextChangedListener { newText ->
            if (!isFormatting) {
                formatText(newText)
                // Reads the text back from the EditText rather than using newText, so the listener
                // gets the formatted result.
                listener?.onChange(this, chimeEditViewBinding.editText.text.toString())
            }
        })
    }

    /**
     * Does nothing when no formatter is set. Example: the last output was 123 4 and the user
     * backspaces the space, leaving 1234 with the cursor at 3. The digits match the last output,
     * so the character before the cursor is removed as well, giving 124 with the cursor at 2, and
     * the formatter receives 124.
     */
    private fun formatText(newText: String) {
        textFormatter?.also { formatter ->
            var formattedText = ""
            try {
                isFormatting = true
                // formatting hasn't been done yet. we format the last typed text
                var pos = chimeEditViewBinding.editText.selectionStart
                // Captured before lastFormattedText is replaced at the end of this pass, and 0
                // when there was no previous output; in that case, if the formatter lengthened the
                // text, the cursor goes to the end.
                val lastTextLength = lastFormattedText?.run { length } ?: 0
                if (pos > 0 && lastFormattedText?.replace(" ", "") == newText.replace(" ", "")) {
                    val text = StringBuilder(newText.substring(0, pos - 1))
                    text.append(newText.substring(pos, newText.length))
                    formattedText = text.toString()
                    pos--
                } else {
                    formattedText = newText
                }
                // Spaces are stripped before formatting, so the formatter always receives the bare
                // characters and decides where spaces go.
                val preformattedText = formatter(formattedText.replace(" ", ""))
                // This setText fires the watcher again; isFormatting makes that call a no-op.
                chimeEditViewBinding.editText.setText(preformattedText)

                //newText wasn't using the new formatting yet. use oldText instead
                pos = when {
                    (lastTextLength <= 0) && (preformattedText.length > newText.length) -> preformattedText.length
                    (lastFormattedText?.takeIf { pos <= preformattedText.length } != null) -> {
                        // True when formatting changed only spaces, so any length difference comes
                        // from inserted spaces and is used to shift the cursor.
                        val didChange = newText.replace(" ", "") == preformattedText.replace(
                            " ", ""
                        )

                        when {
                            // A cursor that was at the end of the typed text stays at the end of
                            // the formatted text.
                            pos == newText.length -> preformattedText.length
                            // number increased in size, increment the position
                            pos < preformattedText.length && preformattedText[pos] == ' ' -> pos + 1
                            // a space was inserted before the cursor, shift the cursor
                            // by the change in length
                            didChange && pos > 0 && preformattedText[pos - 1] == ' ' ->
                                pos + (preformattedText.length - newText.length)
                            else -> pos
                        }
                    }
                    else -> pos
                }

                // seek doesnt like index out of bounds
                if (pos > preformattedText.length) {
                    pos = preformattedText.length
                }

                // Cursor can't be placed before the start of the text
                if (pos < 0) {
                    pos = 0
                }

                // Example: an output of 12 34 (length 5) with a computed position of 7 is clamped
                // to 5, which puts the cursor after the last digit.
                chimeEditViewBinding.editText.setSelection(pos)

                // Stored only after a pass completes; the finally block still clears isFormatting
                // if the formatter throws.
                lastFormattedText = preformattedText
            } finally {
                isFormatting = false
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning true routes every touch to this layout's own handling instead of to its
        // children.
        return disableChildrenTouchEvents
    }

    fun setInputType(inputType: Int) {
        chimeEditViewBinding.editText.inputType = inputType
    }

    /**
     * @brief Set the listener for change event
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * @brief Set the function which formats the text as it is typed
     * @param formatter the formatting function
     */
    fun setFormatter(formatter: (String) -> String) {
        this.textFormatter = formatter
    }

    /**
     * @brief Set the optional tint to the TextBox
     */
    fun setBackgroundTint(color: Int) {
        // Tints, in place, the background drawable that was assigned in init.
        DrawableCompat.setTint(this.background, color)
    }

    /**
     * @brief Get the text from the editText element
     */
    fun getText(): String {
        return chimeEditViewBinding.editText.text.toString()
    }

    /**
     * @brief Use to set the editText
     */
    fun setText(text: String?) {
        // Goes through the same text watcher as typing, so the formatter runs and onChange fires.
        chimeEditViewBinding.editText.setText(text)
    }

    /**
     * @brief Use to set the hint
     */
    fun setHint(hintText: String?) {
        chimeEditViewBinding.editText.hint = hintText
    }

    /**
     * @brief Use to clear the editText
     */
    fun clear() {
        // Clears the Editable in place, which notifies the text watcher and so runs the formatter
        // and onChange.
        chimeEditViewBinding.editText.text.clear()
    }

    /**
     * @brief Use to clear focus on EditText
     */
    fun clearViewFocus() {
        chimeEditViewBinding.editText.clearFocus()
    }

    /**
     * @brief Checks if the current view is focused
     */
    fun hasViewFocus(): Boolean {
        return chimeEditViewBinding.editText.hasFocus()
    }

    /**
     * Applies the alignment to the inner EditText instead of to this layout.
     */
    override fun setTextAlignment(alignment: Int) {
        chimeEditViewBinding.editText.textAlignment = alignment
    }

    fun setMaxLength(maxLength: Int) {
        // Adds a length filter to the existing filters rather than replacing them, so calling this
        // twice keeps both limits and the smaller one applies.
        val filterArray = chimeEditViewBinding.editText.filters.plus(
            InputFilter.LengthFilter(
                maxLength
            )
        )
        chimeEditViewBinding.editText.filters = filterArray
    }

    fun showIconView(show: Boolean) {
        chimeEditViewBinding.iconView.visibility = if (show) View.VISIBLE else View.GONE
    }
}
