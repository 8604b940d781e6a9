/*
 * Decides whether a rule item may still be offered, given a type number and the items already
 * selected. The base check refuses an item when a selected item's class matches it. Each nested
 * interface calls super first and then adds one more condition, so an item implementing one of
 * them gets that rule on top of the duplicate check. LocationRuleAvailability builds on
 * NotIncomingCall, so it gets three checks in a row.
 */
package cz.dorvezo.data.nrewrite

import cz.dorvezo.content.GuiContext
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.util.Permissions

interface RuleItemAvailability {
    /**
     * Returns false when any selected item's runtime class is one this item is an instance of, so
     * a second StartWith is refused while one is already selected; an empty selection gives true.
     */
    fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
        return currentSelect.none { it.javaClass.isInstance(this) }
    }

    interface Prefix : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // Requires at least one StartWith, DoesNotStartWith, Equals or Contains condition
            // already selected; NotPrefix below is the exact negation of this condition.
            return super.isAvailable(type, currentSelect) && currentSelect.any {
                when (it) {
                    is RuleCondition.StartWith, is RuleCondition.DoesNotStartWith,
                    is RuleCondition.Equals, is RuleCondition.Contains -> true

                    else -> false
                }
            }
        }
    }

    interface NotPrefix : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            return super.isAvailable(type, currentSelect) && currentSelect.none {
                when (it) {
                    is RuleCondition.StartWith, is RuleCondition.DoesNotStartWith,
                    is RuleCondition.Equals, is RuleCondition.Contains -> true

                    else -> false
                }
            }
        }
    }

    interface NotLengthEquals : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            return super.isAvailable(type, currentSelect) && currentSelect.none {
                it is RuleCondition.LengthEquals
            }
        }
    }

    /**
     * Length can be constrained in one way only - not less than OR not more than
     */
    interface NotLength : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // Either bound, once selected, blocks this item.
            return super.isAvailable(type, currentSelect) && currentSelect.none {
                it is RuleCondition.ShorterThen || it is RuleCondition.LongerThen
            }
        }
    }

    interface DialOut : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // Available for any type except 0 and 1.
            return super.isAvailable(type, currentSelect) && type != 1 &&
                type != 0
        }
    }

    interface Recording : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // Reads the recording-disabled flag on every call, so the answer can change between
            // calls with the same selection.
            return super.isAvailable(type, currentSelect) &&
                !GuiContext.instance().recordingDisabled.get()
        }
    }

    interface IncomingCall : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            return super.isAvailable(type, currentSelect) && type == 1
        }
    }

    interface NotIncomingCall : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            return super.isAvailable(type, currentSelect) && type != 1
        }
    }

    interface LocationRuleAvailability : NotIncomingCall {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // Also needs every location permission string to be declared in the manifest, on top
            // of the type not being 1.
            return super.isAvailable(type, currentSelect) &&
                Permission.getManifestPermissions()
                    .containsAll(Permissions.LOCATION.permissionStrings.toList())
        }
    }
}
