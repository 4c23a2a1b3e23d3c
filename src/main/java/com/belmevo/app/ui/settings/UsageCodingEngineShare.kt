package com.belmevo.app.ui.settings

/** An engine and its share of coding usage. */
data class UsageCodingEngineShare(
    val engine: UsageHeatmapEngine,
    val share: Double,
)
