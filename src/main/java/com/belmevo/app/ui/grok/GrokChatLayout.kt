/*
 * Groups the chat screen's layout settings as compile-time constants in a module-internal object:
 * Boolean flags, Double sizes and String identifiers, each inlined where it is used, with no state
 * or logic.
 */
package com.belmevo.app.ui.grok

/**
 * Layout constants for the Grok chat screen.
 */
internal object GrokChatLayout {
    const val headerContainerHugsIntrinsic = true
    const val headerHuggingRequired = false
    const val composeMinTextHeight = 44.0

    /**
     * Shares the 44.0 value of composeMinTextHeight but is a separate constant, so changing one
     * leaves the other alone.
     */
    const val headerHeight = 44.0
    const val sessionCardHeight = 50.0
    const val composeCompactInset = 28.0
    const val composeSurroundClear = true

    const val composePin = "keyboardLayoutGuide"
    const val keyboardKeepsLatestVisible = true
    const val flipsTranscript = false
    const val shortScrollbackAlignsToPinBar = true

    const val listFillsRemainingBody = true
    const val headerMatchesPageColor = true
    const val headerUsesIntrinsicHeight = true

    const val transcriptSwiftUIRefreshable = false

    const val headerHost = "uikit-session-controller"
    const val bodyFillsToCompose = true
    const val composeStyle = "codex-capsule"
}
