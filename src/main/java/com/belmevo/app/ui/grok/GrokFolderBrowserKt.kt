package com.belmevo.app.ui.grok

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.concurrent.CancellationException

// Reloads the project sessions and updates the browser state. A change of the resolved source device
// resets the browsing state; a failed load shows the picker hint while the browser is still active.
private suspend fun refreshProjects(
    fetchSessions: suspend () -> QuanemexCloudAPI.GrokSessionsResult,
    isActive: () -> Boolean,
    store: GrokProjectStore,
    folderKey: String,
    listings: MutableMap<String, QuanemexCloudAPI.CCDirListing>,
    loading: MutableState<Boolean>,
    sourceDevice: MutableState<String>,
    generation: MutableIntState,
    snapshot: MutableState<GrokProjectSnapshot>,
    browsePath: MutableState<String>,
    entries: MutableState<List<QuanemexCloudAPI.CCDirEntry>>,
    loadingEntries: MutableState<Boolean>,
    showPicker: MutableState<Boolean>,
    sessionCwd: String,
    currentCwd: MutableState<String>,
    currentSource: MutableState<String>,
    emptyHint: MutableState<Boolean>
) {
    // A refresh already in flight makes this call return before the try, so the finally never
    // clears the other call's loading flag.
    if (isLoading(loading)) return
    setLoading(loading, true)
    try {
        val result = fetchSessions()
        // A browser closed during the fetch gets no state writes, though the finally still clears
        // loading.
        if (!isActive()) return
        val current = projectRecords(result.sessions)
        val resolved = GrokProjectPickerPolicy.resolveSource(
            result.sourceDeviceId,
            getSourceDevice(sourceDevice),
            current
        )
        if (resolved != getSourceDevice(sourceDevice)) {
            setGeneration(generation, getGeneration(generation) + 1)
            setSourceDevice(sourceDevice, resolved)
            // Must follow setSourceDevice so the stored snapshot is loaded for the new device, not
            // the old one.
            setSnapshot(snapshot, store.load(folderKey, getSourceDevice(sourceDevice)))
            setBrowsePath(browsePath, "")
            setEntries(entries, emptyList())
            listings.clear()
            setLoadingEntries(loadingEntries, false)
            setShowPicker(showPicker, false)
        }
        setSnapshot(
            snapshot,
            getSnapshot(snapshot).copy(
                projects = GrokProjectPickerPolicy.ranked(
                    getSnapshot(snapshot).projects + current,
                    getSourceDevice(sourceDevice)
                )
            )
        )
        val match = result.sessions.firstOrNull {
            // A null sourceDeviceId counts as "", so it matches an empty source device.
            it.key == sessionCwd && (it.sourceDeviceId ?: "") == getSourceDevice(sourceDevice) && it.cwd.isNotEmpty()
        }
        if (match != null) {
            setCwd(currentCwd, match.cwd)
            setSelectedSource(currentSource, getSourceDevice(sourceDevice))
        }
        persist(isActive, store, folderKey, snapshot, sourceDevice)
        setHasPickerHint(
            emptyHint,
            result.sessions.isNotEmpty() && GrokProjectPickerPolicy.ranked(current, getSourceDevice(sourceDevice)).isEmpty()
        )
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as a failed load.
        throw error
    } catch (error: Exception) {
        if (isActive()) setHasPickerHint(emptyHint, true)
    } finally {
        setLoading(loading, false)
    }
}
