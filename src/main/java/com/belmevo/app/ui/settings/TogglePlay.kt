/*
 * Plays a recording from its local file when one exists, otherwise fetches a clip URL for the
 * account and plays that. Any failure records the id and shows a retry error.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.model.VoiceRecording
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.util.L10n
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun togglePlay(
    rec: VoiceRecording,
    model: VoiceHistoryViewModel,
    account: SubscriptionAccount,
) {
    try {
        if (File(rec.audioPath).isFile) {
            model.audioPlayback.playRecording(rec.id, rec.audioPath)
            return
        }
        val response = model.api.accountVoiceClip(rec.id, account)
        // Drop the clip if the signed-in account changed while it was loading.
        if (model.accounts.state.value.account == account) {
            val url = response.getString("url")
            // A non-HTTPS URL throws here and is handled as a playback failure below.
            check(url.startsWith("https://"))
            model.audioPlayback.playRecording(rec.id, url)
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not reported as a playback failure.
        throw error
    } catch (error: Exception) {
        // Errors surface only while the same account is still signed in.
        if (model.accounts.state.value.account == account) {
            model.failedPlaybackId = rec.id
            model.mutableError.value = L10n.Media.audioFailedRetry
        }
    }
}
