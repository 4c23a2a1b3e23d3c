/*
 * Plain value holder for one recent step that LinkProgressCard.parse fills.
 */
package com.belmevo.app.ui.computer

data class LinkProgressStep(
    val tool: String,
    val summary: String,
    val count: Int,
    val at: Double,
    val seq: Int?,
)
