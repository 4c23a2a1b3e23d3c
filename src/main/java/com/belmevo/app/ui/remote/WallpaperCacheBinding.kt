/*
 * Groups the cover repository, subscription account and host as one value.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.SubscriptionAccount

data class WallpaperCacheBinding(
    val repository: RemoteHostCoverRepository,
    val account: SubscriptionAccount,
    val host: String,
)
