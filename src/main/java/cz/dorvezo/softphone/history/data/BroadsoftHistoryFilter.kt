/*
 * Maps call-history filters between string names and integer ids. NONE is the result for any
 * unrecognised string, id or null.
 */
package cz.dorvezo.softphone.history.data

enum class BroadsoftHistoryFilter(val filter: String) {
    ALL("all"),
    PLACED("placed"),
    RECEIVED("received"),
    MISSED("missed"),
    NONE("NONE");

    companion object {
        /**
         * Exact, case-sensitive match against each constant's filter string.
         */
        fun from(filter: String): BroadsoftHistoryFilter {
            BroadsoftHistoryFilter.values().forEach {
                if (it.filter == filter) return it
            }
            return NONE
        }
        fun from(filterId: Int?): BroadsoftHistoryFilter {
            return when (filterId){
                0 -> ALL
                1 -> PLACED
                2 -> RECEIVED
                3 -> MISSED
                else -> NONE
            }
        }

        fun getId(filter: BroadsoftHistoryFilter): Int {
            return when (filter){
                ALL -> 0
                PLACED -> 1
                RECEIVED -> 2
                MISSED -> 3
                // from(Int) has no case for 4, so this id still maps back to NONE through its else
                // branch.
                NONE -> 4
            }
        }
    }
}
