package com.belmevo.app.ui.share

import java.util.UUID

/**
 * One staged share waiting to be drafted into a chat. [files] are already staged; the draft references
 * them.
 *
 * [routedEngine]/[routedKey] record which session the share was routed to. A non-null key means "this
 * share targets a specific session; only that one may consume or drop it".
 */
data class ShareHandoff(
    val target: ShareTarget,
    val text: String,
    val files: List<StagedShareFile>,
    val send: Boolean,
    val userId: String,
    val id: String = UUID.randomUUID().toString(),
    val routedKey: String? = null,
    val routedEngine: String? = null,
)
