/*
 * Groups sessions, a bridge-online flag, an optional session window and an include result.
 */
package com.belmevo.app.data.model

data class CodexSessionCatalog(
    val sessions: List<CCSession>,
    val bridgeOnline: Boolean,
    val sessionWindow: CodexSessionWindow?,
    val includeResult: CodexIncludeResult? = null,
)
