/*
 * Turns fractional coding-usage shares into UsageCodingEngineShare entries in fixed engine order.
 * It drops any share that is not finite, or that is not above zero after clamping.
 */
package com.belmevo.app.ui.settings

/** Splits coding usage into per-engine shares; codex takes the remainder when not given. */
object UsageCodingSplitPolicy {
    fun shares(
        cc: Double,
        codex: Double?,
        grok: Double?,
        cursor: Double?,
        kimi: Double? = null,
        dsh: Double? = null,
        pi: Double? = null,
    ): List<UsageCodingEngineShare> {
        // When codex is null it takes what the others leave: cc 0.5 and grok 0.2, with the rest
        // null, gives 0.3. If the others sum above 1, this is negative and is dropped below.
        val residualCodex = codex ?: (1.0 - cc - (grok ?: 0.0) - (cursor ?: 0.0) - (kimi ?: 0.0) - (dsh ?: 0.0) - (pi ?: 0.0))
        return listOf(
            UsageHeatmapEngine.CC to cc,
            UsageHeatmapEngine.CODEX to residualCodex,
            UsageHeatmapEngine.GROK to (grok ?: 0.0),
            UsageHeatmapEngine.CURSOR to (cursor ?: 0.0),
            UsageHeatmapEngine.KIMI to (kimi ?: 0.0),
            UsageHeatmapEngine.DSH to (dsh ?: 0.0),
            UsageHeatmapEngine.PI to (pi ?: 0.0),
        )
            .mapNotNull { (engine, value) ->
                if (!value.isFinite()) return@mapNotNull null
                val clamped = value.coerceIn(0.0, 1.0)
                // Clamping only caps each share, with no renormalising, so the list can sum above
                // 1.
                if (clamped <= 0.0) null else UsageCodingEngineShare(engine, clamped)
            }
    }
}
