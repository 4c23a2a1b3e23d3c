/*
 * Decides which engines appear on the stacked coding heatmap and how each day's bar is divided.
 * Hidden engines round-trip through a comma-separated wire string. toggle and visible keep at
 * least one engine shown, and stack turns the visible counts into fractions.
 */
package com.belmevo.app.ui.settings

/**
 * Stacked coding-heatmap visibility and stack math.
 */
object UsageHeatmapFilter {
    fun available(days: List<UsageHeatmapDayTurns>): List<UsageHeatmapEngine> =
        UsageHeatmapEngine.entries.filter { engine ->
            days.any { it.turns(engine) > 0 }
        }

    /**
     * Chips for the legend row: every engine in coding mode, otherwise only
     * engines that have turns.
     */
    fun legendEngines(
        days: List<UsageHeatmapDayTurns>,
        codingMode: Boolean,
    ): List<UsageHeatmapEngine> =
        if (codingMode) UsageHeatmapEngine.entries else available(days)

    /**
     * Unknown or blank tokens are dropped, so empty input gives an empty set.
     */
    fun decodeHidden(raw: String): Set<UsageHeatmapEngine> =
        raw.split(",")
            .map { it.trim() }
            .mapNotNull(UsageHeatmapEngine::fromWire)
            .toSet()

    /**
     * Output follows enum order, not set order, so the stored string stays stable.
     */
    fun encodeHidden(set: Set<UsageHeatmapEngine>): String =
        UsageHeatmapEngine.entries.filter { it in set }.joinToString(",") { it.wire }

    fun visible(
        available: List<UsageHeatmapEngine>,
        hidden: Set<UsageHeatmapEngine>,
    ): List<UsageHeatmapEngine> {
        val next = available.filter { it !in hidden }
        // If hiding would leave nothing, every available engine is shown instead.
        return next.ifEmpty { available }
    }

    fun toggle(
        engine: UsageHeatmapEngine,
        hidden: Set<UsageHeatmapEngine>,
        available: List<UsageHeatmapEngine>,
    ): Set<UsageHeatmapEngine> {
        if (engine in hidden) return hidden - engine
        val remaining = available.filter { it != engine && it !in hidden }
        // Refuses to hide the last visible engine and returns hidden unchanged.
        if (remaining.isEmpty()) return hidden
        return hidden + engine
    }

    fun selectedTotal(
        turns: UsageHeatmapDayTurns,
        visible: List<UsageHeatmapEngine>,
    ): Int = visible.sumOf(turns::turns)

    fun stack(
        turns: UsageHeatmapDayTurns,
        visible: List<UsageHeatmapEngine>,
    ): List<UsageHeatmapStackSlice> {
        val total = selectedTotal(turns, visible).toFloat()
        if (total <= 0f) return emptyList()
        return visible.mapNotNull { engine ->
            val value = turns.turns(engine)
            if (value <= 0) return@mapNotNull null
            // Fractions of the visible total: cc 3 and codex 1 give 0.75 and 0.25.
            UsageHeatmapStackSlice(engine, value / total)
        }
    }
}
