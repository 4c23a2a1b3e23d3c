/*
 * One catalog model entry: identity, family grouping, optional effort, fast flag.
 */
package com.belmevo.app.ui.cursor

data class CursorOfficialModel(
    val id: String,
    val label: String,
    val familyId: String,
    val familyLabel: String,
    val effort: String?,
    val fast: Boolean,
)
