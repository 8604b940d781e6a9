package cz.dorvezo.util

/**
 * A default action plus per-event actions, each paired with a selector string.
 */
data class TroubleshootingSetting(
    val defaultAction: Action,
    val otherAllowedActions: List<ActionWithSelector>,
) {
    enum class ActionMode {
        Off,

        /** Submit via HTTP POST */
        Post,

        /** Submits via email */
        Email,
    }

    data class ActionWithSelector(
        /** What should happen if this TroubleshootingEvent is matched. */
        val action: Action,

        /** The TroubleshootingEvent to which the [action] applies to. */
        val selector: String,
    )

    /**
     * target is only meaningful for Email and Post.
     */
    data class Action(
        /** Whether we should generate the logs for this troubleshooting input. */
        val mode: ActionMode,

        /**
         *  * Email address to which we sent it. Only when [mode] == [ActionMode.Email]
         *  * The relative path of the HTTP Post path. Only when [mode] == [ActionMode.Post]
         */
        val target: String?,
    )
}
