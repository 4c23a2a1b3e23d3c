package com.belmevo.app.ui.nextingtasks

/** Presentation-ready row/card: state words + derived times precomputed once. */
data class QuanemexTaskCard(
    val taskId: String,
    val name: String,
    val state: String,
    val stateWord: String,
    val timeText: String,
    val scheduleLabel: String,
    val instructions: String,
    val task: QuanemexTask,
) {
    /** Paused, cancelled, and missed present the time muted; other states keep primary. */
    val mutedTime: Boolean get() = state in setOf("paused", "cancelled", "missed")
}
