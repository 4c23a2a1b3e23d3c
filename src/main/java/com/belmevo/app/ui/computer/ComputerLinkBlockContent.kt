/*
 * Carries a link block's text lines and buttons, each identified by a key, with per-button
 * enabled, destructive and busy flags.
 */
package com.belmevo.app.ui.computer

data class ComputerLinkBlockContent(
    val lines: List<Line>,
    val buttons: List<Button>,
) {
    data class Line(val key: String, val text: String, val style: String)

    data class Button(
        val key: String,
        val title: String,
        val enabled: Boolean,
        val destructive: Boolean,
        val busy: Boolean,
    )
}
