/*
 * Reducer for remote connection recovery: reduce takes the current RemoteRecoveryState and one
 * RemoteRecoveryEvent and returns the next state plus effects to run, such as starting or
 * cancelling an attempt, resetting the deadline, observing the host or closing the cloud session.
 * The effects are returned, not performed, so the caller carries them out and reports results back
 * as events like AttemptLive, AttemptFailed and HostObserved. A failed attempt is retried with
 * growing delays up to MAXIMUM_REBUILDS times. After that the machine waits until a user retry, a
 * foreground return, a network change or a ready host starts a fresh round.
 */
package com.belmevo.app.ui.remote

internal object RemoteRecoveryMachine {
    /**
     * Rebuilds allowed per round; with delayMillis the six rebuilds wait 0, 0, 1, 2, 3 and 5
     * seconds.
     */
    const val MAXIMUM_REBUILDS = 6
    const val CONNECTION_DEADLINE_MILLIS = 45_000L
    const val POLL_INTERVAL_MILLIS = 5_000L
    const val EXHAUSTED = "remote_reconnect_exhausted"
    const val TIMEOUT = "remote_connection_timeout"

    fun reduce(state: RemoteRecoveryState, event: RemoteRecoveryEvent): RemoteRecoveryTransition =
        when (event) {
            // Builds a fresh state that keeps only the known network path, cancels any running
            // attempt, re-arms the deadline and starts an attempt with no delay.
            RemoteRecoveryEvent.Connect -> RemoteRecoveryTransition(
                RemoteRecoveryState(
                    phase = RemoteRecoveryPhase.Attempting,
                    foreground = true,
                    network = state.network,
                ),
                listOf(
                    RemoteRecoveryEffect.CancelAttempt,
                    RemoteRecoveryEffect.ResetDeadline,
                    RemoteRecoveryEffect.StartAttempt(0),
                ),
            )

            // A live report counts only while attempting; resetting rebuildsUsed gives a later
            // drop a full retry budget.
            RemoteRecoveryEvent.AttemptLive -> when (state.phase) {
                RemoteRecoveryPhase.Attempting -> RemoteRecoveryTransition(
                    state.copy(
                        phase = RemoteRecoveryPhase.Live,
                        rebuildsUsed = 0,
                        failureCode = null,
                        wait = null,
                    ),
                    listOf(RemoteRecoveryEffect.ResetDeadline),
                )

                else -> RemoteRecoveryTransition(state)
            }

            is RemoteRecoveryEvent.AttemptFailed -> attemptFailed(state, event)

            // Ignored unless state.ownsDeadline holds; otherwise it moves to Waiting with TIMEOUT
            // and cancels the attempt.
            RemoteRecoveryEvent.DeadlineExpired -> if (state.ownsDeadline) {
                waiting(state, TIMEOUT)
            } else {
                RemoteRecoveryTransition(state)
            }

            is RemoteRecoveryEvent.Foreground -> foreground(state, event.active)

            is RemoteRecoveryEvent.Network -> network(state, event.path)

            RemoteRecoveryEvent.PollDue -> when {
                !state.pollsHost -> RemoteRecoveryTransition(state)
                // Only a known offline path skips the poll: a null network yields null rather than
                // false, so the host is still observed.
                state.network?.available == false -> RemoteRecoveryTransition(
                    state.copy(wait = RemoteRecoveryWait.PhoneOffline),
                )

                else -> RemoteRecoveryTransition(
                    state,
                    listOf(RemoteRecoveryEffect.ObserveHost),
                )
            }

            is RemoteRecoveryEvent.HostObserved -> hostObserved(
                state,
                event.status,
            )

            is RemoteRecoveryEvent.HostObservationFailed -> when {
                !state.pollsHost -> RemoteRecoveryTransition(state)
                // An unauthorized poll stops the session; other poll failures only record
                // StatusUnavailable and keep the phase.
                event.unauthorized -> stopped(state, "remote_session_forbidden")
                else -> RemoteRecoveryTransition(
                    state.copy(
                        wait = RemoteRecoveryWait.StatusUnavailable,
                    ),
                )
            }

            // Manual retry works only from Waiting or Stopped, marks the app as foreground and
            // starts a full round with a fresh budget.
            RemoteRecoveryEvent.UserRetry -> when (state.phase) {
                RemoteRecoveryPhase.Waiting,
                RemoteRecoveryPhase.Stopped,
                -> resumeRound(state.copy(foreground = true))

                else -> RemoteRecoveryTransition(state)
            }

            // Once Ended, Exit changes nothing; otherwise it cancels the attempt, closes the cloud
            // session and clears the failure and wait.
            RemoteRecoveryEvent.Exit -> when (state.phase) {
                RemoteRecoveryPhase.Ended -> RemoteRecoveryTransition(state)
                else -> RemoteRecoveryTransition(
                    state.copy(
                        phase = RemoteRecoveryPhase.Ended,
                        failureCode = null,
                        wait = null,
                    ),
                    listOf(
                        RemoteRecoveryEffect.CancelAttempt,
                        RemoteRecoveryEffect.CloseCloudSession,
                    ),
                )
            }
        }

    /**
     * Takes rebuildsUsed before its increment: 0 and 1 give 0 ms, 2 gives 1 s, 3 gives 2 s, 4
     * gives 3 s, and anything higher gives 5 s.
     */
    fun delayMillis(rebuildIndex: Int): Long = when {
        rebuildIndex <= 1 -> 0L
        rebuildIndex == 2 -> 1_000L
        rebuildIndex == 3 -> 2_000L
        rebuildIndex == 4 -> 3_000L
        else -> 5_000L
    }

    private fun attemptFailed(
        state: RemoteRecoveryState,
        event: RemoteRecoveryEvent.AttemptFailed,
    ): RemoteRecoveryTransition {
        // The order matters: failures are ignored unless the state owns the deadline, and a
        // terminal failure stops even in the background.
        if (!state.ownsDeadline) return RemoteRecoveryTransition(state)
        if (event.terminal) return stopped(state, event.reason)
        // In the background a failure parks the connection with its reason and spends no rebuild.
        if (!state.foreground) {
            return RemoteRecoveryTransition(
                state.copy(
                    phase = RemoteRecoveryPhase.Parked,
                    failureCode = event.reason,
                ),
                listOf(RemoteRecoveryEffect.CancelAttempt),
            )
        }
        // Example: rebuildsUsed 5 retries after 5 s and becomes 6, so the next failure falls
        // through to Waiting with EXHAUSTED.
        if (state.rebuildsUsed < MAXIMUM_REBUILDS) {
            return RemoteRecoveryTransition(
                state.copy(
                    phase = RemoteRecoveryPhase.Attempting,
                    rebuildsUsed = state.rebuildsUsed + 1,
                    failureCode = null,
                ),
                listOf(
                    RemoteRecoveryEffect.StartAttempt(
                        delayMillis(state.rebuildsUsed),
                    ),
                ),
            )
        }
        return waiting(state, EXHAUSTED)
    }

    private fun foreground(
        state: RemoteRecoveryState,
        active: Boolean,
    ): RemoteRecoveryTransition {
        if (state.foreground == active) return RemoteRecoveryTransition(state)
        val next = state.copy(foreground = active)
        // Going to the background only records the flag, so a running attempt continues and a
        // later failure parks it.
        if (!active) return RemoteRecoveryTransition(next)
        return when (state.phase) {
            // A parked connection restarts at once without resetting rebuildsUsed or the deadline,
            // unlike resumeRound.
            RemoteRecoveryPhase.Parked ->
                RemoteRecoveryTransition(
                    next.copy(
                        phase = RemoteRecoveryPhase.Attempting,
                        failureCode = null,
                    ),
                    listOf(RemoteRecoveryEffect.StartAttempt(0)),
                )

            RemoteRecoveryPhase.Waiting -> resumeRound(next)
            else -> RemoteRecoveryTransition(next)
        }
    }

    private fun network(
        state: RemoteRecoveryState,
        path: RemoteNetworkPath,
    ): RemoteRecoveryTransition {
        if (state.network == path) return RemoteRecoveryTransition(state)
        val next = state.copy(network = path)
        // A path change acts only while the state polls the host; otherwise the path is just
        // stored.
        if (!next.pollsHost) return RemoteRecoveryTransition(next)
        // A newly available path starts a full round, while a lost path keeps the phase and marks
        // PhoneOffline.
        if (path.available) return resumeRound(next)
        return RemoteRecoveryTransition(
            next.copy(
                wait = RemoteRecoveryWait.PhoneOffline,
            ),
        )
    }

    private fun hostObserved(
        state: RemoteRecoveryState,
        status: RemoteHostStatus?,
    ): RemoteRecoveryTransition {
        if (!state.pollsHost) return RemoteRecoveryTransition(state)
        // The status is stored before branching, so stopped states still carry the last observed
        // status.
        val next = state.copy(lastHostStatus = status)
        return when (status) {
            // Only a change into Ready resumes: Preparing then Ready starts a round, while Ready
            // then Ready only records it.
            RemoteHostStatus.Ready -> if (
                state.lastHostStatus != RemoteHostStatus.Ready
            ) {
                resumeRound(next)
            } else {
                RemoteRecoveryTransition(next)
            }

            RemoteHostStatus.Preparing,
            RemoteHostStatus.Offline,
            -> RemoteRecoveryTransition(
                next.copy(
                    wait = RemoteRecoveryWait.MacUnavailable,
                ),
            )

            RemoteHostStatus.Unknown -> RemoteRecoveryTransition(
                next.copy(
                    wait = RemoteRecoveryWait.MacUnknown,
                ),
            )

            RemoteHostStatus.NeedsPermission -> stopped(
                next,
                "remote_host_setup_required",
            )

            RemoteHostStatus.RestartRequired -> stopped(
                next,
                "remote_host_restart_required",
            )

            null -> stopped(next, "remote_host_not_found")
        }
    }

    /**
     * Clears the budget and failure, resets the deadline and starts an immediate attempt, without
     * emitting CancelAttempt.
     */
    private fun resumeRound(state: RemoteRecoveryState): RemoteRecoveryTransition =
        RemoteRecoveryTransition(
            state.copy(
                phase = RemoteRecoveryPhase.Attempting,
                rebuildsUsed = 0,
                failureCode = null,
                wait = null,
            ),
            listOf(
                RemoteRecoveryEffect.ResetDeadline,
                RemoteRecoveryEffect.StartAttempt(0),
            ),
        )

    /**
     * Cancels the attempt but, unlike stopped, leaves the cloud session open.
     */
    private fun waiting(
        state: RemoteRecoveryState,
        reason: String,
    ): RemoteRecoveryTransition =
        RemoteRecoveryTransition(
            state.copy(
                phase = RemoteRecoveryPhase.Waiting,
                failureCode = reason,
                wait = null,
            ),
            listOf(RemoteRecoveryEffect.CancelAttempt),
        )

    private fun stopped(
        state: RemoteRecoveryState,
        reason: String,
    ): RemoteRecoveryTransition =
        RemoteRecoveryTransition(
            state.copy(
                phase = RemoteRecoveryPhase.Stopped,
                failureCode = reason,
                wait = null,
            ),
            listOf(
                RemoteRecoveryEffect.CancelAttempt,
                RemoteRecoveryEffect.CloseCloudSession,
            ),
        )
}
