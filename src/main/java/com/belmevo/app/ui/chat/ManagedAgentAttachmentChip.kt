package com.belmevo.app.ui.chat

/**
 * A single attachment for a managed agent: its display [name] plus an optional
 * image payload in [imageBase64] with its [imageMimeType].
 */
data class ManagedAgentAttachmentChip(
    val name: String,
    val imageBase64: String? = null,
    val imageMimeType: String? = null,
)
