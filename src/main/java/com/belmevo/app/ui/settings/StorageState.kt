/*
 * Immutable snapshot for the storage screen of one account, holding local cache entries with their
 * byte total, cloud items with optional quota figures, and loading, degraded, clearing and
 * deletion flags.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.local.MediaFileCache
import com.belmevo.app.data.subscription.SubscriptionAccount

/**
 * Every field has a default, so StorageState() is an empty state in which usedBytes and limitBytes
 * are null.
 */
data class StorageState(
    val account: SubscriptionAccount = SubscriptionAccount(),
    val local: List<MediaFileCache.Entry> = emptyList(),
    val localBytes: Long = 0L,
    val cloud: List<CloudMediaItem> = emptyList(),
    val usedBytes: Long? = null,
    val limitBytes: Long? = null,
    val degraded: Boolean = false,
    val refreshing: Boolean = false,
    val cloudLoaded: Boolean = false,
    val quotaMissing: Boolean = false,
    val error: String? = null,
    val deleting: Set<String> = emptySet(),
    val clearing: Boolean = false,
)
