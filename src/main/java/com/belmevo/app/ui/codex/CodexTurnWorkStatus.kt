package com.belmevo.app.ui.codex

/**
 * Localized evidence for the in-conversation "work" row — never interpolated
 * into provider-controlled text. Immutable per evaluation, so
 * recompositions cannot restart the animation.
 *
 * [visible] answers only the work label; [animating] carries the separate
 * `isWorking` axis. They are not fused, because Mode B is correct exactly when
 * [visible] is false — no turn is in flight — while Composing/Reconnecting
 * animate with no command-specific label.
 */
data class CodexTurnWorkStatus(
    val visible: Boolean,
    val animating: Boolean,
    val title: String,
)
