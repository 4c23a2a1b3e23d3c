/*
 * File-private holder of a link's label, target and end index.
 */
package com.belmevo.app.ui.codex

private data class CodexLink(val label: String, val target: String, val end: Int)
