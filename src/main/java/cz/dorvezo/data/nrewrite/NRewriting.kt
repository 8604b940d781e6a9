/*
 * Reads rewriting rules from parsed XML into lists of condition and action objects, lets an editor
 * change those lists in place, and writes them back as XML. The string constructor parses first,
 * and an empty string yields no rules. Reading and writing both go through each item's xmlType and
 * param, so a rule read and written again keeps its items, except those of an unknown type.
 */
package cz.dorvezo.data.nrewrite

import android.text.TextUtils
import cz.dorvezo.ali.Xml

/**
 * Number rewriting rules, as the engine stores them:
 * `<rewriting><rule><conditions><condition type="" param=""/>...</conditions>
 * <actions><action type="" param=""/>...</actions></rule>...</rewriting>`.
 * A rule whose conditions all hold for a number does its actions on it.
 */
class NRewriting(rulesXml: Xml?) {
    class Rule {
        val conditions = mutableListOf<RuleCondition>()
        val actions = mutableListOf<RuleAction>()
    }

    val rules = mutableListOf<Rule>()

    constructor(rulesXml: String) : this(parse(rulesXml))

    init {
        // Only children named rule count; a null root leaves the list empty.
        rulesXml?.children?.filter { it.name == "rule" }?.forEach { ruleXml ->
            val rule = Rule()
            // Each child of a rule is walked as a group whatever its name, so the item's own name
            // decides: a condition placed under actions still joins the conditions.
            for (group in ruleXml.children) {
                for (item in group.children) {
                    val ruleItem: RuleItem? = when (item.name) {
                        "condition" -> RuleCondition.fromXmlType(item.getAttribute("type"))?.also { rule.conditions.add(it) }
                        "action" -> RuleAction.fromXmlType(item.getAttribute("type"))?.also { rule.actions.add(it) }
                        else -> null
                    }
                    // An unknown type gives null and is skipped, so it is lost when the rules are
                    // written again; the param is set after the item is already in its list.
                    ruleItem?.setParam(item.getAttribute("param"))
                }
            }
            rules.add(rule)
        }
    }

    val ruleCount: Int
        get() = rules.size

    /**
     * @return whether a rule dials out (e.g. calls through)
     */
    fun containsDialAction(): Boolean =
        rules.any { rule -> rule.actions.any { it is RuleItemAvailability.DialOut } }

    /**
     * Builds the text from the lists as they are now, then parses it back.
     */
    fun getRulesXML(): Xml = Xml.parse(toXmlText().byteInputStream())

    private fun toXmlText(): String = buildString {
        append("<rewriting>")
        for (rule in rules) {
            append("<rule><conditions>")
            rule.conditions.forEach { appendItem("condition", it.xmlType, it.param) }
            append("</conditions><actions>")
            rule.actions.forEach { appendItem("action", it.xmlType, it.param) }
            append("</actions></rule>")
        }
        append("</rewriting>")
    }

    private fun StringBuilder.appendItem(name: String, type: String, param: RuleItem.Param?) {
        append('<').append(name).append(" type=\"").append(type).append('"')
        if (param != null) {
            // Only the param is HTML-encoded, so a value such as a<b is written as a&lt;b and
            // cannot break the attribute; types come from fixed names.
            append(" param=\"").append(TextUtils.htmlEncode(param.value)).append('"')
        }
        append("/>")
    }

    private companion object {
        /**
         * An empty string maps to null, which the init block reads as no rules.
         */
        fun parse(xml: String): Xml? = if (xml.isEmpty()) null else Xml.parse(xml.byteInputStream())
    }
}
