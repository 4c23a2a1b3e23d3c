/*
 * Holds one parsed diff row: its kind and display text.
 */
package com.belmevo.app.ui.grok

data class GrokTUIEditLine(val kind: GrokTUIEditLineKind, val text: String)
