package cz.dorvezo.data.nrewrite

/**
 * What a rule item shows of itself: a fixed text and the value of its parameter.
 */
interface ContentDescription {
    /**
     * Null when the item has no parameter, as the rule actions and conditions return it.
     */
    val prefix: String?
    var param: RuleItem.Param?
}
