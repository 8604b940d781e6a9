/*
 * Maps event-history filters between string names and integer ids. NONE is the result for any
 * unrecognised string, id or null.
 */
package cz.dorvezo.softphone.history.data

enum class EventHistoryFilter(val filter: String) {
    ALL("all"),
    MISSED("missed"),
    RECORDED("recorded"),
    NONE("NONE");

    companion object {
        fun from(filter: String): EventHistoryFilter {
            EventHistoryFilter.values().forEach {
                if (it.filter == filter) return it
            }
            return NONE
        }

        /**
         * Ids 0 to 2 are recognised; null and any other value give NONE.
         */
        fun from(filterId: Int?): EventHistoryFilter {
            return when (filterId){
                0 -> ALL
                1 -> MISSED
                2 -> RECORDED
                else -> NONE
            }
        }

        fun getId(filter: EventHistoryFilter): Int {
            return when (filter){
                ALL -> 0
                MISSED -> 1
                RECORDED -> 2
                // from(Int) has no case for 3, so this id still maps back to NONE through its else
                // branch.
                NONE -> 3
            }
        }
    }
}
