/*
 * Phases a remote voice session passes through, shown to the UI.
 */
package com.belmevo.app.ui.remote

/**
 * Finishing covers both recognition after release and a commit still in flight.
 */
enum class RemoteVoicePhase { Idle, Listening, Finishing, Failed }
