/*
 * Runs one host removal at a time and publishes its progress as a StateFlow. perform marks the
 * host as working, runs the supplied revoke, then sets either removed or an error message for that
 * host. Cancellation resets to an empty State and is rethrown.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RemoteHostRemoval {
    data class State(
        val hostId: String? = null,
        val working: Boolean = false,
        val error: String? = null,
        val removed: Boolean = false,
    ) {
        /**
         * Each accessor answers only for the host the state belongs to, so other hosts read as
         * idle, error-free and not removed.
         */
        fun workingFor(id: String): Boolean = hostId == id && working
        fun errorFor(id: String): String? = error.takeIf { hostId == id }
        fun removedFor(id: String): Boolean = hostId == id && removed
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    suspend fun perform(hostId: String, revoke: suspend () -> Unit) {
        // While any removal is running, further calls return without calling revoke, whichever
        // host they name.
        if (_state.value.working) return
        _state.value = State(hostId, working = true)
        _state.value = try {
            revoke()
            State(hostId, removed = true)
        } catch (e: CancellationException) {
            // This branch comes before the general Exception branch, so cancellation clears the
            // state and propagates instead of showing as an error.
            _state.value = State()
            throw e
        } catch (e: Exception) {
            // A null or blank message falls back to a localized default.
            State(
                hostId,
                error = e.message?.takeIf { it.isNotBlank() }
                    ?: if (L10n.isZh()) "移除失败，请重试" else "Couldn't remove this computer. Try again.",
            )
        }
    }
}
