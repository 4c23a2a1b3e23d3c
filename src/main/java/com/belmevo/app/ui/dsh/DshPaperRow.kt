/*
 * Immutable value holding one row's id, role and text, plus an optional image, send time and
 * delivery flag.
 */
package com.belmevo.app.ui.dsh

data class DshPaperRow(
        val id: String,
        val role: String,
        val text: String,
        val image: String? = null,
        val mimeType: String? = null,
        val detail: String = "",
        val sentAt: Long? = null,
        val targetDelivered: Boolean = false
    )
