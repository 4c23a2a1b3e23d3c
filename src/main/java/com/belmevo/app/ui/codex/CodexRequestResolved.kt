/*
 * Resolution of a request, holding only its evidence text.
 */
package com.belmevo.app.ui.codex

data class CodexRequestResolved(
    val evidence: String,
)
