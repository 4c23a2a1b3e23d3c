/*
 * Loads from the local transcript cache the items for one session and source device that end at
 * end, reaching back at most 120 items.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.local.GrokTranscriptCache

internal fun localOlderPage(
    account: String,
    scope: GrokHistoryRequestScope,
    from: Int,
    end: Int,
): GrokWindowSnapshot? =
    GrokTranscriptCache.loadRange(
        accountId = account,
        sessionId = scope.sessionId,
        sourceDeviceId = scope.sourceDeviceId,
        lo = kotlin.math.max(from, end - 120),
        hi = end,

    )
