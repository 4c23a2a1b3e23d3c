/*
 * Resets the voice history view when the subscription account changes. It then reloads the user's
 * saved cloud history off the main thread and refreshes every 30 seconds while the scope stays
 * active.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONArray

private class AccountSync(
    private val model: VoiceHistoryViewModel,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke(account: SubscriptionAccount) {
        model.audioPlayback.stop()
        val generation = model.revision + 1
        model.revision = generation
        model.cloud = emptyList()
        model.cloudSources = emptyMap()
        model.cloudSurfaces = emptyMap()
        model.mutableEntrySources.value = emptyMap()
        model.mutableDictationSurfaces.value = emptyMap()
        model.mutableLiveInputSources.value = emptyMap()
        model.mutableEntries.value = emptyList()
        model.mutableSyncStatuses.value = emptyMap()
        model.mutableLoaded.value = false
        model.mutableError.value = null
        // With no user id, the view is left cleared, and neither the load nor the refresh loop
        // starts.
        val owner = account.userId ?: return
        // A failed cloud load is ignored; the view is rebuilt from what is available.
        val array = runCatching {
            withContext(Dispatchers.IO) {
                val local = model.vault.loadCloud(owner)
                if (local != null) JSONArray(local) else null
            }
        }.getOrNull()
        // The rebuild runs whether or not a cloud array was read and adopted.
        if (array != null) model.adoptCloud(array)
        model.rebuild()
        // This loop ends only when the scope or the calling coroutine is cancelled, so for a
        // signed-in account invoke does not return normally.
        while (scope.isActive) {
            model.refresh()
            delay(30_000)
        }
    }
}
