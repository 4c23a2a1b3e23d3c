/*
 * Immutable value grouping account, device, owner epoch and session.
 */
package com.belmevo.app.ui.dsh

data class DshPaperScope(
        val account: String,
        val device: String,
        val ownerEpoch: String,
        val session: String
    )
