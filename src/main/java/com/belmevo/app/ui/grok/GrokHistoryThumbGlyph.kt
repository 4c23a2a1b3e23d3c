/*
 * Three overlay choices for a thumbnail slot; NONE is used once an attachment is ready.
 */
package com.belmevo.app.ui.grok

enum class GrokHistoryThumbGlyph { NONE, SPINNER, PHOTO }
