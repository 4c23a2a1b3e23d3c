package com.belmevo.app.ui.cursor

/**
 * phase defaults to session.phase unless it is passed in; lastSequence starts at 0 and
 * oldestSequence at null.
 */
data class CursorSessionState(
    val session: CursorSession,
    val transcript: List<CursorTranscriptBlock> = emptyList(),
    val todos: List<CursorTodo> = emptyList(),
    val tasks: List<CursorTask> = emptyList(),
    val artifacts: List<CursorArtifact> = emptyList(),
    val controls: List<CursorControlRequest> = emptyList(),
    val phase: CursorSessionPhase = session.phase,
    val activity: String? = null,
    val review: CursorReview? = null,
    val lastEventId: String? = null,
    val lastSequence: Long = 0L,
    val olderCursor: String? = null,
    val oldestSequence: Long? = null,
    val serverHasOlder: Boolean = false,
    val blockSequences: Map<String, Long> = emptyMap(),
)
