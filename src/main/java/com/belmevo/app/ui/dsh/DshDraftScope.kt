/*
 * Identifies a draft; data-class equality covers all four fields, and session may be null.
 */
package com.belmevo.app.ui.dsh

data class DshDraftScope(
    val account: String,
    val device: String,
    val ownerEpoch: String,
    val session: String?,
)
