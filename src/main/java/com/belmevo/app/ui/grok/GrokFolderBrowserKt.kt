/*
 * Refreshes the Grok project browser for one account from a suspend session loader, writing the
 * results into Compose state holders that the caller owns. The fetched session projects are merged
 * into the stored snapshot, re-ranked for the resolved source device and saved back. The currently
 * open session's working directory is recorded when it matches.
 */
package com.belmevo.app.ui.grok

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.concurrent.CancellationException

// Reloads the project sessions and updates the browser state. A change of the resolved source device
// resets the browsing state; a failed load shows the picker hint while the browser is still active.
internal suspend fun refreshProjects(
    loadProjects: suspend () -> QuanemexCloudAPI.GrokSessionsResult,
    accountIsCurrent: () -> Boolean,
    store: GrokProjectStore,
    accountId: String,
    cache: MutableMap<String, QuanemexCloudAPI.CCDirListing>,
    refreshing: MutableState<Boolean>,
    source: MutableState<String>,
    generation: MutableIntState,
    snapshot: MutableState<GrokProjectSnapshot>,
    currentPath: MutableState<String>,
    entries: MutableState<List<QuanemexCloudAPI.CCDirEntry>>,
    loading: MutableState<Boolean>,
    browsing: MutableState<Boolean>,
    currentSessionKey: String,
    currentProjectPath: MutableState<String>,
    currentProjectSource: MutableState<String>,
    refreshFailed: MutableState<Boolean>,
) {
    // Skips the call while a refresh is already running; the finally block clears the flag on
    // every exit path, including the early return.
    if (refreshing.value) return
    refreshing.value = true
    try {
        val result = loadProjects()
        // Drops the result if the account changed during the load, so no state or storage is
        // touched.
        if (!accountIsCurrent()) return
        val current = projectRecords(result.sessions)
        val resolved = GrokProjectPickerPolicy.resolveSource(result.sourceDeviceId, source.value, current)
        if (resolved != source.value) {
            generation.intValue += 1
            source.value = resolved
            // Must follow the source change so the stored snapshot is loaded for the new device,
            // not the old one.
            snapshot.value = store.load(accountId, source.value)
            currentPath.value = ""
            entries.value = emptyList()
            cache.clear()
            loading.value = false
            browsing.value = false
        }
        // Runs whether or not the source changed, so stored projects are always merged with the
        // fresh ones and re-ranked.
        snapshot.value = snapshot.value.copy(
            projects = GrokProjectPickerPolicy.ranked(snapshot.value.projects + current, source.value)
        )
        val match = result.sessions.firstOrNull {
            // A session without a device id is compared as an empty string, so it matches only an
            // empty source.
            it.key == currentSessionKey && (it.sourceDeviceId ?: "") == source.value && it.cwd.isNotEmpty()
        }
        if (match != null) {
            currentProjectPath.value = match.cwd
            currentProjectSource.value = source.value
        }
        if (accountIsCurrent()) store.save(snapshot.value, accountId, source.value)
        // For example, three sessions that all rank out for this source set the flag, while zero
        // sessions leave it false.
        refreshFailed.value =
            result.sessions.isNotEmpty() && GrokProjectPickerPolicy.ranked(current, source.value).isEmpty()
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a failed
        // refresh.
        throw error
    } catch (error: Exception) {
        if (accountIsCurrent()) refreshFailed.value = true
    } finally {
        refreshing.value = false
    }
}
