/*
 * Holds the display data for one session row; badge is optional.
 */
package com.belmevo.app.ui.session

data class ManagedAgentSessionEntry(
    val id: String,
    val title: String,
    val cwd: String,
    val updatedAt: String?,
    val badge: String? = null,
)
