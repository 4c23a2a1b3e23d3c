package com.belmevo.app.ui.grok

/** Thinking preview: the text shown and whether it was cut to the first wrapped visual lines. */
data class GrokTUIPreview(val shown: String, val truncated: Boolean)
