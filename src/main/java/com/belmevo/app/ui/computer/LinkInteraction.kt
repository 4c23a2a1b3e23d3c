/*
 * Immutable link interaction record whose handler fields and at value may be null.
 */
package com.belmevo.app.ui.computer

data class LinkInteraction(
    val interactionId: String,
    val kind: String,
    val state: String,
    val handledBy: String?,
    val handledByPlatform: String?,
    val at: Double?,
)
