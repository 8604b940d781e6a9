package cz.dorvezo.data.nrewrite

import android.text.InputType

/**
 * Data model for a rule item.
 */
sealed class RuleItem : RuleItemAvailability, ContentDescription {
    /**
     * Configuration parameter of the rule item.
     */
    sealed interface Param {
        /**
         * The current value of the parameter
         */
        val value: String

        /**
         * The hint to display in the UI
         */
        val hint: String

        /**
         * Input type of the parameter used for example by
         * [EditText][android.widget.EditText].
         *
         * A null value indicates that the parameter is a boolean.
         */
        val inputType: Int? // null = boolean

        fun withValue(value: String): Param

        /**
         * TextParam
         *
         * Text parameter of a rule item, any text input UI can be used for it.
         *
         * See [EditText][android.widget.EditText]
         */
        data class TextParam(override val value: String, override val hint: String, override val inputType: Int) : Param {
            /**
             * Returns a new instance with the same hint and input type, and leaves this one
             * unchanged.
             */
            override fun withValue(value: String) = copy(value = value)
        }

        /**
         * BoolParam
         *
         * Boolean parameter of a rule item, switchable.
         *
         * See [Switch][android.widget.Switch]
         *
         * The stored value is "1" or "0".
         */
        data class BoolParam(override val value: String, override val hint: String) : Param {
            /**
             * Null input type marks a boolean parameter, per the Param contract.
             */
            override val inputType: Int? = null

            override fun withValue(value: String) = copy(value = value)
        }

        companion object {
            /**
             * Lets Param(...) be called like a constructor. It always yields a TextParam, with
             * phone input by default.
             */
            operator fun invoke(value: String = "", hint: String = "", inputType: Int = InputType.TYPE_CLASS_PHONE): Param {
                return TextParam(value, hint, inputType)
            }

            fun ofText(value: String = "", hint: String = ""): Param = invoke(value = value, hint = hint, inputType = InputType.TYPE_CLASS_TEXT)
            /**
             * The boolean is stored as "1" or "0" so that every parameter value stays a String.
             */
            fun ofBool(value: Boolean, hint: String = ""): Param = BoolParam(value = if (value) "1" else "0", hint)
        }
    }

    abstract val title: String

    /**
     * Fixed string that is prepended to the value
     * of the rule item.
     *
     * If null, the rule item cannot have a value.
     */
    abstract override val prefix: String?

    /**
     * Optional parameter of the rule item.
     * A field for user input.
     *
     * Returned instance can be used with [EditText][android.widget.EditText].
     *
     * If null, the rule item does not have a parameter.
     */
    abstract override var param: Param?

    /**
     * Sets the [RuleItem.Param.value] of the [param] to the [value] if possible
     */
    fun setParam(value: String?) {
        // A null value is ignored. Without a param the call does nothing.
        if (value != null) {
            // Params are immutable, so the property is replaced with an updated copy.
            param = param?.withValue(value)
        }
    }

    /**
     * Returns the type of the rule item.
     */
    abstract val type: Int
}
