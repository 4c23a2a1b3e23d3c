/*
 * One selectable choice with a label and optional description and preview.
 */
package com.belmevo.app.data.model

data class CCOption(
    val label: String,
    val description: String?,
    val preview: String?,
)
