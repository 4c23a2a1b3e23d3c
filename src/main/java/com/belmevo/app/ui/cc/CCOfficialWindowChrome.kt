package com.belmevo.app.ui.cc

/**
 * Rail chrome for the official window: which messages carry a rail and how consecutive
 * rail rows join each other.
 */
object CCOfficialWindowChrome {

    const val RAIL_COLOR_ARGB = 4279505940L
    const val RAIL_OUTSET_DP = 5.0f
    const val RAIL_WIDTH_DP = 3.0f

    /**
     * Forward carry: each entry whose first value is true sets the carried flag to its second
     * value; every entry reports the flag carried at that point.
     */
    fun propagate(entries: List<Pair<Boolean, Boolean>>): List<Boolean> {
        // Starts closed, so entries before the first candidate report false. For example,
        // [(T,T),(F,F),(T,F)] gives [true, true, false].
        var open = false
        return entries.map { (candidate, opensHere) ->
            if (candidate) open = opensHere
            open
        }
    }

    /**
     * Appends the working row to the last rail group when the newest message paints a rail;
     * it starts a group of its own only when there are no groups yet.
     */
    fun attachWorking(
        groups: List<List<String>>,
        chronologicalIds: List<String>,
        workingId: String?,
        paintsRail: (String) -> Boolean,
    ): List<List<String>> {
        val tailId = chronologicalIds.lastOrNull()
        // The working row is attached only when the newest message paints a rail. A null working
        // id or no messages leaves groups unchanged.
        if (workingId == null || tailId == null || !paintsRail(tailId)) return groups
        if (groups.isEmpty()) return listOf(listOf(workingId))
        // It goes onto the last group so its rail continues the run it follows.
        return groups.dropLast(1) + listOf(groups.last() + workingId)
    }

    /** Consecutive runs of ids that paint a rail; any other id ends the current run. */
    fun railGroups(ids: List<String>, paintsRail: (String) -> Boolean): List<List<String>> {
        val groups = mutableListOf<List<String>>()
        var current = mutableListOf<String>()
        for (id in ids) {
            if (paintsRail(id)) {
                current += id
            } else if (current.isNotEmpty()) {
                groups += current
                current = mutableListOf()
            }
        }
        // Flushes a run that reaches the end of the list, since no non-rail id follows to close
        // it.
        if (current.isNotEmpty()) groups += current
        return groups
    }

    /** Whether a row's rail joins the row before and the row after it. */
    data class RailSlice(val joinsPrevious: Boolean, val joinsNext: Boolean)

    /**
     * The first row of a group never joins the previous row, and the last row never joins the
     * next. For rows A and B painted and C not, A is (false, true), B is (true, false), and C has
     * no entry.
     */
    fun railSlices(
        chronologicalIds: List<String>,
        workingId: String?,
        paintsRail: (String) -> Boolean,
    ): Map<String, RailSlice> = attachWorking(
        railGroups(chronologicalIds, paintsRail),
        chronologicalIds,
        workingId,
        paintsRail,
    ).flatMap { group -> group.mapIndexed { index, id -> id to RailSlice(index > 0, index < group.lastIndex) } }
        .toMap(HashMap())

    /** Rail slices computed directly over typed rows. */
    fun <T> railSlicesOf(
        rows: List<T>,
        id: (T) -> String,
        paintsRail: (T) -> Boolean,
        workingId: String?,
    ): Map<String, RailSlice> {
        // This is a single pass. A row that opens a run joins the next row until the run is
        // closed.
        val out = HashMap<String, RailSlice>()
        var openId: String? = null
        var previousId: String? = null
        for (row in rows) {
            val rowId = id(row)
            if (paintsRail(row)) {
                if (openId == null) {
                    out[rowId] = RailSlice(joinsPrevious = false, joinsNext = true)
                    openId = rowId
                } else {
                    out[rowId] = RailSlice(joinsPrevious = true, joinsNext = true)
                }
                previousId = rowId
            } else if (openId != null) {
                // previousId is always set while a run is open, so the last row of the run stops
                // joining the next row.
                out[previousId!!] = out.getValue(previousId).copy(joinsNext = false)
                openId = null
                previousId = null
            }
        }
        // A run still open at the end is closed by the working row. Without a working row, its
        // last row is closed instead.
        if (openId != null && workingId != null) out[workingId] = RailSlice(joinsPrevious = true, joinsNext = false)
        else if (openId != null) out[previousId!!] = out.getValue(previousId).copy(joinsNext = false)
        return out
    }

    // Only hidden, non-user messages paint the inject rail.
    fun paintsInjectRail(kindIsUser: Boolean, hiddenOnOfficialWindow: Boolean): Boolean =
        hiddenOnOfficialWindow && !kindIsUser
}
