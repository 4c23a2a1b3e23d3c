package com.belmevo.app.data.remote

import com.belmevo.app.data.media.MediaUrlKind

/**
 * Passes the arguments through to mintMediaUrl unchanged, returning its nullable result.
 */
suspend fun QuanemexCloudAPI.renewMediaUrl(url: String, kind: MediaUrlKind, account: String?): String? =
    mintMediaUrl(url, kind, account)
