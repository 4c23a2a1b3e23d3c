/*
 * Groups one model family's label, effort options, fast flag and variant models.
 */
package com.belmevo.app.ui.cursor

data class CursorModelFamily(
    val familyId: String,
    val familyLabel: String,
    val efforts: List<String>,
    val supportsFast: Boolean,
    val variants: List<CursorOfficialModel>,
)
