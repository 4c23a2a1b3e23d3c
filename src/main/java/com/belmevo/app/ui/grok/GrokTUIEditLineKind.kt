/*
 * Classifies parsed diff rows: unchanged, deleted, inserted, or an elided gap.
 */
package com.belmevo.app.ui.grok

enum class GrokTUIEditLineKind { EQ, DEL, INS, GAP }
