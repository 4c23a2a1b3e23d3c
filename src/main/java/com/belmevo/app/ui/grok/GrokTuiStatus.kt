package com.belmevo.app.ui.grok

/** Status row label together with the elapsed time of the current phase. */
data class GrokTuiStatus(
    val label: String,
    val elapsedMs: Long,
)
