package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow

class CursorConnectionViewModel(
    private val api: QuanemexCloudAPI
) : ViewModel() {

    private var forcedListRefresh: Deferred<Boolean>? = null
    private var forcedListRefreshAccount: String? = null
    private val _sessions = MutableStateFlow<List<CursorSession>>(emptyList())
    private val _error = MutableStateFlow<String?>(null)

    fun mutateSidebar(
        session: CursorSession,
        pin: Boolean? = null,
        archive: Boolean? = null
    ) {
        viewModelScope.launch {
            val snapshot = _sessions.value
            try {
                when {
                    pin != null -> api.setCursorPin(session.id, pin)
                    archive != null -> api.setCursorArchive(session.id, archive)
                    else -> return@launch
                }
                forceRefreshAndWait()
                if (sidebarMatches(session.id, pin, archive)) return@launch

                // Poll until the list reflects the change; otherwise restore the previous list.
                repeat(8) {
                    delay(400)
                    refreshOnce(CursorSidebarSyncPolicy.ListFetchReason.MUTATE)
                    if (sidebarMatches(session.id, pin, archive)) return@launch
                }

                // Reached after 8 polls 400 ms apart, about 3.2 s plus fetch time, without the row
                // matching.
                _sessions.value = snapshot
                _error.value = L10n.cursorSidebarMutateFailed
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the coroutine instead of rolling back
                // the list.
                throw e
            } catch (e: Exception) {
                _sessions.value = snapshot
                _error.value = L10n.cursorSidebarMutateFailed
            }
        }
    }

    private fun sidebarMatches(
        sessionId: String,
        pin: Boolean?,
        archive: Boolean?
    ): Boolean {
        // A missing row counts as not matching, so polling continues.
        val row = _sessions.value.firstOrNull { it.id == sessionId } ?: return false
        return when {
            // A pinned row counts only if it is also not archived.
            pin == true -> row.pinned && !row.archived
            pin == false -> !row.pinned
            archive == true -> row.archived
            archive == false -> !row.archived
            else -> false
        }
    }

    fun forceRefresh(): Job = viewModelScope.launch {
        forceRefreshAndWait()
    }

    // Joins an in-flight refresh for the same account; otherwise cancels it and starts a new one.
    suspend fun forceRefreshAndWait(): Boolean {
        val owner = api.currentUserIdForStorage() ?: return false
        val inFlight = forcedListRefresh
        if (inFlight != null && forcedListRefreshAccount == owner) {
            return inFlight.await()
        }
        forcedListRefresh?.cancel()

        val job = viewModelScope.async {
            try {
                withTimeout(15_000L) {
                    refreshListFor(owner)
                }
            } catch (_: CancellationException) {
                false
            } catch (e: Exception) {
                // If the account changed while the fetch ran, the failure is dropped so it never
                // shows to the new user.
                if (api.currentUserIdForStorage() == owner) {
                    _error.value = e.message
                }
                false
            }
        }
        forcedListRefresh = job
        forcedListRefreshAccount = owner
        return try {
            job.await()
        } finally {
            // Clears the slot only if it still holds this job, so a newer refresh started for
            // another account stays joinable.
            if (forcedListRefresh === job) {
                forcedListRefresh = null
            }
        }
    }

}
