package com.belmevo.app.ui.grok

/** Load phase of the transcript reader. */
enum class GrokTranscriptPhase {
    IDLE,
    LOADING,
    READY,
    EMPTY,
    FAILED,
}
