/*
 * Three preview states: unknown, visible with a confirmed flag, or covered, which also tracks
 * releasing.
 */
package com.belmevo.app.ui.remote

internal sealed interface PreviewScreen {
    data object Unknown : PreviewScreen
    data class Visible(val confirmed: Boolean) : PreviewScreen
    data class Covered(val confirmed: Boolean, val releasing: Boolean) : PreviewScreen
}
