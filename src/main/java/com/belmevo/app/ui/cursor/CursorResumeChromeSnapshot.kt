/*
 * CursorResumeCommandPolicy.snapshot builds this. When HIDDEN, every string is empty, hostKind is
 * APP_WINDOW and canStandalone is false.
 */
package com.belmevo.app.ui.cursor

data class CursorResumeChromeSnapshot(
    val phase: CursorResumeChromePhase,
    val displayId: String,
    val displayCommand: String,
    val copyCommand: String,
    val hostKind: CursorResumeCommandPolicy.HostKind,
    val canStandalone: Boolean,
)
