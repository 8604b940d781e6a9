package cz.dorvezo.data.nrewrite

import androidx.annotation.StringRes
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.R

/**
 * What a rewriting rule does to a number; stored as `<action type="..." param="..."/>`.
 */
sealed class RuleAction(
    override val type: Int,
    val xmlType: String,
    @StringRes private val titleRes: Int,
    override var param: Param?
) : RuleItem() {
    /**
     * Read from the resources on each access, so the title follows the current configuration.
     */
    override val title: String
        get() = AndroidUtil.getResources().getString(titleRes)

    /**
     * Null for an action without a param, so a StripPrefix entry shows no prefix.
     */
    override val prefix: String?
        get() = if (param == null) null else "$title: "

    /** takes off the prefix the rule's condition matched */
    class StripPrefix : RuleAction(0, "stripPrefix", R.string.rule_action_strip_prefix, null), RuleItemAvailability.Prefix

    class AddPrefix : RuleAction(1, "addPrefix", R.string.rule_action_add_prefix, Param())

    /** dials the access number, then sends the number as tones */
    class CallThrough : RuleAction(2, "callThrough", R.string.rule_action_call_through, Param()), RuleItemAvailability.DialOut

    companion object {
        /**
         * Must be one more than the highest type in fromType(). fromXmlType() and the rule editor
         * only try types 0 until TYPE_COUNT, so a type outside that range is never offered or
         * read.
         */
        const val TYPE_COUNT = 3

        @JvmStatic
        fun fromType(type: Int): RuleAction? = when (type) {
            0 -> StripPrefix()
            1 -> AddPrefix()
            2 -> CallThrough()
            else -> null
        }

        /**
         * Builds a new instance of every type on each call. A null or unknown name gives null.
         */
        fun fromXmlType(xmlType: String?): RuleAction? =
            (0 until TYPE_COUNT).mapNotNull { fromType(it) }.firstOrNull { it.xmlType == xmlType }
    }
}
