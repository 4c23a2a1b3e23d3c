/*
 * Immutable record tying a task UUID and direction to integer counts and two strings.
 */
package com.belmevo.app.ui.remote.files

import java.util.UUID

/**
 * Being a data class, equality and copy cover all seven properties.
 */
data class RemoteFileTaskEnd(
    val task: UUID,
    val direction: RemoteFileHostDirection,
    val ok: Int,
    val failed: Int,
    val name: String,
    val count: Int,
    val dir: String,
)
