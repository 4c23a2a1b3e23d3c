/*
 * Names the four states a history view can show.
 */
package com.belmevo.app.ui.grok

enum class GrokHistoryCanvas {
    CONTENT,
    LOADING,
    EMPTY,
    UNAVAILABLE,
}
