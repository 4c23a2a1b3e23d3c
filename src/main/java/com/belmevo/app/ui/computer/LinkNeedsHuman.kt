/*
 * Plain value holder for the needsHuman entry that LinkProgressCard.parse fills.
 */
package com.belmevo.app.ui.computer

data class LinkNeedsHuman(
    val kind: String,
    val interactionId: String,
    val kernelEpoch: String,
    val toolName: String?,
    val reason: String?,
    val text: String?,
)
