/*
 * Defines the number tests that a rule can hold, each with a fixed numeric type, the name stored
 * in XML and a title string. fromType knows seven kinds and builds a fresh object on each call, so
 * each rule item owns its parameter. fromXmlType finds a kind by trying every type from 0 up to
 * TYPE_COUNT.
 */
package cz.dorvezo.data.nrewrite

import android.text.InputType
import androidx.annotation.StringRes
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.R

/**
 * A test of a number that a rewriting rule applies on; stored as `<condition type="..." param="..."/>`.
 */
sealed class RuleCondition(
    override val type: Int,
    val xmlType: String,
    @StringRes private val titleRes: Int,
    override var param: Param?
) : RuleItem() {
    /**
     * Looked up from resources on each access, not stored.
     */
    override val title: String
        get() = AndroidUtil.getResources().getString(titleRes)

    /**
     * Null while there is no parameter, otherwise the title followed by ": ".
     */
    override val prefix: String?
        get() = if (param == null) null else "$title: "

    class StartWith : RuleCondition(0, "startsWith", R.string.rule_condition_starts_with, Param())
    class DoesNotStartWith : RuleCondition(1, "doesNotStartWith", R.string.rule_condition_does_not_start_with, Param())
    class Equals : RuleCondition(2, "equals", R.string.rule_condition_equals, Param())
    class Contains : RuleCondition(3, "contains", R.string.rule_condition_contains, Param())
    /**
     * These three length kinds get a parameter with a number input type, which the editor uses for
     * its text field.
     */
    class LengthEquals : RuleCondition(4, "lengthEquals", R.string.rule_condition_length_equals, lengthParam()),
        RuleItemAvailability.NotLength
    class ShorterThen : RuleCondition(5, "shorterThan", R.string.rule_condition_shorter_than, lengthParam()),
        RuleItemAvailability.NotLengthEquals
    class LongerThen : RuleCondition(6, "longerThan", R.string.rule_condition_longer_than, lengthParam()),
        RuleItemAvailability.NotLengthEquals

    companion object {
        /**
         * Must equal the number of cases in fromType, since fromXmlType and the editor loop over 0
         * until this; a smaller value leaves kinds unreachable.
         */
        const val TYPE_COUNT = 7

        /**
         * A new Param on each call, so no two items share one.
         */
        private fun lengthParam() = Param(inputType = InputType.TYPE_CLASS_NUMBER)

        @JvmStatic
        fun fromType(type: Int): RuleCondition? = when (type) {
            0 -> StartWith()
            1 -> DoesNotStartWith()
            2 -> Equals()
            3 -> Contains()
            4 -> LengthEquals()
            5 -> ShorterThen()
            6 -> LongerThen()
            else -> null
        }

        /**
         * Builds one object of each kind and keeps the first whose xmlType matches, so "equals"
         * gives Equals, while null or an unknown name gives null.
         */
        fun fromXmlType(xmlType: String?): RuleCondition? =
            (0 until TYPE_COUNT).mapNotNull { fromType(it) }.firstOrNull { it.xmlType == xmlType }
    }
}
