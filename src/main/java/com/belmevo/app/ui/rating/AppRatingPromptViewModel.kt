/*
 * Decides when to show the app rating prompt and exposes the answer as the present flag.
 * Evaluation starts from consider() calls and from delivered session-adopted events. Each run
 * reads the user's stored state and pending timestamp, asks AppRatingPromptPolicy for a decision,
 * writes back any change and may raise present. Only dismiss() lowers present again.
 */
package com.belmevo.app.ui.rating

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.AgentSessionAdoptedEvents
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@HiltViewModel
class AppRatingPromptViewModel @Inject constructor(
    private val prefs: PreferencesManager,
    private val api: QuanemexCloudAPI,
) : ViewModel() {

    private val _present = MutableStateFlow(false)
    val present: StateFlow<Boolean> = _present.asStateFlow()

    private val mutex = Mutex()
    private var dwellJob: Job? = null
    /**
     * Holds the last value given to consider(), which event-driven and timer-driven evaluations
     * reuse.
     */
    private var quiet = false

    init {
        viewModelScope.launch {
            AgentSessionAdoptedEvents.events.collect { ev ->
                if (ev.delivered) evaluate(sessionAdopted = true)
            }
        }
    }

    /** @param quiet whether the prompt may be evaluated as a quiet moment. */
    fun consider(quiet: Boolean) {
        this.quiet = quiet
        viewModelScope.launch { evaluate(sessionAdopted = false) }
    }

    /**
     * Serialized by [mutex]: persists policy transitions and, while DUE, schedules a
     * re-evaluation once the 1200 ms dwell has elapsed.
     */
    private suspend fun evaluate(sessionAdopted: Boolean) {
        mutex.withLock {
            val uid = api.currentUserIdForStorage()
            val now = System.currentTimeMillis()
            val stored = AppRatingPromptPolicy.parseStored(prefs.ratingStored(uid))
            val storedSince = prefs.ratingPendingSince(uid)
            // For example, DUE stored at 10000 and now 10500 gives 500 < 1200, so quiet is passed
            // as false.
            val pendingRecent = stored == AppRatingStored.DUE &&
                storedSince != null && now - storedSince < 1200L
            val input = AppRatingInput(
                userId = uid,
                stored = stored,
                usedBefore = uid != null &&
                    AppRatingPromptPolicy.needsMigration(stored) &&
                    prefs.ratingUsedBefore(),
                sessionAdopted = sessionAdopted,
                dueSince = storedSince,
                quiet = quiet && !pendingRecent && !_present.value,
                now = now,
            )
            val decision = AppRatingPromptPolicy.evaluate(input)
            // When nothing is to be persisted, the run also skips scheduling and presenting.
            val persist = decision.persist ?: return@withLock

            // Writes only on change, so repeated evaluations leave preferences untouched.
            if (persist != stored || decision.persistDueSince != storedSince) {
                prefs.setRating(
                    uid,
                    AppRatingPromptPolicy.storedRaw(persist),
                    pendingSince = decision.persistDueSince,
                )
            }

            if (persist == AppRatingStored.DUE) {
                // For example, due since 10000 and now 10500 gives due 11200 and a 700 ms delay.
                // With no timestamp, the delay is the full 1200 ms.
                val due = (decision.persistDueSince ?: now) + 1200L
                val delayMs = due - now
                if (delayMs > 0) {
                    dwellJob?.cancel()
                    // The launched run waits for this lock to be released, so it does not
                    // deadlock.
                    dwellJob = viewModelScope.launch {
                        delay(delayMs)
                        evaluate(sessionAdopted = false)
                    }
                }
            }
            // A decision never lowers the flag here; dismiss() does that.
            if (decision.present) _present.value = true
        }
    }

    fun dismiss() {
        _present.value = false
    }
}
