package com.belmevo.app.ui.grok

/**
 * Grok-TUI fidelity constants.
 */
object GrokTUIChrome {
    // live thinking block
    const val thinkingHeader = "Thinking"
    const val thinkingTruncatedLines = 3
    const val thinkingWrapColumns = 40

    // live output caps
    const val executeFirstLines = 2
    /**
     * Live output shows at most 2 leading plus 3 trailing lines.
     */
    const val executeLastLines = 3

    // overflow affordance + file hunk separator
    const val expandableIndicator = "\u203a"
    /**
     * Same ellipsis GrokTUIEditPolicy uses as the text of GAP rows.
     */
    const val hunkSeparator = "\u2026"

    // accent for collapsed previews
    const val collapsedAccent = "\u2759"

    // tool-call row + turn header
    const val toolBullet = "\u25c6"

    // prompt row (submitted state) + composer
    const val promptPrefix = ">"
    const val promptMinLines = 2

    // markdown table
    const val tableWrapColumns = 40
}
