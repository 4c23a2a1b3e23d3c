package com.belmevo.app.ui.share

/**
 * The two sections of the share-target picker: [recent] holds existing targets,
 * [newSession] holds create-a-new-session targets.
 */
data class ShareTargetLists(
    val recent: List<ShareTarget>,
    val newSession: List<ShareTarget>,
)
