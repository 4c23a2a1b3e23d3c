/*
 * Builds the cursor session list from a server response and overlays titles and workspaces
 * decrypted from protected snapshots onto the plain session entries. Plain entries come from the
 * response's sessions array. Each protected snapshot is opened only after its session keys are
 * ensured through the key store, and its sessions are then indexed by id. With requireComplete set
 * and protection required, an unverifiable result throws cursor_refresh_unverified instead of
 * returning partial data.
 */
package com.belmevo.app.ui.cursor

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun decodeCursorSessionSnapshot(
    response: JSONObject,
    keyStore: E2EKeyStore,
    prefs: PreferencesManager,
    api: QuanemexCloudAPI,
    requireComplete: Boolean = false
): List<CursorSession> {
    // Entries that are not objects, that fromJson yields no session for, or that have a blank id
    // are dropped.
    val parsed = sessionArray(response)
        .let { array ->
            (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.let(CursorSession::fromJson) }
        }
        .filter { it.id.isNotBlank() }
    val protectedById = mutableMapOf<String, CursorSession>()
    // Without protected snapshots the plain list is returned unchanged, unless a complete verified
    // refresh is demanded for a non-empty list.
    val protectedSnapshots = response.optJSONArray("protectedSnapshots") ?: run {
        if (requireComplete && prefs.e2eProtectionRequired && parsed.isNotEmpty()) {
            throw IllegalStateException("cursor_refresh_unverified")
        }
        return parsed
    }
    for (index in 0 until protectedSnapshots.length()) {
        val snapshot = protectedSnapshots.optJSONObject(index) ?: continue
        val snapshotSessions = snapshot.optJSONArray("sessions") ?: continue
        // Every session key is requested, even after one has failed.
        val canOpen = (0 until snapshotSessions.length()).map { cursorIndex ->
            val sessionId = snapshotSessions.optJSONObject(cursorIndex)?.optString("sessionId").orEmpty()
            // Blank ids pass, and no key is fetched at all when protection is not required.
            if (sessionId.isBlank() || !prefs.e2eProtectionRequired) return@map true
            try {
                keyStore.ensureSessionKey(api, "cursor", sessionId)
                true
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
        }.all { it }
        // A snapshot with a missing key is skipped even when requireComplete is set. The final
        // check then rejects any plain session that snapshot would have covered.
        if (!canOpen) continue
        val event = withContext(Dispatchers.Default) {
            runCatching {
                CursorProtectedEvent.open(snapshot, keyStore, prefs.e2eProtectionRequired)
            }.getOrNull()
        }
        if (event == null) {
            if (requireComplete) throw IllegalStateException("cursor_refresh_unverified")
            continue
        }
        val protectedSessions = event.optJSONArray("sessions")
        for (cursorIndex in 0 until (protectedSessions?.length() ?: 0)) {
            val cursorSession = protectedSessions?.optJSONObject(cursorIndex)?.let(CursorSession::fromJson)
            if (cursorSession != null && cursorSession.id.isNotBlank()) {
                // A later snapshot with the same id replaces an earlier one.
                protectedById[cursorSession.id] = cursorSession
            }
        }
    }
    if (requireComplete && prefs.e2eProtectionRequired) {
        val missingProtectedMetadata = parsed.any { plainSession -> protectedById[plainSession.id] == null }
        if (missingProtectedMetadata) throw IllegalStateException("cursor_refresh_unverified")
    }
    // Only title and workspace come from the protected copy, and sessions without one keep their
    // plain values.
    return parsed.map { session ->
        protectedById[session.id]?.let { protected ->
            session.copy(
                title = protected.title,
                workspace = protected.workspace
            )
        } ?: session
    }
}

/** The listed sessions; a response without a list reads as empty. */
private fun sessionArray(response: JSONObject): JSONArray = response.optJSONArray("sessions") ?: JSONArray()
