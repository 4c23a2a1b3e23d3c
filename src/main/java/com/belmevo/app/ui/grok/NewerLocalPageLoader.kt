/*
 * Supplies a suspend block that reads cached transcript entries for the scoped session and source
 * device, starting at end. For example, end 300 with committedStart 380 reads 300 to 380, while
 * committedStart 500 caps the read at 420.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.local.GrokTranscriptCache
import kotlinx.coroutines.CoroutineScope

internal class NewerLocalPageLoader(
    private val account: String,
    private val scope: GrokHistoryRequestScope,
    private val end: Int,
    private val viewModel: GrokChatViewModel,
) : suspend (CoroutineScope) -> GrokWindowSnapshot? {
    // Loads up to 120 entries after `end`, never past the committed window start.
    override suspend fun invoke(coroutineScope: CoroutineScope): GrokWindowSnapshot? = GrokTranscriptCache.loadRange(
        account,
        scope.sessionId,
        scope.sourceDeviceId,
        end,
        minOf(end + 120, viewModel.committedStart),
    )
}
